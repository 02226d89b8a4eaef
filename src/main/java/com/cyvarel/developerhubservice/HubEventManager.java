/*
 * Runs developer-hub commands (screenshots, screen recording, keeping the screen always on, cast
 * status and cast address) and reports their results, and screen on/off changes, to native code as
 * JSON strings. One lazily created instance owns two paths. A handler thread runs the connect,
 * disconnect, metrics and screen-report messages one at a time. A small thread pool runs
 * HubCmdEvent commands, each kept in a pending list until formatCmdReply builds its reply and
 * nSendEventResult sends it. The always-on flag and the saved system property values live in
 * SharedPreferences, and the properties are read and written by running getprop and setprop
 * through rexec. getInstance must first be called with a non-null context, and finish releases
 * everything and clears the instance.
 */
package com.cyvarel.developerhubservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import com.cyvarel.metricstool.MetricsToolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command runnables and the rejection handler reach the live instance again through
 * getInstance(mContext), so they rely on the instance still existing when they run.
 */
public class HubEventManager {
    public static final String TAG = "HubEventManager";

    /**
     * Command codes are run by HubCmdEvent.run on pool threads, and formatCmdReply and toString
     * switch over this same set; none of these values is shared with the handler-thread codes
     * further down.
     */
    public static final int EVENT_CMD_SCREENSHOT = 4;

    public static final int EVENT_CMD_START_SCREEN_RECORD = 5;

    public static final int EVENT_CMD_STOP_SCREEN_RECORD = 6;

    public static final int EVENT_CMD_CLEAN_CAPTURE_FILES = 7;

    public static final int EVENT_CMD_SCREEN_ALWAYS_ON_ENABLE = 10;

    public static final int EVENT_CMD_SCREEN_ALWAYS_ON_DISABLE = 11;

    public static final int EVENT_CMD_GET_SCREEN_ALWAYS_ON_STATUS = 12;

    public static final int EVENT_CMD_GET_SCREEN_CASTING_STATUS = 13;

    public static final int EVENT_CMD_GET_SCREEN_CASTING_URL = 14;

    /**
     * Written as the "result" field of a command reply: zero means success and every failure value
     * is negative.
     */
    public static final int RESULT_SUCCESS = 0;

    public static final int RESULT_ERROR = -1;

    public static final int RESULT_FAIL = -2;

    public static final int RESULT_BUSY = -3;

    public static final int RESULT_RECORD_NOT_START = -4;

    public static final int RESULT_REJECTED = -5;

    public static final int RESULT_CASTING_NOT_BOUND = -6;

    /**
     * cmd_id values for JSON this class builds without a caller-supplied ID: a stop-record reply
     * with no pending request, and the screen on/off reports.
     */
    private static final int CMD_ID_STOP_SCREEN_RECORDING = 10000000;

    private static final int CMD_ID_SCREEN_ON = 10000001;

    private static final int CMD_ID_SCREEN_OFF = 10000002;

    /**
     * Message codes for HubEventHandler, sent through submitHubEvent; any other code is logged and
     * ignored there.
     */
    public static final int EVENT_CONNECT_TO_STREAM_SERVICE = 0x1;

    public static final int EVENT_DISCONNECT_TO_STREAM_SERVICE = 0x2;

    public static final int EVENT_UPDATE_METRICS_TO_STREAM_SERVICE = 0x3;

    public static final int EVENT_CMD_REPORT_SCREEN_ON = 0x8;

    public static final int EVENT_CMD_REPORT_SCREEN_OFF = 0x9;

    /**
     * Stored in the HUB_DATA_BASE preferences file next to the saved property values, which are
     * keyed by the property names themselves.
     */
    private final String mScreenAlwaysOnEnabledKey = "screen_always_on_enabled";

    private Context mContext;

    private HandlerThread mEventThread;

    private HubEventHandler mEventHandler;

    private HubCmdEventHandler mCmdEventHandler;

    /**
     * Created by getInstance and set back to null by finish.
     */
    private static HubEventManager mManager;

