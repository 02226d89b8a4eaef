/*
 * Drives hub streaming on and off through the simulated shell, with the peer created before each
 * test so it listens before boot. startStreaming sets known screen and sleep properties first. The
 * tests can then see those properties changed while streaming and restored afterwards; the 20 kept
 * in preferences is the screen-off delay from before streaming.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyvarel.metricstool.MetricsToolManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamingTest extends AppTest {
    /**
     * Both actions go through "am startservice", the same way a shell user would send them.
     */
    private static final String STREAMING_ON = "am startservice -a " + HubService.ACTION_START_HUB_STREAM;
    private static final String STREAMING_OFF = "am startservice -a " + HubService.ACTION_STOP_HUB_STREAM;
    private StreamingPeer peer;

    @Before
    public void listen() throws Exception {
        peer = new StreamingPeer();
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    private void startStreaming() throws Exception {
        setprop("persist.psensor.screenoff.delay", "20");
        setprop("persist.psensor.sleep.delay", "30");
        setprop("persist.pvr.sleep_by_static", "1");
        boot(1, true);
        run(STREAMING_ON);
    }

    @Test
    public void streamingOnGoesForegroundConnectsSendsMetricsAndKeepsTheScreenOn() throws Exception {
        startStreaming();

        assertNotNull(shadowOf(system.hubService.get()).getLastForegroundNotification());
        JSONObject metrics = new JSONObject(peer.await(line -> line.contains("\"Metrics\"")));
        // A metrics line is expected to hold 39 entries under its Metrics key.
        assertEquals(39, metrics.getJSONObject("Metrics").length());
        // Streaming turns always-on: screen-off delay 65535, sleep delay -1, sleep_by_static 0,
        // with the earlier screen-off delay of 20 kept in preferences.
        assertEquals("65535", getprop("persist.psensor.screenoff.delay"));
        assertEquals("-1", getprop("persist.psensor.sleep.delay"));
        assertEquals("0", getprop("persist.pvr.sleep_by_static"));
        assertEquals(20, prefs().getInt("persist.psensor.screenoff.delay", 0));
    }

    @Test
    public void commandsGetTheirRepliesAndAlwaysOnFollows() throws Exception {
        startStreaming();
        peer.await(line -> line.contains("\"Metrics\""));

        peer.send("{\"cmd_id\":21,\"cmd_content\":\"get_screen_always_on_status\"}");
        assertEquals("{\"cmd_id\":21,\"cmd_result\":{\"result\":0,\"screen_always_on_status\":1}}", peer.reply(21));
        // A line that is not JSON must not break the link: the next command still gets its reply.
        peer.send("not a command");
        peer.send("{\"cmd_id\":22,\"cmd_content\":\"screen_always_on_disable\"}");
        assertEquals("{\"cmd_id\":22,\"cmd_result\":{\"result\":0}}", peer.reply(22));
        assertEquals("20", getprop("persist.psensor.screenoff.delay"));
        peer.send("{\"cmd_id\":23,\"cmd_content\":\"get_screen_always_on_status\"}");
        assertEquals(0, new JSONObject(peer.reply(23)).getJSONObject("cmd_result").getInt("screen_always_on_status"));
        peer.send("{\"cmd_id\":24,\"cmd_content\":\"screen_always_on_enable\"}");
        peer.reply(24);
        assertEquals("65535", getprop("persist.psensor.screenoff.delay"));
    }

    @Test
    public void screenOnAndOffAreReported() throws Exception {
        startStreaming();
        peer.await(line -> line.contains("\"Metrics\""));

        run("am broadcast -a android.intent.action.SCREEN_OFF");
        // Screen changes are sent from the device as commands with fixed ids: 10000002 for off and
        // 10000001 for on.
        assertNotNull(peer.await(line -> line.equals("{\"cmd_id\":10000002,\"cmd_content\":\"screen_status_off\"}")));
        run("am broadcast -a android.intent.action.SCREEN_ON");
        assertNotNull(peer.await(line -> line.equals("{\"cmd_id\":10000001,\"cmd_content\":\"screen_status_on\"}")));
    }

    @Test
    public void streamingOffRestoresTheScreenAndStopsUnlessMetricsAreShown() throws Exception {
        startStreaming();
        run(STREAMING_OFF);

        // Stopping streaming leaves the foreground and restores the properties, but the process
        // keeps running while the metrics switch is on.
        assertTrue(shadowOf(system.hubService.get()).isForegroundStopped());
        assertTrue(system.isRunning());
        assertEquals("20", getprop("persist.psensor.screenoff.delay"));
        assertEquals("30", getprop("persist.psensor.sleep.delay"));

        // Repeats the sequence with the metrics switch turned off before the stop; this time the
        // service and the process are expected to end.
        run(STREAMING_ON, "settings put global key_metrics_hub 0", STREAMING_OFF);
        assertNull(system.hubService);
        assertFalse(system.isRunning());
    }

    @Test
    public void hubOffClosesTheLinkAndEndsTheProcess() throws Exception {
        startStreaming();
        peer.await(line -> line.contains("\"Metrics\""));

        run("am startservice -a " + HubService.ACTION_STOP_HUB_SERVICE);

        // awaitClosed waits up to 10 s for the device to close the link.
        assertTrue(peer.awaitClosed());
        assertFalse(system.isRunning());
        // After hub off, the metrics switch and the always-on flag still read as on.
        assertTrue(MetricsToolManager.getInstance(system.app).isMetricsViewShow());
        HubEventManager events = HubEventManager.getInstance(system.app);
        assertTrue(events.isScreenAlwaysOnEnabled());
        events.finish();
    }

    @Test
    public void simulatedCommandIsAnsweredLikeAReceivedOne() throws Exception {
        startStreaming();
        peer.await(line -> line.contains("\"Metrics\""));

        // The simulated command is expected to produce the same reply line as one sent by the
        // peer.
        HubEventManager.getInstance(null).simulateSendCommandMsg(31, "get_screen_always_on_status");

        assertEquals("{\"cmd_id\":31,\"cmd_result\":{\"result\":0,\"screen_always_on_status\":1}}", peer.reply(31));
    }
}
