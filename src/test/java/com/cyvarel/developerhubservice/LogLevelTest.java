/*
 * Checks that HubLog reads its level property on every call. Values 1 to 4 are used as given,
 * while 7, a non-number or a missing property all give level 2.
 */
package com.cyvarel.developerhubservice;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogLevelTest extends AppTest {
    @Test
    public void theLevelPropertyIsReadOnEachCallAndOnlyOneToFourCount() throws Exception {
        String[] values = {"1", "3", "4", "7", "x", null};
        int[] levels = {1, 3, 4, 2, 2, 2};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                new File(System.getenv("HUB_PROPERTY_STORE"), HubLog.LOG_LEVEL_PROPERTY).delete();
            } else {
                setprop(HubLog.LOG_LEVEL_PROPERTY, values[i]);
            }
            ShadowLog.clear();

            HubLog.d("Level", "d");
            HubLog.i("Level", "i");
            HubLog.w("Level", "w");
            HubLog.e("Level", "e");

            // Four calls log d, i, w and e, and level n lets 5 - n of them through. For example,
            // level 3 keeps w and e, and the fallback level 2 keeps three.
            assertEquals(values[i], 5 - levels[i], ShadowLog.getLogsForTag(HubLog.TAG_PREFIX + "Level").size());
            assertEquals(values[i], levels[i], HubLog.getHubLogLevel());
        }
    }
}