    private HubEventManager(Context context) {
        mContext = context;
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        mEventThread = new HandlerThread("Event_Thread");
        mEventThread.start();
        mEventHandler = new HubEventHandler(mEventThread.getLooper());

        // The capture and cast services are connected once per instance here and released again in
        // finish.
        HubScreenCaptureManager.Companion.getInstance().connect(context);
        PicoCastManager.getInstance(context).bindPicoCastService();

        mCmdEventHandler = new HubCmdEventHandler();
    }

    public synchronized static HubEventManager getInstance(Context context) {
        // A null context only returns the current instance, which is null before the first call
        // with a context and after finish.
        if(mManager == null && context != null) {
            mManager = new HubEventManager(context);
        }

        return mManager;
    }

    public void submitHubEvent(int event) {
        HubLog.d(TAG, "submitHubEvent event:" + event);
        if (mEventHandler != null) {
            // Only the code is queued here; the work runs later on the event thread, in arrival
            // order.
            mEventHandler.sendEmptyMessage(event);
        }
    }

    /**
     * Pairs the command code with the caller's cmd ID, adds it to the pending list and hands it to
     * the pool; the reply comes later through onHandleEventCallback.
     */
    public void submitHubCmdEvent(int event, int cmdID) {
        if(mCmdEventHandler == null) {
            HubLog.e(TAG, "submitHubCmdEvent HubCmdEventHandler is NULL!");
            return;
        }

        HubLog.d(TAG, "submitHubCmdEvent event:" + event + " cmdID:" + cmdID);
        mCmdEventHandler.handleEvent(new HubCmdEvent(event, cmdID));
    }

    public void onHandleEventCallback(HubCmdEvent hubCmdEvent, int action , int result) {
        if(mCmdEventHandler == null) {
            HubLog.e(TAG, "onHandleEventCallback HubCmdEventHandler is NULL!");
            return;
        }

        String ret = mCmdEventHandler.onHandleEventCallback(hubCmdEvent, action, result);
        // An empty string means there is nothing to answer (null event, no pending match, and not
        // a stop-record action), so nothing is sent.
        if (!ret.isEmpty()) {
            nSendEventResult(ret);
        }
    }

    /**
     * Ends this instance; a later getInstance with a context creates a new one.
     */
    public void finish() {
        // quitSafely still handles messages that are already due and drops later ones; shutdown
        // lets queued commands run but refuses new ones.
        mEventThread.quitSafely();
        mCmdEventHandler.mExecutor.shutdown();
        HubScreenCaptureManager.Companion.getInstance().finish();
        PicoCastManager.getInstance(mContext).unbindPicoCastService();
        mContext = null;
        mManager = null;
    }

    private void connectStreamingService() {
        int ret = nConnectStreamingService();
        HubLog.d(TAG, "connectStreamingService ret:"+ret);
    }

    private void disconnectStreamingService() {
        int ret = nDisconnectStreamingService();
        HubLog.d(TAG, "disconnectStreamingService ret:"+ret);
    }

    private void updateMetricsDataToStreamingService() {
        // All metrics are gathered as one JSON string and passed to native code unchanged.
        String jsonData = MetricsToolManager.getInstance(mContext).getAllMetricsData();
        HubLog.d(TAG, "Json data:" + jsonData);
        nTransferJsonDataToNative(jsonData);
    }

    private void reportScreenStatus(boolean isOn) {
        // For isOn true this sends {"cmd_id":10000001,"cmd_content":"screen_status_on"}; it skips
        // the pending list because it answers no request.
        int cmdID = isOn ? CMD_ID_SCREEN_ON : CMD_ID_SCREEN_OFF;
        String cmdContent = isOn ? "screen_status_on" : "screen_status_off";

        JSONObject event = new JSONObject();
        try {
            event.put("cmd_id", cmdID);
            event.put("cmd_content", cmdContent);
        } catch (JSONException e) {
            HubLog.e(TAG, "formatCmdReply Error:", e);
            return;
        }

        HubLog.w(TAG,"reportScreenStatus:" + event);
        nSendEventResult(event.toString());
    }

