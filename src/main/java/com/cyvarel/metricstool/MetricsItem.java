/*
 * Represents one monitored metric. It splits the metric's description string into display parts,
 * stores its on/off switches in SharedPreferences, reads its current value from MetricsManager and
 * grades that value into a level from 0 to 3. getValue both returns the reading and updates mLevel
 * through calculateLevel, so mLevel reflects the last reading and stays 0 until getValue is first
 * called.
 */
package com.cyvarel.metricstool;

import android.content.SharedPreferences;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.MetricsManager;

public class MetricsItem {
    private static final String TAG = "MetricsItem";

    private int mMaxValue = 0;
    /**
     * Set by calculateLevel as a side effect of getValue. Level 0 goes to the low end of
     * higher-is-worse metrics and to the high end of higher-is-better ones.
     */
    public int mLevel = 0;
    private Metrics.METRICS_TYPE mType;
    private SharedPreferences mPreference;

    private String mSettingDescription;  //监控信息描述
    private String mFloatDescription;  //悬浮窗描述
    private String mUnit;  //数据单位

    public MetricsItem(Metrics.METRICS_TYPE type, String settingsDesp, SharedPreferences preference) {
        mType = type;
        // Subtracting 1 from lastIndexOf("(") drops the space before the unit group. For example,
        // "GPU Utilization (GPU U) (%)" gives "GPU Utilization", the short name "GPU U" and the
        // unit "%". A string with no parentheses makes these substring calls throw
        // StringIndexOutOfBoundsException.
        mSettingDescription = settingsDesp.substring(0, settingsDesp.lastIndexOf("(") - 1);
        mFloatDescription = settingsDesp.substring(settingsDesp.indexOf("(") + 1, settingsDesp.indexOf(")"));
        mUnit = settingsDesp.substring(settingsDesp.lastIndexOf("(") + 1, settingsDesp.lastIndexOf(")"));
        mPreference = preference;
        // Types missing from the map get 0; for FPS, getValue replaces this value on every read.
        mMaxValue = Metrics.METRICS_WORD_MAX_VALUE_MAP.getOrDefault(mType, 0);
    }

    /* setting中开关单个监控项的开关 */
    public void setWordEnable(boolean enable) {
        // Keys are the short name plus a suffix, e.g. "GPU U_word", so two metrics sharing a short
        // name would share a switch.
        mPreference.edit().putBoolean(mFloatDescription + "_word", enable).apply();
    }

    public boolean getWordEnabled() {
        // An unset switch defaults to on only for the basic types.
        boolean defaultEnabled = Metrics.METRICS_BASIC_TYPE.contains(mType);
        return mPreference.getBoolean(mFloatDescription + "_word", defaultEnabled);
    }

    public boolean supportGraphicShow() {
        return !Metrics.METRICS_NOT_SUPPORT_GRAPHIC.contains(mType);
    }

    public void setGraphicEnable(boolean enable) {
        // Requests for types without chart support are dropped without writing anything.
        if (supportGraphicShow()) {
            mPreference.edit().putBoolean(mFloatDescription + "_graphic", enable).apply();
        }
    }

    public boolean getGraphicEnabled() {
        boolean defaultEnabled = Metrics.METRICS_BASIC_TYPE.contains(mType);
        return mPreference.getBoolean(mFloatDescription + "_graphic", defaultEnabled);
    }

    public String getSettingDescription() {
        return mSettingDescription;
    }

    public String getMetricsUnit() {
        return mUnit;
    }

    public String getFloatDescription() {
        return mFloatDescription;
    }

