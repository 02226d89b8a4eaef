/*
 * Base for the hub's Robolectric tests, with boot helpers, shell-style property and command calls,
 * reflection access to private fields, and per-test teardown. Before each test it deletes every
 * file in the directory named by HUB_PROPERTY_STORE, where the property values live. After each
 * test it stops a running hub, quits the panel's threads, waits for the event thread, and nulls
 * the singletons and counters. Subclasses call boot or bootLinked first, then run and pass to
 * drive the simulated system.
 */
package com.cyvarel.developerhubservice;

import android.provider.Settings;

import androidsystem.AndroidSystem;

import com.bytedance.pico.screencapture.ScreenCaptureManager;
import com.bytedance.pico.screencapture.ScreenCapturePolicy;
import com.cyvarel.metricstool.MetricsToolManager;
import com.cyvarel.metricstool.PanelTool;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Base of the tests: each test is one run of the app's process, booted through the start's
 * AndroidSystem. The process-wide singletons are cleared after each test, as a new process would
 * have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by boot or directly by a test; endProcess tolerates null.
     */
    protected AndroidSystem system;

    @Before
    public void clearDevice() {
        // listFiles returns null when the directory is missing, hence the guard. Deleting every
        // file clears properties left by the previous test.
        File[] properties = new File(System.getenv("HUB_PROPERTY_STORE")).listFiles();
        if (properties != null) {
            for (File property : properties) {
                property.delete();
            }
        }
    }

    /** Boots the app with key_metrics_hub set to metricsHub, and the cast app installed or not. */
    protected AndroidSystem boot(int metricsHub, boolean castApp) throws Exception {
        // The switch is written before the system is built, so the boot reads the requested value.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                MetricsToolManager.SETTINGS_SWITCH_KEY, metricsHub);
        system = new AndroidSystem(castApp);
        system.boot();
        return system;
    }

    /** Boots with the metrics view on and links the app to a peer of the test's own. */
    protected StreamingPeer bootLinked(boolean castApp) throws Exception {
        // The peer is created before boot so that its server socket already listens when the app
        // tries to connect.
        StreamingPeer peer = new StreamingPeer();
        boot(1, castApp);
        // Submitting the connect event makes the app open the link. Waiting for the first Metrics
        // line shows the link is up before the test sends any commands.
        HubEventManager.getInstance(null).submitHubEvent(HubEventManager.EVENT_CONNECT_TO_STREAM_SERVICE);
        peer.await(line -> line.contains("\"Metrics\""));
        return peer;
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            // Each line goes to the simulated system's shell in order, for example "am
            // startservice -a ..." or "settings put global ...".
            system.exec(line);
        }
    }

    protected void pass(long millis) throws InterruptedException {
        system.pass(Duration.ofMillis(millis));
    }

    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(HubService.HUB_DATA_BASE, 0);
    }

    protected static void setprop(String name, String value) throws Exception {
        // Waits for the process so that the value is written before the next step reads it.
        Runtime.getRuntime().exec(new String[] {"setprop", name, value}).waitFor();
    }

    protected static String getprop(String name) throws Exception {
        // Trims the command's output so the value compares without trailing whitespace.
        return new String(Runtime.getRuntime().exec(new String[] {"getprop", name}).getInputStream().readAllBytes()).trim();
    }

    /** A static field when owner is a class, else the owner's field, made accessible. */
    private static Field accessible(Object owner, String name) throws Exception {
        // A Class owner selects a static field of that class; any other owner selects a field
        // declared on its exact runtime class, because getDeclaredField does not search
        // superclasses.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        // Field.get takes a null receiver for a static field.
        return (T) accessible(owner, name).get(owner instanceof Class ? null : owner);
    }

    protected static void setField(Object owner, String name, Object value) throws Exception {
        accessible(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** Ends the process as HubService's hub.off does, then clears what a new process would not have. */
    @After
    public void endProcess() throws Exception {
        HubEventManager events = HubEventManager.getInstance(null);
        // Stops a running hub through the service's own stop action. The step is skipped when the
        // process has already ended or no service exists.
        if (system != null && system.isRunning() && system.hubService != null) {
            system.exec("am startservice -a " + HubService.ACTION_STOP_HUB_SERVICE);
        }
        PanelTool panel = PanelTool.getInstance(null);
        if (panel != null) {
            ((android.os.HandlerThread) field(panel, "mViewThread")).quit();
            com.cyvarel.metricstool.RenderThread render = field(panel, "mRenderThread");
            render.stopRender();
            render.quit();
        }
        if (events != null) {
            ((Thread) field(events, "mEventThread")).join(5000);
        }
        // These fields are reset to the state a newly started process has. The bind counts are
        // zeroed so that the hub's capture manager and ScreenCapturePolicy count connections from
        // zero again.
        setField(HubEventManager.class, "mManager", null);
        setField(PanelTool.class, "mPanelTool", null);
        setField(PanelTool.class, "mSurface", null);
        setField(MetricsToolManager.class, "mManager", null);
        setField(PicoCastManager.class, "singleton", null);
        setField(com.prilevik.picocast.sdk.PicoCastManager.class, "singleton", null);
        HubScreenCaptureManager capture = HubScreenCaptureManager.Companion.getInstance();
        setField(capture, "bindCount", 0);
        capture.setCaptureRunning(false);
        capture.setRecordRunning(false);
        setField(ScreenCapturePolicy.Companion.getInstance(), "bindCount", 0);
        ScreenCaptureManager.Companion.getInstance().setIScreenCapture(null);
        ScreenCaptureManager.Companion.getInstance().getConnectListeners().clear();
        ScreenCaptureManager.Companion.getInstance().setAppContext(null);
        // The chained assignment zeroes all three battery values.
        HubService.batteryLevel = HubService.batteryTemperature = HubService.batteryVoltage = 0;
        // Clears Robolectric's record of killed processes left by this test.
        ShadowProcess.clearKilledProcesses();
    }
}
