/*
 * Holds the static tables that describe each monitored metric. They cover preference keys, display
 * strings, the METRICS_TYPE list, which types are on by default or have no chart, and upper bounds
 * for grading and charts. MetricsItem parses the description strings and reads the default and
 * chart-support lists when it resolves preferences. It also takes its grading maximum from the
 * word map. Every table is a public, mutable static collection shared by all users.
 */
package com.cyvarel.metricstool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Metrics {
    /**
     * Preference keys for the global view switches and overlay placement; only the key names are
     * defined here.
     */
    public static final String ENABLE_METRICS_WORD_VIEWS = "metrics_view_words_enabled";
    public static final String ENABLE_METRICS_GRAPHIC_VIEWS = "metrics_view_graphics_enabled";
    public static final String ENABLE_METRICS_VIEWS = "metrics_view_enabled";
    public static final String METRICS_SETTINGS_DISTANCE = "metrics_settings_distance";
    public static final String METRICS_SETTINGS_SCALE = "metrics_settings_scale";
    public static final String METRICS_SETTINGS_PITCH = "metrics_settings_pitch";
    public static final String METRICS_SETTINGS_YAW = "metrics_settings_yaw";

    /**
     * Each entry has the form "Long name (short name) (unit)", and MetricsItem splits it at the
     * parentheses. Both groups must therefore stay present even when the unit is empty, as in "FPS
     * (FPS) ()". The 39 entries follow METRICS_TYPE order, so entry i describes the constant with
     * ordinal i, and the two lists must be changed together. Short names also become preference
     * keys.
     */
    public static final ArrayList<String> METRICS_SETTINGS_DESP = new ArrayList<>(
            Arrays.asList(
                    "GPU Utilization (GPU U) (%)",
                    "CPU Utilization (CPU U) (%)",
                    "FPS (FPS) ()",
                    "Available Memory (A MEM) (MB)",
                    "Performance Score (Perf S) ()",
                    "Foveation Level (FRL) ()",
                    "Eye Buffer Width (EBW) (pixels)",
                    "Eye Buffer Height (EBH) (pixels)",
                    "Used Memory (U MEM) (MB)",
                    "Singlepass (SLP) ()",
                    "CPU Temerature (CPU T) (celsius)",
                    "GPU Temperature (GPU T) (celsius)",
                    "CPU Level (CPUL) ()",
                    "GPU Level (GPUL) ()",
                    "Display Refresh Rate (DRR) (Hz)",
                    "Battery Level (BAT) ()",
                    "Battery Temperature (BTEM) (celsius)",
                    "Power Voltage (POW V) (mV)",
                    "App VSS (VSS) (MB)",
                    "App PSS (PSS) (MB)",
                    "App RSS (RSS) (MB)",
                    "Battery Current (BAT C) (mA)",
                    "GPU Frequency (GPU F) (MHz)",
                    "CPU0 Frequency (CPU0 F) (MHz)",
                    "CPU1 Frequency (CPU1 F) (MHz)",
                    "CPU2 Frequency (CPU2 F) (MHz)",
                    "CPU3 Frequency (CPU3 F) (MHz)",
                    "CPU4 Frequency (CPU4 F) (MHz)",
                    "CPU5 Frequency (CPU5 F) (MHz)",
                    "CPU6 Frequency (CPU6 F) (MHz)",
                    "CPU7 Frequency (CPU7 F) (MHz)",
                    "CPU0 Utilization (CPU0 U) (%)",
                    "CPU1 Utilization (CPU1 U) (%)",
                    "CPU2 Utilization (CPU2 U) (%)",
                    "CPU3 Utilization (CPU3 U) (%)",
                    "CPU4 Utilization (CPU4 U) (%)",
                    "CPU5 Utilization (CPU5 U) (%)",
                    "CPU6 Utilization (CPU6 U) (%)",
                    "CPU7 Utilization (CPU7 U) (%)"
            ));

    /**
     * Order matters here. MetricsItem finds per-core metrics by comparing against the CPU0_F to
     * CPU7_F and CPU0_U to CPU7_U ranges, and it takes the core index from the ordinal offset.
     * Each block must stay contiguous and in core order.
     */
    public enum METRICS_TYPE {
        GPU_U,
        CPU_U,
        FPS,
        A_MEM,
        PERF,
        FOV_L,
        EYE_W,
        EYE_H,
        U_MEM,
        SINGLE_PASS,
        CPU_T,
        GPU_T,
        CPU_L,
        GPU_L,
        DRR,
        BAT_L,
        BAT_T,
        POW_V,
        A_VSS,
        A_PSS,
        A_RSS,
        BAT_C,
        GPU_F,
        CPU0_F,
        CPU1_F,
        CPU2_F,
        CPU3_F,
        CPU4_F,
        CPU5_F,
        CPU6_F,
        CPU7_F,
        CPU0_U,
        CPU1_U,
        CPU2_U,
        CPU3_U,
        CPU4_U,
        CPU5_U,
        CPU6_U,
        CPU7_U
    }

    /**
     * Types in this list default to enabled for both the word and the graphic preference until the
     * user sets them.
     */
    public static final ArrayList<METRICS_TYPE> METRICS_BASIC_TYPE = new ArrayList<>(Arrays.asList(
            METRICS_TYPE.CPU_U,
            METRICS_TYPE.GPU_U,
            METRICS_TYPE.FPS,
            METRICS_TYPE.A_MEM,
            METRICS_TYPE.PERF
    ));

    /**
     * For types in this list, supportGraphicShow reports false and setGraphicEnable writes
     * nothing.
     */
    public static final ArrayList<METRICS_TYPE> METRICS_NOT_SUPPORT_GRAPHIC = new ArrayList<>(Arrays.asList(
            METRICS_TYPE.SINGLE_PASS,
            METRICS_TYPE.FOV_L,
            METRICS_TYPE.EYE_W,
            METRICS_TYPE.EYE_H,
            METRICS_TYPE.U_MEM,
            METRICS_TYPE.A_MEM,
            METRICS_TYPE.DRR,
            METRICS_TYPE.PERF,
            METRICS_TYPE.GPU_F,
            METRICS_TYPE.CPU0_F,
            METRICS_TYPE.CPU1_F,
            METRICS_TYPE.CPU2_F,
            METRICS_TYPE.CPU3_F,
            METRICS_TYPE.CPU4_F,
            METRICS_TYPE.CPU5_F,
            METRICS_TYPE.CPU6_F,
            METRICS_TYPE.CPU7_F,
            METRICS_TYPE.CPU0_U,
            METRICS_TYPE.CPU1_U,
            METRICS_TYPE.CPU2_U,
            METRICS_TYPE.CPU3_U,
            METRICS_TYPE.CPU4_U,
            METRICS_TYPE.CPU5_U,
            METRICS_TYPE.CPU6_U,
            METRICS_TYPE.CPU7_U
    ));

    /**
     * MetricsItem.calculateLevel uses these maxima for grading and splits each one into quarters;
     * types absent here get 0. The FPS value of 120 is replaced by the display refresh rate
     * whenever FPS is read.
     */
    public static final HashMap<METRICS_TYPE, Integer> METRICS_WORD_MAX_VALUE_MAP = new HashMap<METRICS_TYPE, Integer>() {
        {
            put(METRICS_TYPE.CPU_U, 100);
            put(METRICS_TYPE.GPU_U, 100);
            put(METRICS_TYPE.FPS, 120);
            put(METRICS_TYPE.CPU_L, 5);
            put(METRICS_TYPE.GPU_L, 5);
            put(METRICS_TYPE.FOV_L, 4);
            put(METRICS_TYPE.CPU_T, 100);
            put(METRICS_TYPE.GPU_T, 100);
            put(METRICS_TYPE.BAT_T, 100);
            put(METRICS_TYPE.BAT_L, 100);
            put(METRICS_TYPE.POW_V, 10000);
        }
    };

    /**
     * Float chart bounds, kept apart from the word map. Several differ from it (CPU_U 200 vs 100,
     * FPS 72 vs 120, POW_V 5000 vs 10000), so each map must be edited on its own.
     */
    public static final HashMap<METRICS_TYPE, Float> METRICS_CHART_MAX_VALUE_MAP = new HashMap<METRICS_TYPE, Float>() {
        {
            put(METRICS_TYPE.GPU_U, 100f);
            put(METRICS_TYPE.CPU_U, 200f);
            put(METRICS_TYPE.CPU_L, 5f);
            put(METRICS_TYPE.GPU_L, 5f);
            put(METRICS_TYPE.GPU_T, 100f);
            put(METRICS_TYPE.CPU_T, 100f);
            put(METRICS_TYPE.BAT_L, 100f);
            put(METRICS_TYPE.BAT_T, 100f);
            put(METRICS_TYPE.POW_V, 5000f);
            put(METRICS_TYPE.FPS, 72f);
            put(METRICS_TYPE.BAT_C, 2500f);
            put(METRICS_TYPE.A_VSS, 60000f);
            put(METRICS_TYPE.A_PSS, 2000f);
            put(METRICS_TYPE.A_RSS, 2000f);
        }
    };
}
