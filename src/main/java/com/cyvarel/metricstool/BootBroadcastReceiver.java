/*
 * Starts HubService when the device finishes booting and tags the start intent with HubService's
 * boot action. Broadcasts with any other action are ignored.
 */
package com.cyvarel.metricstool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.HubService;

public class BootBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "HubService-BootReceiver";
    public static final String BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BOOT_COMPLETE.equals(action)) {
            HubLog.i(TAG, "Receive BOOT_COMPLETE broadcast");
            Intent hubServiceIntent = new Intent(context, HubService.class);
            hubServiceIntent.setAction(HubService.ACTION_START_HUB_SERVICE_BOOT_BROADCAST);
            context.startService(hubServiceIntent);
        }
    }
}
