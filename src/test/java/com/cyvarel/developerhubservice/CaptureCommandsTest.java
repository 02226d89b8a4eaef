/*
 * Sends capture commands from the streaming peer to a booted, linked hub with the cast app
 * present. It checks the replies and the files written to the capture folder. Each test gets a
 * fresh peer from bootLinked and closes it afterwards, which frees the fixed port for the next
 * test. Replies are matched by command id, and reports the hub sends on its own are read under id
 * 10000000.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.RemoteException;

import androidsystem.AndroidSystem;

import com.bytedance.pico.screencapture.IActionCallback;
import com.bytedance.pico.screencapture.IScreenCapture;
import com.bytedance.pico.screencapture.IStatusCallback;
import com.bytedance.pico.screencapture.ScreenCaptureManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CaptureCommandsTest extends AppTest {
    private StreamingPeer peer;

    @Before
    public void connect() throws Exception {
        peer = bootLinked(true);
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    @Test
    public void aScreenshotIsWrittenWhereTheReplySays() throws Exception {
        JSONObject result = peer.command(1, "screenshot");

        assertEquals(HubEventManager.RESULT_SUCCESS, result.getInt("result"));
        assertTrue(result.getString("file_path").startsWith(AndroidSystem.CAPTURE_FOLDER + "/ScreenCap_"));
        assertTrue(new File(result.getString("file_path")).length() > 0);
    }

    @Test
    public void recordStartsOnceStopsOnceAndItsOwnEndIsReported() throws Exception {
        assertEquals(HubEventManager.RESULT_SUCCESS, peer.command(2, "start_screen_record").getInt("result"));
        // A second start while a recording runs is expected to answer RESULT_BUSY.
        assertEquals(HubEventManager.RESULT_BUSY, peer.command(3, "start_screen_record").getInt("result"));
        JSONObject stopped = peer.command(4, "stop_screen_record");
        assertEquals(HubEventManager.RESULT_SUCCESS, stopped.getInt("result"));
        assertTrue(new File(stopped.getString("file_path")).exists());
        // Consumes the report that the stop also sends under id 10000000. Without this, the later
        // read of that id after endRecord would get this stale report instead of the new one.
        peer.reply(10000000);
        // With nothing recording, a stop is expected to answer RESULT_RECORD_NOT_START.
        assertEquals(HubEventManager.RESULT_RECORD_NOT_START, peer.command(5, "stop_screen_record").getInt("result"));

        peer.command(6, "start_screen_record");
        // Ends the recording from the capture app's side instead of by command. The hub is still
        // expected to report success with a ScreenRecord_ file.
        system.captureApp.endRecord();
        JSONObject ended = new JSONObject(peer.reply(10000000)).getJSONObject("cmd_result");
        assertEquals(HubEventManager.RESULT_SUCCESS, ended.getInt("result"));
        assertTrue(ended.getString("file_path").contains("/ScreenRecord_"));
    }

    @Test
    public void cleanCaptureFilesEmptiesTheFolder() throws Exception {
        peer.command(7, "screenshot");

        assertEquals(HubEventManager.RESULT_SUCCESS, peer.command(8, "clean_capture_files").getInt("result"));

        // An empty list means every file, including the screenshot taken above, was deleted while
        // the folder itself remains.
        assertEquals(0, new File(AndroidSystem.CAPTURE_FOLDER).list().length);
    }

    @Test
    public void theCaptureAppsResultsMapToTheHubsResults() throws Exception {
        // Each stub answers every command with one fixed code. Success, fail and error map to the
        // matching hub results, and the unknown code 7 is expected to map to 1.
        int[] answers = {ScreenCaptureManager.EVENT_SUCCESS, ScreenCaptureManager.EVENT_FAIL,
                ScreenCaptureManager.EVENT_ERROR, 7};
        int[] results = {HubEventManager.RESULT_SUCCESS, HubEventManager.RESULT_FAIL,
                HubEventManager.RESULT_ERROR, 1};
        for (int i = 0; i < answers.length; i++) {
            int answer = answers[i];
            // Replacing the binder routes the next screenshot command through this stub. answer is
            // a per-iteration local because the anonymous class can capture only effectively final
            // variables.
            ScreenCaptureManager.Companion.getInstance().setIScreenCapture(new IScreenCapture.Stub() {
                public int checkStatus(String packageName) {
                    return ScreenCaptureManager.STATUS_IDLE;
                }

                public void registerStatusCallback(IStatusCallback callback) {
                }

                public void unregisterStatusCallback(IStatusCallback callback) {
                }

                public void sendCommand(Bundle cmd, IActionCallback callback) throws RemoteException {
                    callback.onCallback(answer, new Bundle());
                }
            });
            // Ids 20 to 23 keep each round's reply separate.
            assertEquals(results[i], peer.command(20 + i, "screenshot").getInt("result"));
        }
    }

    @Test
    public void statusCallbacksTrackWhatRuns() throws Exception {
        HubScreenCaptureManager capture = HubScreenCaptureManager.Companion.getInstance();
        // Status callbacks are fed in directly: BUSY sets the running flag for that action, and
        // ERROR clears it.
        capture.onCallback(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.STATUS_BUSY);
        assertTrue(capture.isCaptureRunning());
        capture.onCallback(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.STATUS_ERROR);
        assertFalse(capture.isCaptureRunning());

        capture.onCallback(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_BUSY);
        assertTrue(capture.isRecordRunning());
        capture.onCallback(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_ERROR);
        assertFalse(capture.isRecordRunning());
        capture.onCallback(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_BUSY);
        // BUSY followed by IDLE for a record is expected to produce a success report under id
        // 10000000.
        capture.onCallback(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_IDLE);
        assertEquals(HubEventManager.RESULT_SUCCESS,
                new JSONObject(peer.reply(10000000)).getJSONObject("cmd_result").getInt("result"));
    }
}
