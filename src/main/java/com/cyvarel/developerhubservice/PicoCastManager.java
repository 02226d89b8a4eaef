/*
 * Keeps one process-wide connection to a remote cast service and wraps its calls.
 * bindPicoCastService starts an asynchronous bind through the application context. The
 * ServiceConnection then stores the proxy on connect and clears it on disconnect. Each query or
 * command first checks isBound; if the check fails, or the remote call throws RemoteException, the
 * method returns a fixed default: an empty string, -1 or false. Callers must therefore wait for
 * onServiceConnected after binding before any call can reach the service.
 */
package com.cyvarel.developerhubservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.prilevik.picocast.IPicoCastInterface;

public class PicoCastManager {
    private static final String TAG = "PicoCastManager";

    private final Context mContext;
    private IPicoCastInterface mPicoCastInterface;

    private static PicoCastManager singleton = null;

    private PicoCastManager(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept for the life of the process, and contexts passed
     * later are ignored. Bind and unbind go through its application context.
     */
    public static synchronized PicoCastManager getInstance(Context context) {
        if (singleton == null) {
            HubLog.i(TAG, "PicoCastManager init.");
            singleton = new PicoCastManager(context);
        }
        return singleton;
    }

    /**
     * 检查PicoCast是否绑定（连接）
     * @return status
     */
    public boolean isBound() {
        // The interface stays set until onServiceDisconnected runs or the service is unbound, so the
        // binder is also checked for being alive before any call is allowed.
        return mPicoCastInterface != null && mPicoCastInterface.asBinder() != null
                && mPicoCastInterface.asBinder().isBinderAlive();
    }


    /**
     * 绑定PicoCast服务
     * @return boolean 调用结果 - 是否成功发起连接
     */
    public boolean bindPicoCastService() {
        // Returns true without binding again when a live proxy is already held. While a bind is
        // still pending, isBound is false, so a second call issues another bindService with the
        // same connection.
        if (isBound()) {
            return true;
        } else {
            HubLog.i(TAG, "bindPicoCastService");
            Intent intent = new Intent("pvr.intent.action.PICOCAST_SERVICE");
            intent.setPackage("com.prilevik.picocast");
            intent.setType("remote/*");
            // True only means the bind request was accepted. The proxy arrives later in
            // onServiceConnected, and calls made before then return their default values.
            return mContext.getApplicationContext().bindService(intent, mServiceConnection , Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 释放PicoCast服务
     */
    public void unbindPicoCastService() {
        HubLog.i(TAG, "unbindCastService");
        // Must follow a bind with this same connection, because Android throws
        // IllegalArgumentException when asked to unbind a connection that is not registered.
        mContext.getApplicationContext().unbindService(mServiceConnection);
        // Unbinding brings no onServiceDisconnected, so the next bindPicoCastService binds again.
        mPicoCastInterface = null;
    }

    /**
     * PicoCast服务连接监听，连接时保存远程接口，断开时清空
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HubLog.i(TAG,"onServiceConnected");
            // asInterface gives the object itself when the binder lives in this process and a
            // proxy otherwise; every remote method below goes through this field.
            mPicoCastInterface = IPicoCastInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            HubLog.i(TAG,"onServiceDisconnected");
            mPicoCastInterface = null;
        }
    };

    /**
     * 获取web页面地址
     * @return
     */

    public String getWebURL() {
        // An empty result covers both the unbound case and a failed remote call.
        String url = "";
        if (isBound()) {
            try {
                url = mPicoCastInterface.getWebURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        HubLog.i(TAG, "getWebURL:" + url);
        return url;
    }

    /**
     * 获取资源提取地址
     * @return
     */
    public String getRtmpURL() {
        String url = "";
        if (isBound()) {
            try {
                url = mPicoCastInterface.getRtmpURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        HubLog.i(TAG, "getRtmpURL:" + url);
        return url;
    }

    /**
     * 获取浏览器页面地址
     * @return
     */
    public String getPlayURL() {
        String url = "";
        if (isBound()) {
            try {
                url = mPicoCastInterface.getPlayURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        HubLog.i(TAG, "getPlayURL:" + url);
        return url;
    }

    /**
     * 停止投屏
     * @return
     */
    public boolean stopMirror() {
        // ret becomes true only once the remote call returns without a RemoteException; false
        // covers both the unbound and the failed case.
        boolean ret = false;
        if (isBound()) {
            try {
                mPicoCastInterface.stopMirror();
                ret = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 获取PicoCast投屏状态
     * @return
     */

    public int getCastState() {
        // -1 means the state could not be read, either because the service is unbound or because
        // the call threw.
        int state = -1;
        if (isBound()) {
            try {
                state = mPicoCastInterface.getCastState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        HubLog.i(TAG, "getCastState:" + state);
        return state;
    }

    /**
     * 设置PicoCast参数
     * @param key
     * @param value
     * @return
     */
    public boolean setCodecOption(String key, int value) {
        boolean ret = false;
        if (isBound()) {
            try {
                mPicoCastInterface.setCodecOption(key, value);
                ret = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 获取PicoCast参数
     * @param key
     * @return
     */
    public int getCodecOption(String key) {
        // As in getCastState, -1 signals that no value was read for the key.
        int state = -1;
        if (isBound()) {
            try {
                state = mPicoCastInterface.getCodecOption(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return state;
    }
}
