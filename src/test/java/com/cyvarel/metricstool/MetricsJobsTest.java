/*
 * Drives the metrics tool end to end through shell-style commands, broadcasts and binder calls,
 * then checks the floating panel, the settings activity, the battery metrics, the JSON dump of all
 * metrics and the text the panel draws on its canvas. Each test boots first, issues commands
 * through run, advances time through pass and reads private fields of PanelTool through field. The
 * panel's visibility is judged from its mFloatViewExit flag rather than from a view, and both
 * PanelTool and MetricsToolManager are reached through getInstance(null).
 */
package com.cyvarel.metricstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.view.Surface;

import com.cyvarel.developerhubservice.AppTest;
import com.cyvarel.developerhubservice.HubService;
import com.cyvarel.developerhubservice.IHubMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class MetricsJobsTest extends AppTest {
    /**
     * Commands that start the hub service with the show or hide settings action, so the activity
     * can be toggled without the global switch.
     */
    private static final String SETTINGS_ON = "am startservice -a " + HubService.ACTION_SHOW_METRICS_SETTINGS;
    private static final String SETTINGS_OFF = "am startservice -a " + HubService.ACTION_HIDE_METRICS_SETTINGS;

    /**
     * The panel counts as shown while its private mFloatViewExit flag is false; the cast unboxes
     * the field, so a null value would throw here rather than read as hidden.
     */
    private boolean panelShown() throws Exception {
        return !(Boolean) field(PanelTool.getInstance(null), "mFloatViewExit");
    }

    /**
     * True while any live activity is a MetricsSettingActivity, however many there are.
     */
    private boolean settingsShown() {
        return system.activities().stream().anyMatch(activity -> activity instanceof MetricsSettingActivity);
    }

    /**
     * Reads the manager's item for the type, so values set by broadcasts or the panel show up
     * here.
     */
    private static MetricsItem item(Metrics.METRICS_TYPE type) {
        return MetricsToolManager.getInstance(null).getMetricsItem(type);
    }

    @Test
    public void theSwitchShowsOrHidesPanelAndSettings() throws Exception {
        boot(1, true);

        // The global key_metrics_hub setting toggles the panel and the settings activity together.
        run("settings put global key_metrics_hub 0");
        assertFalse(panelShown());
        assertFalse(settingsShown());

        run("settings put global key_metrics_hub 1");
        assertTrue(panelShown());
        assertTrue(settingsShown());

        // Switching off again closes the settings but keeps the process alive, unlike the
        // SETTINGS_OFF path in the next test.
        run("settings put global key_metrics_hub 0");
        assertFalse(settingsShown());
        assertTrue(system.isRunning());
    }

    @Test
    public void settingsOpenAndCloseByStartThenTheServiceStops() throws Exception {
        boot(1, true);
        // The switch is forced off first, so the settings open from the start action alone, and
        // the panel still appears with them.
        run("settings put global key_metrics_hub 0", SETTINGS_ON);
        assertTrue(settingsShown());
        assertTrue(panelShown());

        // Hiding the settings through the start action ends the service and then the process.
        run(SETTINGS_OFF);

        assertFalse(settingsShown());
        assertNull(system.hubService);
        assertFalse(system.isRunning());
    }

    @Test
    public void bindingWithTheSettingsActionOpensThemAndTheBinderOpensAndClosesThem() throws Exception {
        boot(1, true);
        // A bind carrying the show-settings action opens the settings, just as a start with that
        // action does.
        run("am bind -a " + HubService.ACTION_SHOW_METRICS_SETTINGS);
        assertTrue(settingsShown());

        // A bind with an empty intent still returns a binder; the typed IHubMetrics interface
        // comes from a bind with the start-hub action.
        assertNotNull(system.bindHubService(new Intent()));
        IHubMetrics metrics = IHubMetrics.Stub.asInterface(
                system.bindHubService(new Intent(HubService.ACTION_START_HUB_SERVICE)));
        metrics.startMetricsSettings(false);
        // deliver runs the main looper, so the activity the binder call started or finished is
        // picked up before the check.
        system.deliver();
        assertFalse(settingsShown());
        metrics.startMetricsSettings(true);
        system.deliver();
        assertTrue(settingsShown());
    }

    @Test
    public void batteryBroadcastFeedsTheBatteryMetrics() throws Exception {
        boot(1, true);

        // The temperature is given in tenths of a degree and 365 is expected to read as 36, so the
        // fraction is dropped; level 45 on a scale of 100 reads as 45, and 3900 passes through as
        // the voltage.
        run("am broadcast -a android.intent.action.BATTERY_CHANGED --ei level 45 --ei scale 100"
                + " --ei temperature 365 --ei voltage 3900");

        assertEquals(45, item(Metrics.METRICS_TYPE.BAT_L).getValue());
        assertEquals(36, item(Metrics.METRICS_TYPE.BAT_T).getValue());
        assertEquals(3900, item(Metrics.METRICS_TYPE.POW_V).getValue());
    }

    @Test
    public void thePanelFollowsTheScreen() throws Exception {
        boot(1, true);

        // The panel follows the screen broadcasts without touching the global switch.
        run("am broadcast -a android.intent.action.SCREEN_OFF");
        assertFalse(panelShown());
        run("am broadcast -a android.intent.action.SCREEN_ON");
        assertTrue(panelShown());
    }

    @Test
    public void everyMetricHasAValueAndLevelFromTheNatives() throws Exception {
        // At 10 FPS the FPS metric is expected at level 3, the worst level, since frame-rate
        // levels are inverted.
        setprop("debug.pxr.fps", "10");
        setprop("debug.pxr.foreground_package", "com.example.game");
        boot(1, true);

        // The dump holds PackageName and a Metrics object keyed by each metric's short name, with
        // one entry per METRICS_TYPE value.
        JSONObject data = new JSONObject(MetricsToolManager.getInstance(null).getAllMetricsData());

        assertEquals("com.example.game", data.getString("PackageName"));
        JSONObject metrics = data.getJSONObject("Metrics");
        assertEquals(Metrics.METRICS_TYPE.values().length, metrics.length());
        assertEquals(10, metrics.getJSONObject("FPS").getInt("value"));
        assertEquals(3, metrics.getJSONObject("FPS").getInt("level"));
        // DRR is expected to read 72 even though no display-rate property is set in this test.
        assertEquals(72, metrics.getJSONObject("DRR").getInt("value"));
        assertTrue(metrics.getJSONObject("A MEM").getInt("value") > 0);
        assertTrue(metrics.getJSONObject("RSS").getInt("value") > 0);
        // VSS counts virtual memory, which includes the resident pages that RSS measures.
        assertTrue(metrics.getJSONObject("VSS").getInt("value") >= metrics.getJSONObject("RSS").getInt("value"));
        assertEquals("Available Memory", metrics.getJSONObject("A MEM").getString("description"));
    }

    @Test
    public void thePanelDrawsTheChartsAndWordsOfTheEnabledMetrics() throws Exception {
        boot(1, true);
        // GPU U loses its chart and DRR gains its word line, which changes the drawn texts from
        // the defaults.
        item(Metrics.METRICS_TYPE.GPU_U).setGraphicEnable(false);
        item(Metrics.METRICS_TYPE.DRR).setWordEnable(true);

        // After 600 ms the canvas history is cleared, so only text drawn in the following 500 ms
        // is counted.
        pass(600);
        Canvas canvas = field(PanelTool.class, "mCanvas");
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        drawn.resetCanvasHistory();
        pass(500);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // Chart labels put the chart's top value before the name, such as 200.0 for CPU U and 72.0
        // for FPS; GPU U, whose chart is off, draws no such label.
        assertTrue(texts.toString(), texts.contains("200.0 CPU U"));
        assertTrue(texts.toString(), texts.contains("72.0 FPS"));
        assertFalse(texts.toString(), texts.contains("100.0 GPU U"));
        // GPU U still appears as a word even though its chart is off, because the word switch and
        // the chart switch are separate.
        assertTrue(texts.containsAll(List.of("GPU U", "CPU U", "FPS", "A MEM", "Perf S", "DRR", " 72")));
        // Exactly 16 texts are expected in the window, so adding a metric or a label to the
        // defaults changes this count.
        assertEquals(2 * 2 + 6 * 2, texts.size());
        assertNotNull(field(PanelTool.class, "mSurface"));
    }

    @Test
    public void aSurfaceTakenAwayDuringATickLeavesThePanelRunning() throws Exception {
        boot(1, true);
        pass(600);
        // The surface clears itself from inside lockCanvas, as if it were destroyed mid-draw; the
        // next tick must then find no surface, and the view thread must stay alive.
        PanelTool.SetSurface(new Surface(new SurfaceTexture(false)) {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                PanelTool.SetSurface(null);
                return super.lockCanvas(dirty);
            }
        });

        pass(600);

        assertNull(field(PanelTool.class, "mSurface"));
        assertTrue(((HandlerThread) field(PanelTool.getInstance(null), "mViewThread")).isAlive());
    }
}
