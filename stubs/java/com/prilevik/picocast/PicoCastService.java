package com.prilevik.picocast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.prilevik.picocast.sdk.SDKConstant;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the cast app's service (action pvr.intent.action.PICOCAST_SERVICE). Casting
 * starts when it is bound (onBind; the start binds it once and Robolectric hands that binder to
 * every client): it mirrors the screen into a virtual display named "ScreenCastThread-display";
 * stopMirror releases it. The URLs are the ones it would serve, on this machine's host name.
 */
public class PicoCastService extends Service {
    public static final String ACTION = "pvr.intent.action.PICOCAST_SERVICE";
    public static final String PACKAGE = "com.prilevik.picocast";
    public static final String DISPLAY_NAME = "ScreenCastThread-display";
    private static final String TAG = "PicoCastService";
    private static final int WEB_PORT = 8686;
    private static final int RTMP_PORT = 1935;

    private VirtualDisplay mDisplay;
    private final Map<String, Integer> mCodecOptions = new HashMap<>();

    /** The intent that clients bind the service with. */
    public static Intent bindIntent() {
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        intent.setType("remote/*");
        return intent;
    }

    private final IPicoCastInterface.Stub mBinder = new IPicoCastInterface.Stub() {
        @Override
        public String getWebURL() {
            return "http://" + host() + ":" + WEB_PORT + "/";
        }

        @Override
        public String getRtmpURL() {
            return "rtmp://" + host() + ":" + RTMP_PORT + "/live/screen";
        }

        @Override
        public String getPlayURL() {
            return "http://" + host() + ":" + WEB_PORT + "/play";
        }

        @Override
        public synchronized void stopMirror() {
            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
                Log.i(TAG, "mirror stopped");
            }
        }

        @Override
        public synchronized int getCastState() {
            return mDisplay != null ? SDKConstant.VALUE_STATE_STARTED : SDKConstant.VALUE_STATE_STOPED;
        }

        @Override
        public synchronized void setCodecOption(String key, int value) {
            mCodecOptions.put(key, value);
        }

        @Override
        public synchronized int getCodecOption(String key) {
            return mCodecOptions.getOrDefault(key, SDKConstant.VALUE_ERROR);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mCodecOptions.put(SDKConstant.OPTION_AUDIO_ENABLE, SDKConstant.VALUE_AUDIO_ON);
        mCodecOptions.put(SDKConstant.OPTION_RESOLUTION_LEVEL, SDKConstant.VALUE_RESOLUTION_AUTO);
        mCodecOptions.put(SDKConstant.OPTION_BITRATE_LEVEL, SDKConstant.VALUE_BITRATE_MIDDLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (mBinder) {
            if (mDisplay == null) {
                DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                Surface surface = new Surface(new SurfaceTexture(false));
                mDisplay = displayManager.createVirtualDisplay(DISPLAY_NAME, 1920, 1080, 320, surface, 0);
                Log.i(TAG, "mirror started on " + host());
            }
        }
        return mBinder;
    }

    private static String host() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
