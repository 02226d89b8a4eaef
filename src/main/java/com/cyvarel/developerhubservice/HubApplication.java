/*
 * Android application class that loads three native libraries when the class is first initialized,
 * before any instance or onCreate exists, then logs creation.
 */
package com.cyvarel.developerhubservice;

import android.app.Application;

public class HubApplication extends Application {
    public static final String ACTION_START_HUB_SERVICE = "com.cyvarel.developer.hub.on";
    private static final String TAG = "HubServiceApplication";

    static {
        // If a library is missing, loadLibrary throws UnsatisfiedLinkError, class initialization
        // fails, and the application cannot start.
        System.loadLibrary("pxr_api");
        System.loadLibrary("metricstool");
        System.loadLibrary("hubstreaming");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HubLog.d(TAG, "onCreate");
    }
}
