/*
 * libmetricstool: the natives of MetricsManager, MetricsToolManager and RenderThread. Process and
 * device values come from Linux (/proc and sysfs; a file that is missing gives 0), the VR values and
 * the overlay layer from the headset's runtime, libpxr_api.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "pxr_api.h"

#define MAX_CORES 64
#define OVERLAY_WIDTH 2000
#define OVERLAY_HEIGHT 1200

/* Reads the first number in a file; fallback when the file is missing or holds none. */
static long read_long(const char *path, long fallback) {
    FILE *file = fopen(path, "r");
    long value = fallback;
    if (file != NULL) {
        if (fscanf(file, "%ld", &value) != 1) {
            value = fallback;
        }
        fclose(file);
    }
    return value;
}

/* Sums the numbers of the lines of a "Key:   N kB" file whose key is one of keys. */
static long read_keyed_kb(const char *path, const char **keys, int count) {
    FILE *file = fopen(path, "r");
    char line[256];
    long total = 0;
    if (file == NULL) {
        return 0;
    }
    while (fgets(line, sizeof(line), file) != NULL) {
        for (int i = 0; i < count; i++) {
            size_t length = strlen(keys[i]);
            if (strncmp(line, keys[i], length) == 0 && line[length] == ':') {
                total += strtol(line + length + 1, NULL, 10);
            }
        }
    }
    fclose(file);
    return total;
}

static long status_kb(const char *key) {
    return read_keyed_kb("/proc/self/status", &key, 1);
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---- MetricsManager: Linux ---- */

static pthread_mutex_t usage_lock = PTHREAD_MUTEX_INITIALIZER;
static double app_prev_wall;
static double app_prev_cpu;

static double app_cpu_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAppCpuUsage(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&usage_lock);
    double wall = now_seconds();
    double cpu = app_cpu_seconds();
    double elapsed = wall - app_prev_wall;
    int usage = elapsed > 0 ? (int) ((cpu - app_prev_cpu) * 100.0 / elapsed) : 0;
    app_prev_wall = wall;
    app_prev_cpu = cpu;
    pthread_mutex_unlock(&usage_lock);
    return usage;
}

