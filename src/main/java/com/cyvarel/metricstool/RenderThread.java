/*
 * A display-priority HandlerThread wrapping three native calls: renderFrame runs ninitialize once
 * before nrender, and stopRender clears the rendering flag and calls nstop. The constructor pushes
 * metrics settings to native code before any render. PanelTool posts renderFrame onto this looper
 * and calls stopRender from its view thread.
 */
package com.cyvarel.metricstool;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;

import com.cyvarel.developerhubservice.HubLog;

public class RenderThread extends HandlerThread {
    public static final String TAG = "RenderThread";
    public static final String NAME = "Hub_Render_Thread";
    private Context mContext;
    private volatile boolean mRendering = false;
    private volatile boolean mRendererInited = false;


    public RenderThread(Context ctx) {
        super(NAME, Process.THREAD_PRIORITY_DISPLAY);
        HubLog.d(TAG, "new RenderThread");
        mContext = ctx;
        MetricsToolManager.getInstance(mContext).updateMetricsSettingsToNative();
    }


    public void stopRender() {
        HubLog.d(TAG, "stopRender");
        mRendering = false;
        nstop();
    }

    public boolean getRenderState() {
        HubLog.d(TAG, "getRenderState:" + mRendering);
        return mRendering;
    }

    public void renderFrame() {
        HubLog.d(TAG, "renderFrame");
        mRendering = true;
        // stopRender leaves this flag set, so a restart calls nrender without initializing again.
        if (!mRendererInited) {
            ninitialize(mContext);
            mRendererInited = true;
        }
        nrender();
    }

    private static native void ninitialize(Context context);
    private static native void nstop();
    private static native void nrender();
}