    /**
     * One command request with its result slots: run fills mResultInt or mResultString before the
     * reply is built, and the object itself is the pending-list entry.
     */
    class HubCmdEvent implements Runnable {
        public static final String TAG = "HubCmdEvent";

        public int mEventID = 0;
        public int mCmdID = 0;

        public int mResultInt = 0;
        public String mResultString = "";

        public HubCmdEvent(int event, int cmdID) {
            mEventID = event;
            mCmdID = cmdID;
        }

        @Override
        public void run() {

            // Screenshot, start record and stop record make no callback on success, so they stay
            // pending until onHandleEventCallback is called with a null event and their action.
            // Codes with no case here do nothing and stay pending.
            switch (mEventID) {
                case EVENT_CMD_SCREENSHOT:
                    // A capture that is already running answers RESULT_BUSY at once, and the
                    // callback takes this event off the pending list.
                    if(HubScreenCaptureManager.Companion.getInstance().isCaptureRunning()) {
                        HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_BUSY);
                        break;
                    }

                    String shotFile = "ScreenCap_" + getTimeStamp();
                    HubScreenCaptureManager.Companion.getInstance().screenshot(shotFile);
                    // Kept on the event so the delayed reply can carry it as file_path.
                    mResultString = HubScreenCaptureManager.Companion.getInstance().getCaptureFile();

                    break;
                case EVENT_CMD_START_SCREEN_RECORD:
                    if (HubScreenCaptureManager.Companion.getInstance().isRecordRunning()) {
                        HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_BUSY);
                        break;
                    }

                    String recordFile = "ScreenRecord_" + getTimeStamp();
                    // No result string is set, so the start-record reply carries only the result
                    // code.
                    HubScreenCaptureManager.Companion.getInstance().startRecord(recordFile);

                    break;
                case EVENT_CMD_STOP_SCREEN_RECORD:
                    if(!HubScreenCaptureManager.Companion.getInstance().isRecordRunning()) {
                        HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_RECORD_NOT_START);
                        break;
                    }

                    HubScreenCaptureManager.Companion.getInstance().stopRecord();
                    // Read after stopRecord so the delayed reply carries the record file as
                    // file_path.
                    mResultString = HubScreenCaptureManager.Companion.getInstance().getRecordFile();

