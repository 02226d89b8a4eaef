/*
 * Provides static getters for device and app metrics. Most delegate to native methods covering
 * display, CPU, GPU, memory, current and package name. Three battery getters return the static
 * fields that HubService's battery receiver last stored. Those fields are 0 until a battery
 * broadcast has been received in this process.
 */
package com.cyvarel.developerhubservice;

public class MetricsManager
{
    public static native int getDisplayRate();
    public static native int getFPS();

    public static native int getGPULevel();
    public static native int getCPULevel();
    public static native int getEBW();
    public static native int getEBH();
    public static native int getPerformance();
    public static native int getFOVLevel();
    public static native int getSinglePass();

    public static native int getCpuTemperature(int position);
    public static native int getGpuTemperature(int position);
    public static native int getCpuSingleCoreUsage(int coreIndex);

    public static native int[] getCpuSetFrequency();

    public static native int[] getCpuSetUsage();

    public static native int getGpuUsage();
    public static native int getGpuFrequency();

    public static native int getAppCpuUsage();

    public static native int getAppUsedMemory();
    public static native int getAppRss();
    public static native int getAppPss();
    public static native int getAppVss();

    public static native int getAvailableMemory();

    public static native int getCpuSingleCoreFrequency(int coreIndex);

    public static native int getDeviceCurrent();

    public static native String getPackageName();

    //***battery metric
    public static int getBatteryLevel() {
        // Already scaled to a 0–100 percentage by HubService's battery receiver.
        return HubService.batteryLevel;//percentage
    }

    /**
     * Both values are the raw battery extras, unconverted.
     */
    public static int getBatteryTemperature() {
        return HubService.batteryTemperature;
    }

    public static int getPowerVoltage() {
        return HubService.batteryVoltage;
    }
}