    public int getValue() {
        int value = 0;
        switch (mType) {
            case GPU_U:
                value = MetricsManager.getGpuUsage();
                break;
            case CPU_U:
                value = MetricsManager.getAppCpuUsage();
                break;
            case FPS:
                // The refresh rate becomes the FPS grading maximum. At 72 Hz the quarter marks are
                // 18, 36 and 54, so 60 fps grades 0 and 30 fps grades 2.
                mMaxValue = MetricsManager.getDisplayRate();
                value = MetricsManager.getFPS();
                break;
            case A_MEM:
                // Integer division truncates, e.g. 3500 / 1024 gives 3.
                value = MetricsManager.getAvailableMemory() / 1024;
                break;
            case PERF:
                value = MetricsManager.getPerformance();
                break;
            case FOV_L:
                value = MetricsManager.getFOVLevel();
                break;
            case EYE_W:
                value = MetricsManager.getEBW();
                break;
            case EYE_H:
                value = MetricsManager.getEBH();
                break;
            case U_MEM:
                value = MetricsManager.getAppUsedMemory() / 1024;
                break;
            case A_VSS:
                value = MetricsManager.getAppVss() / 1024;
                break;
            case A_PSS:
                value = MetricsManager.getAppPss() / 1024;
                break;
            case A_RSS:
                value = MetricsManager.getAppRss() / 1024;
                break;
            case POW_V:
                value = MetricsManager.getPowerVoltage();
                break;
            case BAT_C:
                // Also truncates, e.g. 1999 / 1000 gives 1.
                value = MetricsManager.getDeviceCurrent() / 1000;
                break;
            case BAT_T:
                value = MetricsManager.getBatteryTemperature() / 10;
                break;
            case BAT_L:
                value = MetricsManager.getBatteryLevel();
                break;
            case SINGLE_PASS:
                value = MetricsManager.getSinglePass();
                break;
            case CPU_T:
                value = MetricsManager.getCpuTemperature(7);
                break;
            case GPU_T:
                value = MetricsManager.getGpuTemperature(1);
                break;
            case CPU_L:
                value = MetricsManager.getCPULevel();
                break;
            case GPU_L:
                value = MetricsManager.getGPULevel();
                break;
            case DRR:
                value = MetricsManager.getDisplayRate();
                break;
            case GPU_F:
                value = MetricsManager.getGpuFrequency();
                break;
        }

        // Per-core types have no switch case and keep 0 until this point. The core index is the
        // ordinal offset, e.g. CPU3_F gives 3.
        if(mType.compareTo(Metrics.METRICS_TYPE.CPU0_F) >= 0
                && mType.compareTo(Metrics.METRICS_TYPE.CPU7_F) <= 0) {
            value = MetricsManager.getCpuSingleCoreFrequency(mType.ordinal() - Metrics.METRICS_TYPE.CPU0_F.ordinal());
        } else if(mType.compareTo(Metrics.METRICS_TYPE.CPU0_U) >= 0
                && mType.compareTo(Metrics.METRICS_TYPE.CPU7_U) <= 0) {
            value = MetricsManager.getCpuSingleCoreUsage(mType.ordinal() - Metrics.METRICS_TYPE.CPU0_U.ordinal());
        }

        calculateLevel(mType, value);
        HubLog.d(TAG, "Get "+ mSettingDescription + " value:" + value + "  level:" + mLevel);
        return value;
    }

    /**
     * Types outside the listed cases get level 0; each of the others uses one of three grading
     * rules.
     */
    private void calculateLevel(Metrics.METRICS_TYPE type, int value) {
        boolean higherIsWorseFlag = false;
        boolean higherIsBetterFlag = false;
        boolean performanceScoreFlag = false;
        switch (type) {
            case CPU_U:
            case GPU_U:
                higherIsWorseFlag = true;
                break;
            case FOV_L:
                // The FOV level is raised by one before grading against a maximum of 4, whose
                // quarter marks are 1, 2 and 3. Raw levels 0 and 1 grade 1, raw 2 grades 2 and raw
                // 3 grades 3. Only this local copy changes, not the value getValue returns.
                value++;
                higherIsWorseFlag = true;
                break;
            case FPS:
            case BAT_L:
                // higher value is better: levels are inverted
                higherIsBetterFlag = true;
                break;
            case PERF:
                performanceScoreFlag = true;
                break;
            case CPU_T:
            case GPU_T:
            case CPU_L:
            case GPU_L:
            case BAT_T:
            case POW_V:
                higherIsWorseFlag = true;
                break;
            default:
                mLevel = 0;
                return;
        }

        if (higherIsWorseFlag) {
            // Marks use integer division and the first matching branch wins, so a value equal to a
            // mark falls into the lower band. For CPU_L's maximum of 5 the marks are 1, 2 and 3,
            // so a value of 2 grades 1.
            if (value < mMaxValue / 4)
                mLevel = 0;
            else if (value >= mMaxValue / 4 && value <= mMaxValue / 2)
                mLevel = 1;
            else if (value >= mMaxValue / 2 && value <= mMaxValue * 3 / 4)
                mLevel = 2;
            else
                mLevel = 3;
        } else if (higherIsBetterFlag) {
            if (value < mMaxValue / 4)
                mLevel = 3;
            else if (value >= mMaxValue / 4 && value <= mMaxValue / 2)
                mLevel = 2;
            else if (value >= mMaxValue / 2 && value <= mMaxValue * 3 / 4)
                mLevel = 1;
            else
                mLevel = 0;
        } else if (performanceScoreFlag) {
            // Uses fixed score thresholds instead of a maximum: below 80 grades 0, 80 to 99 grades
            // 1, and 100 or more grades 3, so level 2 never occurs here.
            if (value < 80)
                mLevel = 0;
            else if (value >= 80 && value < 100)
                mLevel = 1;
            else
                mLevel = 3;
        }
    }
}