                    break;
                case EVENT_CMD_CLEAN_CAPTURE_FILES:
                    HubScreenCaptureManager.Companion.getInstance().cleanFiles();
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
                case EVENT_CMD_SCREEN_ALWAYS_ON_ENABLE:
                    setSystemScreenAlwaysOn(true);
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
                case EVENT_CMD_SCREEN_ALWAYS_ON_DISABLE:
                    setSystemScreenAlwaysOn(false);
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
                case EVENT_CMD_GET_SCREEN_ALWAYS_ON_STATUS:
                    mResultInt = isScreenAlwaysOnEnabled() ? 1 : 0;
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
                case EVENT_CMD_GET_SCREEN_CASTING_STATUS:
                    mResultInt = getScreenCastStatus() ? 1 : 0;
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
                case EVENT_CMD_GET_SCREEN_CASTING_URL:
                    // When the cast service is not bound, a bind is started and this request fails
                    // with RESULT_CASTING_NOT_BOUND; the request itself is not retried.
                    if(!PicoCastManager.getInstance(mContext).isBound()) {
                        PicoCastManager.getInstance(mContext).bindPicoCastService();
                        HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_CASTING_NOT_BOUND);
                        break;
                    }

                    mResultString = PicoCastManager.getInstance(mContext).getWebURL();
                    HubEventManager.getInstance(mContext).onHandleEventCallback(this, mEventID, RESULT_SUCCESS);

                    break;
            }
        }

        /**
         * The pattern gives year-month-day-hour_minute_second in the default locale, so two
         * requests in the same second produce the same file name.
         */
        private String getTimeStamp() {
            long timeStamp = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
            return dateFormat.format(timeStamp);
        }

        @Override
        public String toString() {
            // Unknown codes leave the name empty; the text is used in log lines, including the
            // rejection warning.
            String event = "";
            switch (mEventID) {
                case EVENT_CMD_SCREENSHOT:
                    event = "EVENT_CMD_SCREENSHOT";
                    break;
                case EVENT_CMD_START_SCREEN_RECORD:
                    event = "EVENT_CMD_START_SCREEN_RECORD";
                    break;
                case EVENT_CMD_STOP_SCREEN_RECORD:
                    event = "EVENT_CMD_STOP_SCREEN_RECORD";
                    break;
                case EVENT_CMD_CLEAN_CAPTURE_FILES:
                    event = "EVENT_CMD_CLEAN_CAPTURE_FILES";
                    break;
                case EVENT_CMD_SCREEN_ALWAYS_ON_ENABLE:
                    event = "EVENT_CMD_SCREEN_ALWAYS_ON_ENABLE";
                    break;
                case EVENT_CMD_SCREEN_ALWAYS_ON_DISABLE:
                    event = "EVENT_CMD_SCREEN_ALWAYS_ON_DISABLE";
                    break;
                case EVENT_CMD_GET_SCREEN_ALWAYS_ON_STATUS:
                    event = "EVENT_CMD_GET_SCREEN_ALWAYS_ON_STATUS";
                    break;
                case EVENT_CMD_GET_SCREEN_CASTING_STATUS:
                    event = "EVENT_CMD_GET_SCREEN_CASTING_STATUS";
                    break;
                case EVENT_CMD_GET_SCREEN_CASTING_URL:
                    event = "EVENT_CMD_GET_SCREEN_CASTING_URL";
                    break;
            }

            return "HubCmdEvent{"
                    + "mEventID=" + mEventID + " "
                    + "mEventContent=" + event + "}";
        }
    }

    /**
     * Runs only on mEventThread, so the native connect, disconnect, metrics transfer and screen
     * reports never overlap one another.
     */
    private class HubEventHandler extends Handler {

        public HubEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HubLog.d(TAG, "HubEventHandler handleMessage:" + msg.what);

            switch (msg.what) {
                case EVENT_CONNECT_TO_STREAM_SERVICE:
                    connectStreamingService();

                    break;
                case EVENT_DISCONNECT_TO_STREAM_SERVICE:
                    disconnectStreamingService();

                    break;
                case EVENT_UPDATE_METRICS_TO_STREAM_SERVICE:
                    updateMetricsDataToStreamingService();

                    break;
                case EVENT_CMD_REPORT_SCREEN_ON:
                    reportScreenStatus(true);

                    break;
                case EVENT_CMD_REPORT_SCREEN_OFF:
                    reportScreenStatus(false);

                    break;
            }
        }
    }

    /**
     * Reads only the stored flag, not the live properties, so it reports what
     * setSystemScreenAlwaysOn last stored, or false if it was never called.
     */
    public boolean isScreenAlwaysOnEnabled() {
        SharedPreferences pref = mContext.getSharedPreferences(HubService.HUB_DATA_BASE, Context.MODE_PRIVATE);
        boolean ret = pref.getBoolean(mScreenAlwaysOnEnabledKey, false);
        HubLog.i(TAG, "isScreenAlwaysOnEnabled " + ret);
        return ret;
    }

    public void setSystemScreenAlwaysOn(boolean enable) {
        String[] prop = new String[] {
                "persist.psensor.screenoff.delay",
                "persist.psensor.sleep.delay",
                "persist.pvr.sleep_by_static"
        };

        // Entries at the same index in prop, defaultVal and alwaysOn belong to the same property.
        int[] defaultVal = new int[] {
                10,
                15,
                1
        };

        int[] alwaysOn = new int[] {
                65535,
                -1,
                0
        };

        SharedPreferences pref = mContext.getSharedPreferences(HubService.HUB_DATA_BASE, Context.MODE_PRIVATE);
        boolean isScreenAlwaysOn = pref.getBoolean(mScreenAlwaysOnEnabledKey, false);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prop.length; i++) {
            // Turning on from off saves each current value under its property name before
            // overwriting it, so that turning off can restore it.
            if(enable && !isScreenAlwaysOn) {
                int savedVal = getPropertyInt(prop[i]);
                pref.edit().putInt(prop[i], savedVal).apply();
                setPropertyInt(prop[i], alwaysOn[i]);
            } else if (!enable) {
                // With nothing saved the default is used, and a saved value equal to the always-on
                // value is also replaced by the default. Example: a first property saved as 65535
                // is restored to 10, while a saved 30 stays 30.
                int val = pref.getInt(prop[i], defaultVal[i]);
                if (val == alwaysOn[i])
                    val = defaultVal[i];
                setPropertyInt(prop[i], val);
            } else {
                //enable, but current state is always ON
                continue;
            }

            // Each property is read back after writing so the log shows the value actually in
            // effect; skipped properties do not appear.
            int ret = getPropertyInt(prop[i]);
            sb.append(prop[i]).append(":").append(ret).append(" ");
        }

        // The flag is written on every call, and turning off while already off still rewrites the
        // properties from their saved values.
        pref.edit().putBoolean(mScreenAlwaysOnEnabledKey, enable).apply();

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if(enable) {
            // wakeUp and goToSleep are looked up by reflection and given the uptime clock as the
            // event time; any of the caught errors is only logged, and the properties stay as set
            // above.
            try {
                Class powerManagerClass = Class.forName("android.os.PowerManager");
                Method wakeUp = powerManagerClass.getMethod("wakeUp", long.class);

                wakeUp.invoke(pm, SystemClock.uptimeMillis());
            } catch (ClassNotFoundException e) {
                HubLog.e(TAG, "PowerManager not found!", e);
            } catch (NoSuchMethodException e) {
                HubLog.e(TAG, "goToSleep not found!", e);
            } catch (IllegalAccessException e) {
                HubLog.e(TAG, "IllegalAccessException:", e);
            } catch (InvocationTargetException e) {
                HubLog.e(TAG, "InvocationTargetException:", e);
            }
        } else {
            try {
                Class powerManagerClass = Class.forName("android.os.PowerManager");
                Method goToSleep = powerManagerClass.getMethod("goToSleep", long.class);

                goToSleep.invoke(pm, SystemClock.uptimeMillis());
            } catch (ClassNotFoundException e) {
                HubLog.e(TAG, "PowerManager not found!", e);
            } catch (NoSuchMethodException e) {
                HubLog.e(TAG, "goToSleep not found!", e);
            } catch (IllegalAccessException e) {
                HubLog.e(TAG, "IllegalAccessException:", e);
            } catch (InvocationTargetException e) {
                HubLog.e(TAG, "InvocationTargetException:", e);
            }
        }

        HubLog.i(TAG, "setSystemScreenAlwaysOn: " + enable + " props:" + sb);
    }

    private void setPropertyInt(String prop, int val) {
        // The output of setprop is ignored, so a failed write shows up only in the read-back log
        // line.
        String cmd = "setprop " + prop + " " + val;
        rexec(cmd);
        HubLog.d(TAG, "setPropertyInt " + cmd);
    }

    private int getPropertyInt(String prop) {
        String cmd = "getprop " + prop;
        String ret = rexec(cmd);
        int retVal = 0;
        // Empty or non-numeric output, such as getprop gives for an unset property, leaves the
        // result at 0, so 0 is what gets saved for it.
        try {
            retVal = Integer.parseInt(ret);
        } catch (NumberFormatException e) {
            HubLog.e(TAG, "getPropertyInt error:", e);
        }
        HubLog.d(TAG, "getPropertyInt property:"+prop + " ret:" + retVal);

        return retVal;
    }

    /**
     * Runs the command and returns its standard output followed by its error output.
     */
    public String rexec(String cmd) {
        Process process = null;
        BufferedReader br = null;
        BufferedReader std_err = null;

        StringBuilder sb = new StringBuilder();
        String str = null;

        try {
            // Runtime.exec(String) splits the command on whitespace, so none of the arguments may
            // contain spaces.
            process = Runtime.getRuntime().exec(cmd);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            std_err = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Standard output is read to its end first, then standard error. Lines are joined with
            // no separator, so output lines "a" and "b" become "ab". Once stdout is exhausted,
            // each loop test calls its readLine again before reading stderr.
            while ((str = br.readLine()) != null || (str = std_err.readLine()) != null) {
                sb.append(str);
            }
        } catch (Exception e) {
            // Any failure, including a command that cannot start, is only logged and leaves
            // whatever was collected, possibly an empty string.
            HubLog.e(TAG, "rexec error:", e);
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                HubLog.e(TAG, "rexec br close error:", e);
            }
            try {
                if (std_err != null)
                    std_err.close();
            } catch (IOException e) {
                HubLog.e(TAG, "rexec std_err close error:", e);
            }

            if (process != null) {
                // The process is destroyed even after a normal run, and its exit code is never
                // checked.
                process.destroy();
            }
        }
        HubLog.d(TAG, "rexec command:" + cmd + " ret:" + sb);

        return sb.toString();
    }

    public boolean getScreenCastStatus() {
        DisplayManager displayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayManager.getDisplays();
        boolean castingDisplayOn = false;
        // Returns true if any display reported by getDisplays has exactly this name.
        for (Display display : presentationDisplays) {
            String name = display.getName();
            if (name != null && name.equals("ScreenCastThread-display")) {
                castingDisplayOn = true;
            }
        }
        HubLog.d(TAG, "getScreenCastStatus " + castingDisplayOn);
        return castingDisplayOn;
    }

    /**
     * One core thread, at most three, and a queue of five. With one command running, the next five
     * wait, the next two start extra threads, and the ninth outstanding command goes to the
     * rejection handler. Extra threads end after 60 idle seconds.
     */
    private class HubCmdEventHandler
    {
        public static final String TAG = "HubCmdEventHandler";

        private final int CORE_POOL_SIZE = 1;
        private final int MAX_POOL_SIZE = 3;
        private final long KEEP_ALIVE_TIME = 60;
        private final int BLOCKING_QUEUE_SIZE = 5;
        private ThreadPoolExecutor mExecutor;
        /**
         * Pool threads and callers touch this list concurrently, so every access holds this
         * handler's monitor.
         */
        private ArrayList<HubCmdEvent> mPendingQueue;

        public HubCmdEventHandler() {
            mPendingQueue = new ArrayList<>();
            ThreadFactory factory = Executors.defaultThreadFactory();
            RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandlerImpl();
            BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(BLOCKING_QUEUE_SIZE);
            mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                                               TimeUnit.SECONDS, blockingQueue, factory, rejectedExecutionHandler);
        }

        public void handleEvent(HubCmdEvent hubCmdEvent) {
            HubLog.d(TAG, "handleEvent:" + hubCmdEvent);

            synchronized (this) {
                // The entry is added before execute because the rejection handler, or a
                // fast-finishing command, may remove it before execute returns; adding it
                // afterwards would leave a stale entry.
                mPendingQueue.add(hubCmdEvent);
            }
            mExecutor.execute(hubCmdEvent);
        }

        public String onHandleEventCallback(HubCmdEvent hubCmdEvent, int action , int result) {
            HubLog.d(TAG, "onHandleEventCallback action:" + action + " result:" + result);
            String ret = "";

            if (hubCmdEvent == null) {
                //No event given: reply for the first pending event with this action,
                //or build a stop-record reply if none is pending.
                synchronized (this) {

                    int position = -1;
                    // The scan runs from the front, so when several events with the same action
                    // are pending, the oldest one is answered first.
                    for (int index = 0; index < mPendingQueue.size(); index++) {
                        if (mPendingQueue.get(index).mEventID == action) {
                            position = index;
                            break;
                        }
                    }
                    if (position >= 0) {
                        ret = formatCmdReply(mPendingQueue.get(position), result);
                        mPendingQueue.remove(position);
                    } else {
                        // With nothing pending, a stop-record reply is still built with
                        // CMD_ID_STOP_SCREEN_RECORDING and the current record file; any other
                        // unmatched action yields an empty string.
                        if (action == EVENT_CMD_STOP_SCREEN_RECORD) {
                            HubCmdEvent cmdEvent = new HubCmdEvent(action, CMD_ID_STOP_SCREEN_RECORDING);
                            cmdEvent.mResultString = HubScreenCaptureManager.Companion.getInstance().getRecordFile();

                            ret = formatCmdReply(cmdEvent, result);
                        }
                    }
                }
            } else {
                synchronized (this) {
                    // HubCmdEvent does not override equals, so only this exact object is removed,
                    // and an entry that is already gone is ignored.
                    mPendingQueue.remove(hubCmdEvent);
                }

                ret = formatCmdReply(hubCmdEvent, result);
            }

            return ret;
        }

        /**
         * For a screenshot with cmd ID 42 and result 0, this gives cmd_id 42 and a cmd_result
         * holding result 0 and file_path. cmdResult is attached before it is filled, which works
         * because put keeps the object reference. Actions without a case get only result.
         */
        private String formatCmdReply(HubCmdEvent hubCmdEvent, int result) {
            JSONObject event = new JSONObject();
            JSONObject cmdResult = new JSONObject();
            try {
                event.put("cmd_id", hubCmdEvent.mCmdID);
                event.put("cmd_result", cmdResult);

                cmdResult.put("result", result);

                switch (hubCmdEvent.mEventID) {
                    case EVENT_CMD_SCREENSHOT:
                    case EVENT_CMD_STOP_SCREEN_RECORD:
                        cmdResult.put("file_path", hubCmdEvent.mResultString);
                        break;
                    case EVENT_CMD_GET_SCREEN_ALWAYS_ON_STATUS:
                        cmdResult.put("screen_always_on_status", hubCmdEvent.mResultInt);
                        break;
                    case EVENT_CMD_GET_SCREEN_CASTING_STATUS:
                        cmdResult.put("screen_casting_status", hubCmdEvent.mResultInt);
                        break;
                    case EVENT_CMD_GET_SCREEN_CASTING_URL:
                        cmdResult.put("screen_casting_url", hubCmdEvent.mResultString);
                        break;
                }
            } catch (JSONException e) {
                // On a JSON error the partly built object is still returned and sent.
                HubLog.e(TAG, "formatCmdReply Error:", e);
            }
            HubLog.d(TAG, "formatCmdReply:" + event);
            return event.toString();
        }

        private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {

            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                // The cast holds only because handleEvent submits nothing but HubCmdEvent. The
                // reply goes through the normal callback path, which sends RESULT_REJECTED and
                // drops the pending entry.
                HubCmdEvent cmdEvent = (HubCmdEvent) runnable;
                HubLog.w(TAG, cmdEvent.toString() + " is rejected!");
                HubEventManager.getInstance(mContext).onHandleEventCallback(cmdEvent, cmdEvent.mEventID, RESULT_REJECTED);
            }
        }
    }

    private static native void nTransferJsonDataToNative(String data);
    private native int  nConnectStreamingService();
    private native int  nDisconnectStreamingService();
    private native void nSimulateNotifyReceiveCommandMsg(String commandMsg);
    /**
     * The command replies and the screen reports built in this class all leave through this call.
     */
    private static native void nSendEventResult(String result);

    //Passes a command message to native code as if it had been received.
    public void simulateSendCommandMsg(int id, String content) {
        JSONObject event = new JSONObject();
        // If a put fails, the error is only logged and whatever was added so far is still passed
        // to native code.
        try {
            event.put("cmd_id", id);
            event.put("cmd_content", content);
        } catch (JSONException e) {
            HubLog.e(TAG, "simulateSendCommandMsg Error:", e);
        }

        HubLog.d(TAG,"simulateSendCommandMsg:" + event.toString());
        nSimulateNotifyReceiveCommandMsg(event.toString());
    }
}
