/*
 * Gives the app one shared client for a remote casting service reached through Android service
 * binding. bindPicoCastService only starts an asynchronous bind; the interface field is filled
 * later, when the system calls onServiceConnected. Each public query or command first checks that
 * this interface exists and that its binder is alive, then forwards the call. If the check fails
 * or a RemoteException is thrown, getters return an empty string or VALUE_ERROR and commands do
 * nothing. So calls made before the connection callback arrives quietly get these defaults.
 */
package com.prilevik.picocast.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prilevik.picocast.IPicoCastInterface;

public class PicoCastManager {

    private static final String TAG = "PicoCastSendLib";
    private final Context mContext;
    /**
     * Lazily created by getInstance and then shared by every caller in the process.
     */
    private static PicoCastManager singleton;
    /**
     * Stays null until onServiceConnected runs, and is set back to null by onServiceDisconnected;
     * every forwarding method tests it before use.
     */
    private IPicoCastInterface mPicoCastInterface;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // asInterface turns the raw binder into a typed interface object that the forwarding
            // methods call.
            mPicoCastInterface = IPicoCastInterface.Stub.asInterface(service);
            try {
                if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null) {
                    // Registers mDeathRecipient so binderDied runs if the service process dies;
                    // flag 0 means no extra options.
                    mPicoCastInterface.asBinder().linkToDeath(mDeathRecipient, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // From here on, every forwarding method falls back to its default result until a new
            // connection arrives.
            mPicoCastInterface = null;
        }
    };

    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Only logs. The field is left as is, and the isBinderAlive test in each method is
            // what stops calls on a dead binder.
            Log.e(TAG, "PicoCast service died");
        }
    };

    private PicoCastManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two first calls racing each other still create only one instance. The
     * context from the first call is kept, and later contexts are ignored.
     */
    public static synchronized PicoCastManager getInstance(Context context) {
        if (singleton == null) {
            Log.i(TAG, "PicoCastManager init.");
            singleton = new PicoCastManager(context);
        }
        return singleton;
    }

    public boolean bindPicoCastService() {
        Log.i(TAG, "bindPicoCastService");

        // The action, package and MIME type together must match the service's intent filter for
        // Android to resolve the bind.
        Intent intent = new Intent("pvr.intent.action.PICOCAST_SERVICE");
        intent.setPackage("com.prilevik.picocast");
        intent.setType("remote/*");
        // The application context ties the binding to the app rather than to the caller's
        // component. A true result only means the request was accepted; the connection arrives
        // later through mServiceConnection.
        return mContext.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindPicoCastService() {
        Log.i(TAG, "unbindCastService");
        // Android throws IllegalArgumentException if this connection is not currently bound.
        mContext.getApplicationContext().unbindService(mServiceConnection);
    }

    /*
     * 获取镜像预览URL
     */
    public String getWebURL() {
        // The three tests run in order: before any connection the field is null, so the method
        // returns "" without making a remote call.
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                return mPicoCastInterface.getWebURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /*
    * 获取镜像发流URL
    */
    public String getRtmpURL() {
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                return mPicoCastInterface.getRtmpURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /*
    * 获取同屏播放地址URL
    */
    public String getPlayURL() {
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                return mPicoCastInterface.getPlayURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /*
     * 停止镜像
     */
    public void stopMirror() {
        // When disconnected, this returns without doing anything or reporting failure.
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                mPicoCastInterface.stopMirror();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * 当前状态
    */
    public int getCastState() {
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                return mPicoCastInterface.getCastState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Returned when disconnected or on RemoteException.
        return SDKConstant.VALUE_ERROR;
    }

    /*
     * 设置编码参数
     * OPTION_AUDIO_ENABLE - 是否开启音频
     *      VALUE_AUDIO_ON
     *      VALUE_AUDIO_OFF
     * OPTION_RESOLUTION_LEVEL - 发送端分辨率
     *      VALUE_RESOLUTION_HIGH
     *      VALUE_RESOLUTION_MIDDLE
     *      VALUE_RESOLUTION_AUTO
     * OPTION_BITRATE_LEVEL - 发送端码率
     *      VALUE_BITRATE_HIGH
     *      VALUE_BITRATE_MIDDLE
     *      VALUE_BITRATE_LOW
     */
    public void setCodecOption(String option, int value) {
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                // Option and value are passed through unchecked, and the service decides what to
                // do with unknown pairs.
                mPicoCastInterface.setCodecOption(option, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 获取编码参数
     * OPTION_AUDIO_ENABLE
     * OPTION_RESOLUTION_LEVEL
     * OPTION_BITRATE_LEVEL
     */
    public int getCodecOption(String option) {
        if (mPicoCastInterface != null && mPicoCastInterface.asBinder() != null && mPicoCastInterface.asBinder().isBinderAlive()) {
            try {
                return mPicoCastInterface.getCodecOption(option);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // For example, a call before binding returns -1, which matches none of the real option
        // codes.
        return SDKConstant.VALUE_ERROR;
    }
}
