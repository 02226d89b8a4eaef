/*
 * Checks the level and description rules of single MetricsItem objects, built apart from the
 * manager over the test preferences, by setting system properties or the static battery level and
 * reading mLevel after each getValue call. In the expected results, CPU level splits into
 * quarters, FPS and battery are inverted, performance skips level 2 and foveation is shifted by
 * one. One test instead boots the app and checks that the panel keeps a 20-sample chart window.
 */
package com.cyvarel.metricstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Canvas;

import com.cyvarel.developerhubservice.AppTest;
import com.cyvarel.developerhubservice.HubService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.Shadows;

public class MetricsRulesTest extends AppTest {
    private static MetricsItem item(Metrics.METRICS_TYPE type) {
        SharedPreferences preferences = prefs();
        // The description is taken at the type's ordinal, so METRICS_SETTINGS_DESP must list
        // descriptions in METRICS_TYPE order.
        return new MetricsItem(type, Metrics.METRICS_SETTINGS_DESP.get(type.ordinal()), preferences);
    }

    /**
     * Sets the property to each value in turn; getValue must run before mLevel is read, because
     * getValue is what recomputes the level.
     */
    private static int[] levels(Metrics.METRICS_TYPE type, String property, String... values) throws Exception {
        MetricsItem item = item(type);
        int[] levels = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            setprop(property, values[i]);
            item.getValue();
            levels[i] = item.mLevel;
        }
        return levels;
    }

    @Test
    public void levelsAreQuartersOfTheMaximum() throws Exception {
        // CPU levels 0 to 4 map to 0, 1, 1, 2, 3, so the top value stops at 3, and an eye-buffer
        // width of 9999 gives level 0.
        assertEquals("[0, 1, 1, 2, 3]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.CPU_L, "debug.pxr.cpu_level", "0", "1", "2", "3", "4")));
        assertEquals("[0]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.EYE_W, "debug.pxr.eye_buffer_width", "9999")));
    }

    @Test
    public void fpsAndBatteryLevelsAreInverted() throws Exception {
        // With no display-rate property, 10, 20, 40 and 60 FPS give 3, 2, 1 and 0, so lower frame
        // rates are worse.
        assertEquals("[3, 2, 1, 0]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.FPS, "debug.pxr.fps", "10", "20", "40", "60")));
        // A display rate of 120 changes the scale: 40 FPS now gives level 2 instead of 1, and 100
        // FPS gives 0.
        setprop("debug.pxr.display_rate", "120");
        assertEquals("[2, 0]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.FPS, "debug.pxr.fps", "40", "100")));

        MetricsItem battery = item(Metrics.METRICS_TYPE.BAT_L);
        int[] expected = {3, 2, 1, 0};
        int[] values = {10, 30, 60, 80};
        for (int i = 0; i < values.length; i++) {
            // The battery item reads the static HubService.batteryLevel, so setting it skips the
            // broadcast; 10 percent gives level 3 and 80 percent gives 0.
            HubService.batteryLevel = values[i];
            battery.getValue();
            assertEquals(expected[i], battery.mLevel);
        }
    }

    @Test
    public void performanceSkipsLevelTwoAndFoveationIsShiftedByOne() throws Exception {
        // Performance 79, 80, 99 and 100 give 0, 1, 1 and 3, and level 2 never appears.
        assertEquals("[0, 1, 1, 3]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.PERF, "debug.pxr.performance", "79", "80", "99", "100")));
        // Foveation 0 to 3 gives levels 1, 1, 2, 3, and a new item reads the value still set in
        // the property, 3.
        assertEquals("[1, 1, 2, 3]", java.util.Arrays.toString(
                levels(Metrics.METRICS_TYPE.FOV_L, "debug.pxr.foveation_level", "0", "1", "2", "3")));
        assertEquals(3, item(Metrics.METRICS_TYPE.FOV_L).getValue());
    }

    @Test
    public void descriptionsSplitIntoSettingShortNameAndUnit() {
        MetricsItem memory = item(Metrics.METRICS_TYPE.A_MEM);
        // One description string yields three parts: the setting text, the short name in
        // parentheses and the unit; FPS has no unit and returns an empty string.
        assertEquals("Available Memory (A MEM)", memory.getSettingDescription());
        assertEquals("A MEM", memory.getFloatDescription());
        assertEquals("MB", memory.getMetricsUnit());
        assertEquals("", item(Metrics.METRICS_TYPE.FPS).getMetricsUnit());

        // A MEM's word switch is saved under the key A MEM_word, while setGraphicEnable on EYE_W
        // writes no EBW_graphic key.
        memory.setWordEnable(false);
        item(Metrics.METRICS_TYPE.EYE_W).setGraphicEnable(true);
        assertEquals(false, prefs().getBoolean("A MEM_word", true));
        assertEquals(false, prefs().contains("EBW_graphic"));
    }

    @Test
    public void chartsKeepAWindowOfTwentySamplesAndScaleToTheLargest() throws Exception {
        setprop("debug.pxr.fps", "120");
        boot(1, true);

        // After 11 seconds the FPS chart is expected to hold exactly 20 samples, which checks the
        // window cap.
        pass(11000);

        HashMap<Metrics.METRICS_TYPE, ArrayList<Float>> data = field(PanelTool.getInstance(null), "mChartDataMap");
        assertEquals(20, data.get(Metrics.METRICS_TYPE.FPS).size());
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadows.shadowOf((Canvas) field(PanelTool.class, "mCanvas"));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // The chart labels carry the largest sample, 120.0 for FPS, which matches the property set
        // above.
        assertTrue(texts.contains("120.0FPS"));
        assertTrue(texts.contains("200.0 CPU U"));
    }
}
