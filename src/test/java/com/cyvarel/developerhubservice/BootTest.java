/*
 * Boots the app with the metrics hub off or on and checks whether the service and process survive.
 * It also checks that a screen-always-on state left from before is undone at boot.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends AppTest {
    @Test
    public void bootWithMetricsOffStopsTheServiceAndEndsTheProcess() throws Exception {
        boot(0, true);

        assertNull(system.hubService);
        assertFalse(system.isRunning());
    }

    @Test
    public void bootTurnsOffALeftoverScreenAlwaysOn() throws Exception {
        // A stored always-on flag plus a screen-off delay of 65535 stands for leftover always-on.
        // Boot is expected to set the delay back to 10, even with metrics off.
        prefs().edit().putBoolean("screen_always_on_enabled", true).commit();
        setprop("persist.psensor.screenoff.delay", "65535");

        boot(0, true);

        assertEquals("10", getprop("persist.psensor.screenoff.delay"));
    }

    @Test
    public void bootWithMetricsOnShowsThePanelAndKeepsRunning() throws Exception {
        boot(1, true);
        run("am startservice");
        // Passes 1.2 s so the panel surface exists before it is checked.
        pass(1200);

        assertTrue(system.isRunning());
        assertNotNull(system.hubService);
        assertNotNull(field(com.cyvarel.metricstool.PanelTool.class, "mSurface"));
        assertFalse(field(com.cyvarel.metricstool.PanelTool.getInstance(null), "mFloatViewExit"));
    }
}
