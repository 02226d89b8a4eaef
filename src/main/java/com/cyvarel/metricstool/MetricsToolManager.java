/*
 * Holds the process-wide metrics state: one MetricsItem per metric type, built over a shared
 * preferences file that also stores the overlay flags and the four overlay settings. getInstance
 * lazily creates one instance under a class lock; finish drops it, and the next getInstance call
 * with a non-null context builds a fresh one. Overlay setting writes go to preferences and to the
 * native layer, and updateMetricsSettingsToNative replays all four values there. The manager also
 * starts the settings activity, keeps the reference that activity registers, and can close it.
 * getAllMetricsData serializes every item to a JSON string.
 */
package com.cyvarel.metricstool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.HubService;
import com.cyvarel.developerhubservice.MetricsManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsToolManager {
    private static final String SETTINGS_SHOW_DEVELOPER = "pvr_settings_showDeveloper";

    //Settings.Global 中的开关，0 表示关闭，非 0 表示开启
    public static final String SETTINGS_SWITCH_KEY = "key_metrics_hub";

    private Context mContext;
    /**
     * Settings screen registered by MetricsSettingActivity, or null; it is used only by
     * stopSettingsActivity.
     */
    private Activity mActivity;
    private static final String TAG = "MetricsToolManager";
    /**
     * Keyed by every METRICS_TYPE constant, filled once in the constructor and not changed
     * afterwards.
     */
    private HashMap<Metrics.METRICS_TYPE, MetricsItem> mMetricsMap;
    private SharedPreferences mPreference;

    /**
     * volatile, so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile MetricsToolManager mManager = null;

    private MetricsToolManager(Context context) {
        mContext =  context;
        HubLog.d(TAG, "MetricsToolManager() METRICS_TYPE length:" + Metrics.METRICS_TYPE.values().length);
        // Every MetricsItem receives this same preferences object.
        mPreference = mContext.getSharedPreferences(HubService.HUB_DATA_BASE, Context.MODE_PRIVATE);
        mMetricsMap = new HashMap<Metrics.METRICS_TYPE, MetricsItem>(Metrics.METRICS_TYPE.values().length);
        for (Metrics.METRICS_TYPE metricsType : Metrics.METRICS_TYPE.values()) {
            MetricsItem metricsItem = new MetricsItem(
                    metricsType,
                    Metrics.METRICS_SETTINGS_DESP.get(metricsType.ordinal()),
                    mPreference
            );
            mMetricsMap.put(metricsType, metricsItem);
        }
    }

    public static MetricsToolManager getInstance(Context context) {
        // Returns null when no instance exists and the context is null; a context passed after
        // creation is ignored.
        if (mManager == null && context != null) {
            synchronized (MetricsToolManager.class) {
                if (mManager == null) {
                    mManager = new MetricsToolManager(context);
                }
            }
        }
        return mManager;
    }


    public boolean isMetricsViewShow() {
        ContentResolver cr = mContext.getContentResolver();
        // A missing key reads as 0, which means off.
        int on = Settings.Global.getInt(cr, SETTINGS_SWITCH_KEY, 0);
        HubLog.d(TAG, "isMetricsViewShow ret:" + (on != 0));
        return on != 0;
    }

    public boolean isMetricsViewGraphicsShow() {
        // Defaults to true when never stored; the words flag below does the same.
        boolean flag = mPreference.getBoolean(Metrics.ENABLE_METRICS_GRAPHIC_VIEWS, true);
        HubLog.d(TAG, "isMetricsViewGraphicsShow ret:" + flag);
        return flag;
    }

    public void showMetricsViewGraphics(boolean show) {
        HubLog.d(TAG, "show metrics view graphics: " + show);
        SharedPreferences.Editor editor = mPreference.edit();
        // apply writes to disk asynchronously, but the in-memory preferences see the new value at
        // once.
        editor.putBoolean(Metrics.ENABLE_METRICS_GRAPHIC_VIEWS, show).apply();
    }

    public boolean isMetricsViewWordsShow() {
        boolean flag = mPreference.getBoolean(Metrics.ENABLE_METRICS_WORD_VIEWS, true);
        HubLog.d(TAG, "isMetricsViewWordsShow ret:" + flag);
        return flag;
    }

    public void showMetricsViewWords(boolean show) {
        HubLog.d(TAG, "show metrics view graphics: " + show);
        mPreference.edit().putBoolean(Metrics.ENABLE_METRICS_WORD_VIEWS, show).apply();
    }

    public float getMetricsSettingsValue(String type) {
        // Defaults when nothing is stored: scale 1, distance 1, pitch 0, yaw 0; any other key
        // falls back to 0. A stored value for the key takes precedence.
        float value = 0f;
        switch (type) {
            case Metrics.METRICS_SETTINGS_SCALE:
                value = 1.0f;
                break;
            case Metrics.METRICS_SETTINGS_DISTANCE:
                value = 1.0f;
                break;
            case Metrics.METRICS_SETTINGS_PITCH:
                value = 0f;
                break;
            case Metrics.METRICS_SETTINGS_YAW:
                value = 0f;
                break;
            default:
                break;
        }
        value = mPreference.getFloat(type, value);
        HubLog.d(TAG, "getMetricsSettingsFloatValue type:" + type + " value:" + value);
        return value;
    }

    public void setMetricsSettingsValue(String type, float value) {
        HubLog.d(TAG, "setMetricsSettingsValue type:" + type + "  value:" + value);
        // Only the four overlay keys are stored and sent to native code; any other key is dropped
        // without a log beyond the line above.
        switch (type) {
            case Metrics.METRICS_SETTINGS_SCALE:
            case Metrics.METRICS_SETTINGS_DISTANCE:
            case Metrics.METRICS_SETTINGS_PITCH:
            case Metrics.METRICS_SETTINGS_YAW:
                mPreference.edit().putFloat(type, value).apply();
                // The native side gets each change right after the preference write.
                nSetMetricsSettingsValue(type, value);
                break;
        }
    }

    public void updateMetricsSettingsToNative() {
        String[] settingsType = {
                Metrics.METRICS_SETTINGS_SCALE,
                Metrics.METRICS_SETTINGS_DISTANCE,
                Metrics.METRICS_SETTINGS_PITCH,
                Metrics.METRICS_SETTINGS_YAW
        };

        for (String type : settingsType) {
            // Each value is the stored one or its default, so native code ends up matching what
            // getMetricsSettingsValue reports.
            float value = getMetricsSettingsValue(type);
            nSetMetricsSettingsValue(type, value);
        }
    }

    public void registerSettingsActivity(Activity activity) {
        mActivity = activity;
    }

    public void startSettingsActivity() {
        HubLog.d(TAG, "startSettingsActivity");
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), "com.cyvarel.metricstool.MetricsSettingActivity");
        // This flag is required when starting an activity from a context that is not an Activity,
        // such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void stopSettingsActivity() {
        if (mActivity != null) {
            HubLog.i(TAG, "stopSettingsActivity");
            // Clearing the reference makes a second call do nothing.
            mActivity.finish();
            mActivity = null;
        }
    }

    public int getMetricsCount() {
        return mMetricsMap.size();
    }

    public MetricsItem getMetricsItem(int index) {
        // Out-of-range indexes return null rather than throwing.
        if (index < Metrics.METRICS_TYPE.values().length && index >= 0) {
            return mMetricsMap.get(Metrics.METRICS_TYPE.values()[index]);
        }
        return null;
    }

    public MetricsItem getMetricsItem(Metrics.METRICS_TYPE type) {
        return mMetricsMap.get(type);
    }

    /**
     * Ends this instance; a later getInstance with a context creates a new one.
     */
    public void finish() {
        HubLog.d(TAG, "Finish");
        // Clearing mManager makes the next getInstance build a new instance; callers still holding
        // this one keep a manager whose context is null.
        mContext = null;
        mActivity = null;
        mManager = null;
    }

    /* 组装metrics数据，返回为json格式的字符串
     * 格式如下：
     *
     * TimeStamp 时间戳
     * PackageName 应用包名
     * Metrics metrics数据
     *
     * {
     *     "TimeStamp": "string",
     *     "PackageName": "string",
     *     "Metrics": {
     *          "metricsName": {
     *              "description": "metrics字段的描述信息",
     *              "value"： int,
     *              "level": 警戒值区间
     *          },
     *          ...
     *     }
     * }
     */
    public String getAllMetricsData() {
        // start is used only for the timing log at the end.
        long start = System.currentTimeMillis();
        JSONObject root = new JSONObject();
        JSONObject metricsObject = new JSONObject();

        int metricsCount = getMetricsCount();
        // The indexes run over the enum order, so getMetricsItem(i) is non-null here.
        for (int i = 0; i < metricsCount; i++) {
            MetricsItem item = getMetricsItem(i);
            String name = item.getFloatDescription();
            String desp = item.getSettingDescription();
            // 只保留描述信息中"("之前的部分，并去掉其前面的一个字符
            desp = desp.substring(0, desp.indexOf("(") - 1);
            int value = item.getValue();
            JSONObject metricItemObject = new JSONObject();
            try {
                metricItemObject.put("description", desp);
                metricItemObject.put("value", value);
                metricItemObject.put("level", item.mLevel);

                metricsObject.put(name, metricItemObject);
            } catch (JSONException ex) {
                HubLog.e(TAG, "Json data failed to assemble!", ex);
            }
        }

        long end = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        // The timestamp is the moment assembly finished, formatted in the device's default locale.
        String dateString = sdf.format(end);
        String packageName = MetricsManager.getPackageName();

        try {
            root.put("TimeStamp", dateString);
            root.put("PackageName", packageName);
            root.put("Metrics", metricsObject);
        } catch (JSONException ex) {
            HubLog.e(TAG, "Json root failed to assemble!", ex);
        }

        HubLog.d(TAG, "getAllMetricsData take time:" + (System.currentTimeMillis() - start) + "ms");
        return root.toString();
    }

    private native void nSetMetricsSettingsValue(String type, float value);
}
