/*
 * The headset's VR runtime (libpxr_api) as the metrics library calls it. On this machine it is the
 * plain stand-in in pxr_api.c.
 */
#ifndef PXR_API_H
#define PXR_API_H

#include <jni.h>

int pxr_GetDisplayRefreshRate(void);
int pxr_GetFPS(void);
int pxr_GetCPULevel(void);
int pxr_GetGPULevel(void);
int pxr_GetEyeBufferWidth(void);
int pxr_GetEyeBufferHeight(void);
int pxr_GetPerformanceScore(void);
int pxr_GetFoveationLevel(void);
int pxr_GetSinglePass(void);
/* Writes the package of the app in front into buffer (size bytes, NUL-terminated). */
void pxr_GetForegroundPackage(char *buffer, int size);

/* Creates the overlay layer and returns the android.view.Surface that its content is drawn on (a
 * local reference), or NULL. */
jobject pxr_CreateOverlayLayer(JNIEnv *env, jobject context, int width, int height);
/* Sets one placement value of the overlay layer: scale, distance, pitch or yaw. */
void pxr_SetOverlayParameter(const char *name, float value);
/* Composes one frame of the overlay layer; returns after one display refresh. */
void pxr_SubmitOverlayFrame(void);

#endif
