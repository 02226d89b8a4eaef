/*
 * Opens the metrics settings activity through the hub service's show-settings action before each
 * test, then works its widgets directly and checks what the manager reports. The tests cover the
 * two tabs, the graph and stats switches, the four overlay sliders, the per-metric stats list and
 * the None and Basic presets. The activity is taken as the first entry in the system's activity
 * list, so setup expects no other activity to be open after boot.
 */
package com.cyvarel.metricstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvarel.developerhubservice.AppTest;
import com.cyvarel.developerhubservice.HubService;
import com.cyvarel.developerhubservice.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class MetricsSettingActivityTest extends AppTest {
    private MetricsSettingActivity activity;
    private MetricsToolManager manager;

    @Before
    public void open() throws Exception {
        boot(1, true);
        run("am startservice -a " + HubService.ACTION_SHOW_METRICS_SETTINGS);
        // Index 0 is the oldest live activity, which here is the settings just opened.
        activity = (MetricsSettingActivity) system.activities().get(0);
        manager = MetricsToolManager.getInstance(null);
    }

    /**
     * Resolves a color id from the activity's resources, for comparison with a button's
     * ColorDrawable background.
     */
    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** Robolectric's TabHost keeps its tabs apart from the TabWidget, so the titles are read from it. */
    @Test
    public void theTabsAreSettingsAndStatsAndSwitch() {
        TabHost tabs = activity.findViewById(R.id.optionsTabHost);
        ShadowTabHost shadow = shadowOf(tabs);
        assertEquals("SETTINGS", shadowOf(shadow.getSpecByTag("tab1")).getIndicatorLabel());
        assertEquals("STATS", shadowOf(shadow.getSpecByTag("tab2")).getIndicatorLabel());
        // The settings view shows first; selecting index 1 switches to the tab tagged tab2 and its
        // stats view.
        assertEquals(R.id.optionSettingsView, tabs.getCurrentView().getId());

        tabs.setCurrentTab(1);

        assertEquals("tab2", tabs.getCurrentTabTag());
        assertEquals(R.id.optionStatsView, tabs.getCurrentView().getId());
    }

    @Test
    public void switchesAndSlidersSaveTheirValues() {
        ((Switch) activity.findViewById(R.id.showGraph)).setChecked(false);
        ((Switch) activity.findViewById(R.id.showStats)).setChecked(false);
        ((SeekBar) activity.findViewById(R.id.overlayScaleSlider)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.overlayDistanceSlider)).setProgress(25);
        ((SeekBar) activity.findViewById(R.id.overlayPitchSlider)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.overlayYawSlider)).setProgress(70);

        // Slider progress is converted before it is saved: scale 3 becomes 4, distance 25 becomes
        // 2.5, pitch 0 becomes -35 and yaw 70 becomes 35, so scale is offset by one, distance is
        // in tenths, and pitch and yaw are offset by 35.
        assertFalse(manager.isMetricsViewGraphicsShow());
        assertFalse(manager.isMetricsViewWordsShow());
        assertEquals(4f, manager.getMetricsSettingsValue(Metrics.METRICS_SETTINGS_SCALE), 0);
        assertEquals(2.5f, manager.getMetricsSettingsValue(Metrics.METRICS_SETTINGS_DISTANCE), 0);
        assertEquals(-35f, manager.getMetricsSettingsValue(Metrics.METRICS_SETTINGS_PITCH), 0);
        assertEquals(35f, manager.getMetricsSettingsValue(Metrics.METRICS_SETTINGS_YAW), 0);
        // The distance label shows the converted 2.5 rather than the raw progress of 25.
        assertEquals("2.5", ((TextView) activity.findViewById(R.id.overlayDistanceValue)).getText().toString());
    }

    @Test
    public void theStatsListShowsEveryMetricWithCheckboxesThatSave() {
        ListView list = activity.findViewById(R.id.statOptionList);
        // The list should hold 39 rows, and rows are fetched by METRICS_TYPE ordinal, so the
        // adapter's order must follow that enum.
        assertEquals(39, list.getAdapter().getCount());

        android.view.View row = list.getAdapter().getView(Metrics.METRICS_TYPE.DRR.ordinal(), null, list);
        assertEquals("Display Refresh Rate (DRR)", ((TextView) row.findViewById(R.id.statename)).getText().toString());
        // DRR's graph checkbox is hidden, so the row offers only the word switch; checking its
        // state box saves the word flag through the manager's item.
        assertFalse(row.findViewById(R.id.graph).getVisibility() == android.view.View.VISIBLE);
        ((CheckBox) row.findViewById(R.id.state)).setChecked(true);

        assertTrue(manager.getMetricsItem(Metrics.METRICS_TYPE.DRR).getWordEnabled());
    }

    @Test
    public void presetsSetTheItemsAndMarkTheChosenPreset() {
        Button none = activity.findViewById(R.id.presetStatsNone);
        Button basic = activity.findViewById(R.id.presetStatsBasic);
        // DRR's word is switched on first, so the None preset has something to clear.
        manager.getMetricsItem(Metrics.METRICS_TYPE.DRR).setWordEnable(true);

        none.performClick();
        for (Metrics.METRICS_TYPE type : Metrics.METRICS_TYPE.values()) {
            MetricsItem item = manager.getMetricsItem(type);
            assertFalse(item.getWordEnabled());
            // The graphic flag is checked only where the item supports a chart.
            assertFalse(item.supportGraphicShow() && item.getGraphicEnabled());
        }
        // The chosen preset's button takes picobtncolor, and after Basic is clicked, None goes
        // back to bgcolor.
        assertEquals(color(R.color.picobtncolor), ((ColorDrawable) none.getBackground()).getColor());

        basic.performClick();
        for (Metrics.METRICS_TYPE type : Metrics.METRICS_TYPE.values()) {
            // Basic turns words on for exactly the members of METRICS_BASIC_TYPE and off for every
            // other type.
            assertEquals(Metrics.METRICS_BASIC_TYPE.contains(type), manager.getMetricsItem(type).getWordEnabled());
        }
        assertEquals(color(R.color.picobtncolor), ((ColorDrawable) basic.getBackground()).getColor());
        assertEquals(color(R.color.bgcolor), ((ColorDrawable) none.getBackground()).getColor());
    }
}
