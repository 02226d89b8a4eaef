/*
 * Checks how the hub reports casting status and URL over the link, with and without the cast app.
 * It also checks how the hub's PicoCastManager and the SDK's PicoCastManager behave when they
 * reach the simulated cast app and when the bind finds nothing. Only the linked tests create a
 * peer, so closePeer checks it for null.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidsystem.AndroidSystem;

import com.prilevik.picocast.sdk.SDKConstant;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CastingTest extends AppTest {
    private StreamingPeer peer;

    private void connect(boolean castApp) throws Exception {
        peer = bootLinked(castApp);
    }

    @After
    public void closePeer() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void castingStatusIsOneWhileCastingElseZero() throws Exception {
        connect(true);
        // With the cast app installed, casting is expected to be running right after boot, so
        // status reads 1 until stopMirror succeeds.
        assertEquals(1, peer.command(1, "get_screen_casting_status").getInt("screen_casting_status"));

        assertTrue(PicoCastManager.getInstance(null).stopMirror());

        assertEquals(0, peer.command(2, "get_screen_casting_status").getInt("screen_casting_status"));
    }

    @Test
    public void castingUrlIsTheWebUrlWhenBound() throws Exception {
        connect(true);

        JSONObject result = peer.command(3, "get_screen_casting_url");

        assertEquals(HubEventManager.RESULT_SUCCESS, result.getInt("result"));
        // Expects a plain http URL on port 8686, with any host and a trailing slash.
        assertTrue(result.getString("screen_casting_url").matches("http://[^/]+:8686/"));
    }

    @Test
    public void withoutTheCastAppStatusIsZeroAndTheUrlAsksForABind() throws Exception {
        connect(false);
        // Clears earlier logs so the search below sees only what the two commands cause.
        ShadowLog.clear();

        assertEquals(0, peer.command(4, "get_screen_casting_status").getInt("screen_casting_status"));
        // Without a bound cast service, the URL command answers RESULT_CASTING_NOT_BOUND, and the
        // manager logs a bind attempt.
        assertEquals(HubEventManager.RESULT_CASTING_NOT_BOUND, peer.command(5, "get_screen_casting_url").getInt("result"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(HubLog.TAG_PREFIX + "PicoCastManager");
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("bindPicoCastService")));
    }

    @Test
    public void theHubsManagerReachesTheCastAppOrFallsBack() throws Exception {
        system = new AndroidSystem(false);
        PicoCastManager cast = PicoCastManager.getInstance(system.app);
        // The bind call returns true even with no cast app, but after deliver() nothing is bound.
        // Every getter then falls back: an empty URL, -1 for the state and the option, and false
        // for the actions.
        assertTrue(cast.bindPicoCastService());
        system.deliver();
        assertFalse(cast.isBound());
        assertEquals("", cast.getWebURL());
        assertEquals(-1, cast.getCastState());
        assertFalse(cast.stopMirror());
        assertFalse(cast.setCodecOption(SDKConstant.OPTION_AUDIO_ENABLE, 0));
        assertEquals(-1, cast.getCodecOption(SDKConstant.OPTION_AUDIO_ENABLE));
    }

    @Test
    public void bothManagersDriveTheCastApp() throws Exception {
        system = new AndroidSystem(true);
        PicoCastManager hub = PicoCastManager.getInstance(system.app);
        com.prilevik.picocast.sdk.PicoCastManager sdk = com.prilevik.picocast.sdk.PicoCastManager.getInstance(system.app);
        // Before binding, the SDK manager already answers with an empty URL and VALUE_ERROR.
        assertEquals("", sdk.getWebURL());
        assertEquals(SDKConstant.VALUE_ERROR, sdk.getCastState());
        hub.bindPicoCastService();
        sdk.bindPicoCastService();
        system.deliver();

        // Both managers reach the same cast app. An option set through one is read back through
        // the other, and a stop through one shows in the other's state.
        assertTrue(hub.getRtmpURL().startsWith("rtmp://"));
        assertEquals(hub.getPlayURL(), sdk.getPlayURL());
        assertEquals(SDKConstant.VALUE_RESOLUTION_AUTO, sdk.getCodecOption(SDKConstant.OPTION_RESOLUTION_LEVEL));
        sdk.setCodecOption(SDKConstant.OPTION_BITRATE_LEVEL, SDKConstant.VALUE_BITRATE_LOW);
        assertEquals(SDKConstant.VALUE_BITRATE_LOW, hub.getCodecOption(SDKConstant.OPTION_BITRATE_LEVEL));
        assertEquals(SDKConstant.VALUE_STATE_STARTED, sdk.getCastState());
        sdk.stopMirror();
        assertEquals(SDKConstant.VALUE_STATE_STOPED, hub.getCastState());
        sdk.unbindPicoCastService();
        hub.unbindPicoCastService();
        // Rebinding after an unbind registers the hub manager's ServiceConnection again, which is
        // read here through its private field.
        hub.bindPicoCastService();
        assertTrue(shadowOf(system.app).getBoundServiceConnections().contains(field(hub, "mServiceConnection")));
    }
}
