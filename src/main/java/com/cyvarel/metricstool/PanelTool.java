/*
 * Draws a metrics overlay onto a Surface from a singleton that owns two threads: a view
 * HandlerThread that runs mFloatViewRunnable about every 500 ms, and a RenderThread that drives
 * native rendering. showMetricsPanel(true) posts renderFrame when not rendering and starts the
 * tick loop. showMetricsPanel(false) only sets mFloatViewExit, and the next tick then stops both
 * the loop and native rendering. Each tick appends current MetricsItem values to per-type
 * histories and rebuilds the ChartViews. It then locks the surface given to SetSurface, clears it,
 * and draws the charts followed by the word panel.
 */
package com.cyvarel.metricstool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Surface;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.MetricsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PanelTool {
    private static final String TAG = "HubService-PanelTool";
    private static boolean iswordshow;
    private static boolean ischartshow;
    private HandlerThread mViewThread;
    private Handler mViewHandler;
    private RenderThread mRenderThread;
    private Handler mRenderHandler;
    /**
     * Rebuilt on every tick and holds only the types whose graphic is enabled at that moment.
     */
    private HashMap<Metrics.METRICS_TYPE, ChartView> mChartViews;
    /**
     * Per-type sample history that survives across ticks; the keys are fixed at construction, and
     * a type whose graphic is disabled keeps its samples frozen.
     */
    private HashMap<Metrics.METRICS_TYPE, ArrayList<Float>> mChartDataMap;
    private WordView mWordView;
    private static Canvas mCanvas;
    /**
     * Starts true so the first showMetricsPanel(true) launches the tick loop; it is written on the
     * caller's thread and read on the view thread.
     */
    private volatile boolean mFloatViewExit = true;
    private static PanelTool mPanelTool = null;
    private static Surface mSurface;
    private volatile Context mContext;

    private PanelTool(Context ctx) {
        mRenderThread = new RenderThread(ctx);
        mRenderThread.start();
        mViewThread = new HandlerThread("Hub_View_Thread",
                Process.THREAD_PRIORITY_DISPLAY);
        mViewThread.start();
        mContext = ctx;
        int size = Metrics.METRICS_TYPE.values().length;
        mChartViews = new HashMap<Metrics.METRICS_TYPE, ChartView>(size);
        mChartDataMap = new HashMap<Metrics.METRICS_TYPE, ArrayList<Float>>(size);
        for (Metrics.METRICS_TYPE type : Metrics.METRICS_CHART_MAX_VALUE_MAP.keySet()) {
            mChartDataMap.put(type, new ArrayList<>());
        }
        mWordView = new WordView(mContext);

        // getLooper blocks until a started thread has prepared its looper, so both threads are
        // started above before these handlers are built.
        mRenderHandler = new Handler(mRenderThread.getLooper());
        mViewHandler = new Handler(mViewThread.getLooper());
    }

    /**
     * The first non-null context creates the instance and is kept; later contexts are ignored, and
     * a null context before creation returns null.
     */
    public static synchronized PanelTool getInstance(Context ctx) {
        if (mPanelTool == null && ctx != null) {
            mPanelTool = new PanelTool(ctx);
        }
        return mPanelTool;
    }

    Runnable mFloatViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFloatViewExit) {
                HubLog.i(TAG, "Runnable Exit");
                // Drops any other pending copy of this tick, then stops native rendering; only
                // showMetricsPanel restarts the loop.
                mViewHandler.removeCallbacks(this);
                mRenderThread.stopRender();
                return;
            }
            // SetSurface may swap the surface on another thread, so this tick keeps the one it read.
            Surface surface = mSurface;
            // Without a surface the tick retries after 1000 ms and skips the data update, so the
            // histories do not advance while waiting.
            if (surface == null || mContext == null) {
                mViewHandler.postDelayed(this, 1000);
                return;
            }

            updateChartViewsAndData();

            // Scheduled before drawing, so the 500 ms delay includes draw time; if lockCanvas
            // returns null, data was still sampled this tick.
            mViewHandler.postDelayed(this, 500);
            mCanvas = surface.lockCanvas(null);
            if (mCanvas != null) {
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //clean canvas before show panel
                showFloatingWindow();
                surface.unlockCanvasAndPost(mCanvas);
            }
        }
    };

    private void showFloatingWindow() {
        iswordshow = MetricsToolManager.getInstance(mContext).isMetricsViewWordsShow();
        ischartshow = MetricsToolManager.getInstance(mContext).isMetricsViewGraphicsShow();
        int size = 0;
        if (ischartshow) {
            size = mChartViews.size();
            int[] index = new int[1];
            index[0] = 0;
            // Placement follows HashMap iteration order: slot i lands at x = 330*(i%6), y =
            // 300*(i/6+1), so slot 7 is at (330, 600).
            mChartViews.forEach((type, chartView) -> {
                chartView.setPoint(330 * (index[0] % 6), 300 * (index[0] / 6 + 1));
                chartView.draw(mCanvas);
                index[0] ++;
            });
            HubLog.d(TAG, "ShowFloatingWindow chartsize:" + size + "  index:" + index[0]);
        }
        if (iswordshow) {
            // Words take the slot after the last chart, so with 3 charts they go at (990, 0); with
            // charts hidden, size stays 0 and they go at (0, 0).
            mWordView.setPoint((size % 6) * 330, (size / 6) * 300);
            mWordView.draw(mCanvas);
        }

    }

    /**
     * Static, so it can be set before or without an instance; each tick reads it fresh, and null
     * makes ticks wait at 1 s intervals.
     */
    public static void SetSurface(Surface surface) {
        mSurface = surface;
        HubLog.i(TAG, "SetSurface ++ " + surface);
    }

    public void showMetricsPanel(boolean show) {
        HubLog.i(TAG, "showMetricsPanel:" + show);
        if (!show) {
            mFloatViewExit = true;
            return;
        }

        if (!mRenderThread.getRenderState()) {
            mRenderHandler.post(() -> {
                mRenderThread. renderFrame();
            });
        }

        // Starts the loop only if it is stopped; hiding then reshowing before the next tick lands
        // here again, and removeCallbacks keeps a single pending tick.
        if (mFloatViewExit ) {
            mFloatViewExit = false;
            mViewHandler.removeCallbacks(mFloatViewRunnable);
            mViewHandler.postDelayed(mFloatViewRunnable, 5);
        }
    }

    private void updateChartViewsAndData() {
        mChartViews.clear();

        for (Metrics.METRICS_TYPE type : Metrics.METRICS_CHART_MAX_VALUE_MAP.keySet()) {
            MetricsItem metricsItem = MetricsToolManager.getInstance(mContext).getMetricsItem(type);
            if (!metricsItem.getGraphicEnabled()) {
                continue;
            }
            float max = Metrics.METRICS_CHART_MAX_VALUE_MAP.get(type);
            if (type == Metrics.METRICS_TYPE.FPS) {
                max = MetricsManager.getDisplayRate();
            }
            String description = metricsItem.getFloatDescription();
            ChartView chartView = new ChartView(mContext, max, description);

            ArrayList<Float> dataList = mChartDataMap.get(type);
            // Caps the history at the chart's getMaxSize by dropping the oldest sample first, so a
            // max of 20 with 20 stored removes one and then appends one.
            if (dataList.size() >= chartView.getMaxSize()) {
                dataList.remove(0);
            }
            dataList.add((float) metricsItem.getValue());
            chartView.setData(dataList);
            mChartViews.put(type, chartView);

            //update max of ChartView by analyzing data list
            float maxY = 0;
            for (Float point :
                    dataList) {
                if (point > maxY) {
                    maxY = point;
                }
            }
            if (maxY > max) {
                chartView.updateMaxValue(maxY);
            }
        }
    }
}