static unsigned long long core_prev_busy[MAX_CORES];
static unsigned long long core_prev_total[MAX_CORES];

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getCpuSingleCoreUsage(JNIEnv *env, jclass clazz,
                                                                         jint core) {
    char line[512];
    char name[16];
    int usage = 0;
    if (core < 0 || core >= MAX_CORES) {
        return 0;
    }
    FILE *file = fopen("/proc/stat", "r");
    if (file == NULL) {
        return 0;
    }
    snprintf(name, sizeof(name), "cpu%d ", core);
    pthread_mutex_lock(&usage_lock);
    while (fgets(line, sizeof(line), file) != NULL) {
        unsigned long long v[8] = {0};
        if (strncmp(line, name, strlen(name)) != 0) {
            continue;
        }
        sscanf(line + strlen(name), "%llu %llu %llu %llu %llu %llu %llu %llu",
               &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
        unsigned long long total = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
        unsigned long long busy = total - v[3] - v[4];
        if (total > core_prev_total[core]) {
            usage = (int) ((busy - core_prev_busy[core]) * 100 / (total - core_prev_total[core]));
        }
        core_prev_busy[core] = busy;
        core_prev_total[core] = total;
        break;
    }
    pthread_mutex_unlock(&usage_lock);
    fclose(file);
    return usage;
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getCpuSingleCoreFrequency(JNIEnv *env, jclass clazz,
                                                                             jint core) {
    char path[128];
    snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", core);
    return (jint) (read_long(path, 0) / 1000);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAvailableMemory(JNIEnv *env, jclass clazz) {
    const char *key = "MemAvailable";
    return (jint) read_keyed_kb("/proc/meminfo", &key, 1);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAppUsedMemory(JNIEnv *env, jclass clazz) {
    const char *keys[] = {"Private_Clean", "Private_Dirty"};
    return (jint) read_keyed_kb("/proc/self/smaps_rollup", keys, 2);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAppVss(JNIEnv *env, jclass clazz) {
    return (jint) status_kb("VmSize");
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAppRss(JNIEnv *env, jclass clazz) {
    return (jint) status_kb("VmRSS");
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getAppPss(JNIEnv *env, jclass clazz) {
    const char *key = "Pss";
    return (jint) read_keyed_kb("/proc/self/smaps_rollup", &key, 1);
}

static jint thermal_zone_celsius(jint zone) {
    char path[128];
    snprintf(path, sizeof(path), "/sys/class/thermal/thermal_zone%d/temp", zone);
    return (jint) (read_long(path, 0) / 1000);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getCpuTemperature(JNIEnv *env, jclass clazz, jint zone) {
    return thermal_zone_celsius(zone);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getGpuTemperature(JNIEnv *env, jclass clazz, jint zone) {
    return thermal_zone_celsius(zone);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getDeviceCurrent(JNIEnv *env, jclass clazz) {
    return (jint) read_long("/sys/class/power_supply/battery/current_now", 0);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getGpuUsage(JNIEnv *env, jclass clazz) {
    return (jint) read_long("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage", 0);
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getGpuFrequency(JNIEnv *env, jclass clazz) {
    return (jint) (read_long("/sys/class/kgsl/kgsl-3d0/gpuclk", 0) / 1000000);
}

/* ---- MetricsManager: the VR runtime ---- */

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getDisplayRate(JNIEnv *env, jclass clazz) {
    return pxr_GetDisplayRefreshRate();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getFPS(JNIEnv *env, jclass clazz) {
    return pxr_GetFPS();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getCPULevel(JNIEnv *env, jclass clazz) {
    return pxr_GetCPULevel();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getGPULevel(JNIEnv *env, jclass clazz) {
    return pxr_GetGPULevel();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getEBW(JNIEnv *env, jclass clazz) {
    return pxr_GetEyeBufferWidth();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getEBH(JNIEnv *env, jclass clazz) {
    return pxr_GetEyeBufferHeight();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getPerformance(JNIEnv *env, jclass clazz) {
    return pxr_GetPerformanceScore();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getFOVLevel(JNIEnv *env, jclass clazz) {
    return pxr_GetFoveationLevel();
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getSinglePass(JNIEnv *env, jclass clazz) {
    return pxr_GetSinglePass();
}

JNIEXPORT jstring JNICALL
Java_com_cyvarel_developerhubservice_MetricsManager_getPackageName(JNIEnv *env, jclass clazz) {
    char package[256];
    pxr_GetForegroundPackage(package, sizeof(package));
    return (*env)->NewStringUTF(env, package);
}

/* ---- MetricsToolManager ---- */

JNIEXPORT void JNICALL
Java_com_cyvarel_metricstool_MetricsToolManager_nSetMetricsSettingsValue(JNIEnv *env, jobject thiz,
                                                                        jstring type, jfloat value) {
    const char *name = (*env)->GetStringUTFChars(env, type, NULL);
    if (name != NULL) {
        pxr_SetOverlayParameter(name, value);
        (*env)->ReleaseStringUTFChars(env, type, name);
    }
}

/* ---- RenderThread: the overlay layer that shows the panel ---- */

static volatile int rendering;

JNIEXPORT void JNICALL
Java_com_cyvarel_metricstool_RenderThread_ninitialize(JNIEnv *env, jclass clazz, jobject context) {
    jobject surface = pxr_CreateOverlayLayer(env, context, OVERLAY_WIDTH, OVERLAY_HEIGHT);
    if (surface == NULL) {
        return;
    }
    /* The panel draws onto the layer's Surface. */
    jclass panel = (*env)->FindClass(env, "com/cyvarel/metricstool/PanelTool");
    if (panel == NULL) {
        return;
    }
    jmethodID set_surface = (*env)->GetStaticMethodID(env, panel, "SetSurface", "(Landroid/view/Surface;)V");
    (*env)->CallStaticVoidMethod(env, panel, set_surface, surface);
}

JNIEXPORT void JNICALL
Java_com_cyvarel_metricstool_RenderThread_nrender(JNIEnv *env, jclass clazz) {
    rendering = 1;
    while (rendering) {
        pxr_SubmitOverlayFrame();
    }
}

JNIEXPORT void JNICALL
Java_com_cyvarel_metricstool_RenderThread_nstop(JNIEnv *env, jclass clazz) {
    rendering = 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    app_prev_wall = now_seconds();
    app_prev_cpu = app_cpu_seconds();
    return JNI_VERSION_1_6;
}
