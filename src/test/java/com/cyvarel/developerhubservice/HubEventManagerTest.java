/*
 * Tests HubEventManager's command handling on a linked hub. It covers matching replies to pending
 * commands, the reply fields for each event, rejection when the command pool and its queue are
 * full, and saving and restoring the screen properties around always-on. result(id) returns the
 * cmd_result of the peer's reply with that id.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HubEventManagerTest extends AppTest {
    private StreamingPeer peer;
    private HubEventManager events;

    @Before
    public void connect() throws Exception {
        peer = bootLinked(true);
        events = HubEventManager.getInstance(null);
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    private JSONObject result(int id) throws Exception {
        return new JSONObject(peer.reply(id)).getJSONObject("cmd_result");
    }

    @Test
    public void aReplyWithoutEventGoesToTheOldestPendingMatchElseToAStopRecordReport() throws Exception {
        // Reaches the handler's private pending list through reflection, so entries can be added
        // without sending any commands.
        List<HubEventManager.HubCmdEvent> pending = field(field(events, "mCmdEventHandler"), "mPendingQueue");
        pending.add(events.new HubCmdEvent(HubEventManager.EVENT_CMD_SCREENSHOT, 50));
        pending.add(events.new HubCmdEvent(HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, 51));
        pending.add(events.new HubCmdEvent(HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, 52));

        // With a null event, each callback goes to the oldest pending command of the same kind. So
        // 51 gets 0 and 52 gets -2. The third callback finds none left and becomes a stop-record
        // report under id 10000000 carrying file_path. Screenshot 50 is untouched, so one entry
        // remains.
        events.onHandleEventCallback(null, HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, 0);
        events.onHandleEventCallback(null, HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, -2);
        events.onHandleEventCallback(null, HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, 0);

        assertEquals(0, result(51).getInt("result"));
        assertEquals(-2, result(52).getInt("result"));
        assertTrue(result(10000000).has("file_path"));
        assertEquals(1, pending.size());
    }

    @Test
    public void eachEventsReplyCarriesItsFields() throws Exception {
        // Each event id is paired with the one field its reply adds beside result; an empty string
        // means the reply holds result alone. Both result values are set on the event, so any
        // field drawn from them would show up.
        int[] eventIds = {4, 5, 6, 7, 10, 11, 12, 13, 14};
        String[] fields = {"file_path", "", "file_path", "", "", "", "screen_always_on_status",
                "screen_casting_status", "screen_casting_url"};
        for (int i = 0; i < eventIds.length; i++) {
            HubEventManager.HubCmdEvent event = events.new HubCmdEvent(eventIds[i], 60 + i);
            event.mResultInt = 1;
            event.mResultString = "x";
            events.onHandleEventCallback(event, eventIds[i], HubEventManager.RESULT_SUCCESS);

            JSONObject reply = result(60 + i);
            Set<String> keys = new HashSet<>();
            reply.keys().forEachRemaining(keys::add);
            assertEquals(fields[i].isEmpty() ? Set.of("result") : Set.of("result", fields[i]), keys);
        }
    }

    @Test
    public void commandsBeyondThePoolAndItsQueueAreRejected() throws Exception {
        // Submits 30 commands at once. At least 22 replies (all but 8) must be RESULT_REJECTED, so
        // the pool and its queue take at most 8 commands.
        for (int id = 100; id < 130; id++) {
            events.submitHubCmdEvent(HubEventManager.EVENT_CMD_SCREEN_ALWAYS_ON_DISABLE, id);
        }

        int rejected = 0;
        for (int reply = 0; reply < 30; reply++) {
            String line = peer.await(text -> text.contains("cmd_result"));
            if (new JSONObject(line).getJSONObject("cmd_result").getInt("result") == HubEventManager.RESULT_REJECTED) {
                rejected++;
            }
        }
        assertTrue(rejected >= 30 - 8);
    }

    @Test
    public void alwaysOnSavesTheOriginalsOnceAndRestoresThemOrTheDefaults() throws Exception {
        setprop("persist.psensor.screenoff.delay", "20");
        setprop("persist.psensor.sleep.delay", "-1");

        // The first enable saves 20 as the original screen-off delay. The second enable, after the
        // property changed to 99, leaves 99 alone, which shows the original is saved only once.
        // Disable then restores 20. The sleep delay, which was -1 before, comes back as 15, and
        // sleep_by_static as 1.
        events.setSystemScreenAlwaysOn(true);
        setprop("persist.psensor.screenoff.delay", "99");
        events.setSystemScreenAlwaysOn(true);
        assertEquals("99", getprop("persist.psensor.screenoff.delay"));
        events.setSystemScreenAlwaysOn(false);

        assertEquals("20", getprop("persist.psensor.screenoff.delay"));
        assertEquals("15", getprop("persist.psensor.sleep.delay"));
        assertEquals("1", getprop("persist.pvr.sleep_by_static"));
    }
}
