/*
 * Plain stand-in for the headset's VR runtime (libpxr_api). There is no headset here: each runtime
 * value is read from an Android property in the property-store stand-in, with the default below
 * when the property is unset, so a run can set what a headset would report. The overlay layer keeps
 * the values it is handed and paces its frames to the display rate; it shows nothing, and logs what
 * it is handed to stderr.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <sys/system_properties.h>

#include "pxr_api.h"

static int property_int(const char *name, int fallback) {
    char value[PROP_VALUE_MAX];
    char *end;
    if (__system_property_get(name, value) <= 0) {
        return fallback;
    }
    long number = strtol(value, &end, 10);
    return end == value ? fallback : (int) number;
}

int pxr_GetDisplayRefreshRate(void) { return property_int("debug.pxr.display_rate", 72); }
int pxr_GetFPS(void) { return property_int("debug.pxr.fps", 72); }
int pxr_GetCPULevel(void) { return property_int("debug.pxr.cpu_level", 2); }
int pxr_GetGPULevel(void) { return property_int("debug.pxr.gpu_level", 2); }
int pxr_GetEyeBufferWidth(void) { return property_int("debug.pxr.eye_buffer_width", 1920); }
int pxr_GetEyeBufferHeight(void) { return property_int("debug.pxr.eye_buffer_height", 1920); }
int pxr_GetPerformanceScore(void) { return property_int("debug.pxr.performance", 50); }
int pxr_GetFoveationLevel(void) { return property_int("debug.pxr.foveation_level", 0); }
int pxr_GetSinglePass(void) { return property_int("debug.pxr.single_pass", 1); }

void pxr_GetForegroundPackage(char *buffer, int size) {
    char value[PROP_VALUE_MAX];
    if (__system_property_get("debug.pxr.foreground_package", value) <= 0) {
        strcpy(value, "com.android.launcher3");
    }
    snprintf(buffer, size, "%s", value);
}

static jobject overlay_texture;
static jobject overlay_surface;

jobject pxr_CreateOverlayLayer(JNIEnv *env, jobject context, int width, int height) {
    (void) context;
    jclass texture_class = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
    jclass surface_class = (*env)->FindClass(env, "android/view/Surface");
    if (texture_class == NULL || surface_class == NULL) {
        return NULL;
    }
    jobject texture = (*env)->NewObject(env, texture_class,
            (*env)->GetMethodID(env, texture_class, "<init>", "(Z)V"), JNI_FALSE);
    if (texture == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, texture,
            (*env)->GetMethodID(env, texture_class, "setDefaultBufferSize", "(II)V"), width, height);
    jobject surface = (*env)->NewObject(env, surface_class,
            (*env)->GetMethodID(env, surface_class, "<init>", "(Landroid/graphics/SurfaceTexture;)V"), texture);
    if (surface == NULL) {
        return NULL;
    }
    /* The layer keeps its buffer queue alive while the panel draws on it. */
    if (overlay_surface != NULL) {
        (*env)->DeleteGlobalRef(env, overlay_texture);
        (*env)->DeleteGlobalRef(env, overlay_surface);
    }
    overlay_texture = (*env)->NewGlobalRef(env, texture);
    overlay_surface = (*env)->NewGlobalRef(env, surface);
    fprintf(stderr, "pxr_api stand-in: overlay layer %dx%d created\n", width, height);
    fflush(stderr);
    return surface;
}

static const char *overlay_names[] = {
        "metrics_settings_scale", "metrics_settings_distance", "metrics_settings_pitch", "metrics_settings_yaw"
};
static float overlay_values[] = {1.0f, 1.0f, 0.0f, 0.0f};

void pxr_SetOverlayParameter(const char *name, float value) {
    for (int i = 0; i < 4; i++) {
        if (strcmp(name, overlay_names[i]) == 0) {
            overlay_values[i] = value;
        }
    }
    fprintf(stderr, "pxr_api stand-in: overlay %s = %g\n", name, value);
    fflush(stderr);
}

void pxr_SubmitOverlayFrame(void) {
    int rate = pxr_GetDisplayRefreshRate();
    struct timespec frame = {0, 1000000000L / (rate > 0 ? rate : 72)};
    nanosleep(&frame, NULL);
}
