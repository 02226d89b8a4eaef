/*
 * Exercises the screen-capture client library against the simulated capture app: connecting and
 * disconnecting ScreenCaptureManager, the record and shot sessions with their listeners,
 * ScreenCapturePolicy's connection counting, the LAN server's start-driven recording, and the
 * Bundle the record session builds. Each test builds an AndroidSystem without the cast app and
 * uses the process-wide manager singleton. Every callback writes a short string into one shared
 * queue. The tests read those strings back in order with next(), so the order of the asserts is
 * the order in which the events must arrive.
 */
package com.bytedance.pico.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidsystem.AndroidSystem;

import com.cyvarel.developerhubservice.AppTest;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;

public class ScreenCaptureLibraryTest extends AppTest {
    /**
     * Holds every callback as a short string. A LinkedBlockingQueue lets callbacks add from any
     * thread while the test thread waits on poll.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private ScreenCaptureManager manager;

    @Before
    public void install() {
        // The system is built but not booted, because these tests drive the library directly
        // against the simulated app; false leaves the cast app out.
        system = new AndroidSystem(false);
        // The manager is a singleton. AppTest.endProcess clears its binder, listeners and context
        // after each test, so every test starts unconnected.
        manager = ScreenCaptureManager.Companion.getInstance();
    }

    private String next() throws InterruptedException {
        // Waits up to 5 s. A null return means nothing was heard, which makes the following
        // assertEquals fail rather than hang.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private void connect() {
        // The listener records "connected", and deliver() lets the simulated system carry out the
        // bind so that the listener fires.
        manager.connect(system.app, () -> heard.add("connected"));
        system.deliver();
    }

    @Test
    public void theManagerConnectsReportsStatusAndDisconnects() throws Exception {
        connect();
        assertEquals("connected", next());
        manager.registerStatusCallback(new IStatusCallback.Stub() {
            public void onCallback(String action, int status) {
                heard.add(action + " " + status);
            }
        });

        // Even with a null path and the FROM_UNKNOWN source, the shot is expected to produce two
        // status reports for ACTION_SHOT: -1 first, then 1.
        manager.getShotSession().shot(null, true, false, ScreenCaptureManager.FROM_UNKNOWN);
        assertEquals(ScreenCaptureManager.ACTION_SHOT + " -1", next());
        assertEquals(ScreenCaptureManager.ACTION_SHOT + " 1", next());

        manager.disconnect();
        // Reconnecting with a null listener still binds, and the manager itself is the
        // ServiceConnection that the app holds.
        manager.connect(system.app, null);
        assertTrue(shadowOf(system.app).getBoundServiceConnections().contains(manager));
        manager.disconnect();
        // The unbind takes effect only after deliver(); after that the manager's binder is
        // expected to be null.
        system.deliver();
        assertNull(manager.getIScreenCapture());
    }

    @Test
    public void recordAndShotSessionsReportToTheirListeners() throws Exception {
        RecordSession record = manager.getRecordSession();
        ShotSession shot = manager.getShotSession();
        record.setListener(new RecordSession.RecordListener() {
            public void onStarted() { heard.add("started"); }
            public void onStopped() { heard.add("stopped"); }
            public void onError() { heard.add("record error"); }
        });
        shot.setListener(new ShotSession.OnShotListener() {
            public void onPrepared() { heard.add("prepared"); }
            public void onComplete() { heard.add("complete"); }
            public void onError() { heard.add("shot error"); }
        });
        // Before any connection exists, prepare is expected to reach the shot listener's onError.
        shot.prepare(null);
        assertEquals("shot error", next());

        connect();
        // Discards the "connected" entry so that later asserts see only session events.
        next();
        String path = AndroidSystem.CAPTURE_FOLDER + "/library.mp4";
        // The file must exist after stopRecord, so the recording is expected to be written to
        // exactly the path given here.
        record.startRecord(0, false, false, path, 0, true, null, null, "test");
        assertEquals("started", next());
        record.stopRecord("test");
        assertEquals("stopped", next());
        assertTrue(new File(path).exists());

        // Once connected, prepare with a package name and a number is expected to reach
        // onPrepared.
        shot.prepare(new Pair<>("com.example.game", 7L));
        assertEquals("prepared", next());
        shot.shot(AndroidSystem.CAPTURE_FOLDER + "/library.jpg", true, true, "test");
        assertEquals("complete", next());
    }

    @Test
    public void thePolicyCountsConnectionsAndFollowsTheStatus() throws Exception {
        ScreenCapturePolicy policy = ScreenCapturePolicy.Companion.getInstance();
        // Two connects are followed later by two disconnects. The binder is still held after the
        // first disconnect and dropped only after the second, which shows the policy counts its
        // connections (AppTest resets its bindCount).
        policy.connect(system.app);
        policy.connect(system.app);
        system.deliver();
        assertNotNull(manager.getIScreenCapture());

        policy.startRecord();
        // Status updates arrive asynchronously; each 500 ms sleep gives the status callback time
        // to flip isRecordRunning.
        Thread.sleep(500);
        assertTrue(policy.isRecordRunning());
        policy.stopRecord();
        Thread.sleep(500);
        assertFalse(policy.isRecordRunning());
        policy.prepareCapture(system.app, true);

        policy.disconnect();
        system.deliver();
        assertNotNull(manager.getIScreenCapture());
        policy.disconnect();
        system.deliver();
        assertNull(manager.getIScreenCapture());
    }

    @Test
    public void theLanServerDrivesTheServiceByStarts() throws Exception {
        // The server is built from the app context alone and reports that it uses the screen
        // capture service.
        RecordSession.LanServer server = new RecordSession.LanServer(system.app);
        assertTrue(server.getUseScreenCaptureService());
        connect();
        next();
        String path = AndroidSystem.CAPTURE_FOLDER + "/lan.mp4";

        // Start and stop go through the app as service starts. deliver() runs each one, and the
        // 300 ms sleep lets the capture app change its status before checkStatus reads it.
        server.startRecord(system.app, path);
        system.deliver();
        Thread.sleep(300);
        assertEquals(ScreenCaptureManager.STATUS_BUSY, manager.getIScreenCapture().checkStatus("test"));
        server.stopRecord(system.app);
        system.deliver();
        Thread.sleep(300);

        assertEquals(ScreenCaptureManager.STATUS_IDLE, manager.getIScreenCapture().checkStatus("test"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void theRecordBundleLeavesOutWhatIsNotPositiveAndMixMicPrefersOn() throws Exception {
        BlockingQueue<Bundle> sent = new LinkedBlockingQueue<>();
        // A stub binder captures each command Bundle instead of reaching the capture app, so the
        // test can inspect exactly which keys startRecord puts in.
        manager.setIScreenCapture(new IScreenCapture.Stub() {
            public int checkStatus(String packageName) { return ScreenCaptureManager.STATUS_IDLE; }
            public void registerStatusCallback(IStatusCallback callback) { }
            public void unregisterStatusCallback(IStatusCallback callback) { }
            public void sendCommand(Bundle cmd, IActionCallback callback) { sent.add(cmd); }
        });
        RecordSession record = manager.getRecordSession();

        // This call has zero delay, a negative duration (-5), and null path, size array, number
        // and package. The bundle is expected to hold only two keys: the one that size() - 1 sets
        // aside and mix-mic.
        record.startRecord(0, true, true, null, -5, false, null, null, null);
        Bundle first = sent.take();
        // This call has a positive delay (10) and duration (20), which are kept as longs. With the
        // path, sizes, number and package also set, the bundle is expected to hold 9 keys.
        record.startRecord(10, false, true, "/x.mp4", 20, true, new int[] {1080, 608}, 4, "test");
        Bundle second = sent.take();

        assertEquals(1, first.size() - 1);
        // The first call passed true in both flag positions and yields mix-mic true. The second
        // passed false then true and yields false; passing true as the getBoolean default shows
        // the key is present and set to false.
        assertTrue(first.getBoolean(ScreenCaptureManager.PARAMS_RECORD_MIX_MIC));
        assertFalse(second.getBoolean(ScreenCaptureManager.PARAMS_RECORD_MIX_MIC, true));
        assertEquals(10, second.getLong(ScreenCaptureManager.PARAMS_RECORD_DELAY));
        assertEquals(20, second.getLong(ScreenCaptureManager.PARAMS_RECORD_DURATION));
        assertEquals(9, second.size());
    }
}
