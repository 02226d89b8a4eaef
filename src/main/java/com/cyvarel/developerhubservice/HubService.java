/*
 * Runs the background service that controls the metrics panel, streaming mode and the
 * screen-always-on setting. onCreate registers a settings observer plus screen and battery
 * receivers. onStartCommand dispatches on the intent action. Starting a stream puts the service in
 * the foreground, and stopping it reverses that. The settings actions open and close the settings
 * activity. Several paths call stopSelf once neither streaming nor the metrics view is active. The
 * battery receiver stores readings in static fields that MetricsManager reads. onDestroy hides the
 * panel, reports a disconnect, finishes the managers, unregisters the receivers and ends its own
 * process.
 */
package com.cyvarel.developerhubservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.cyvarel.metricstool.MetricsToolManager;
import com.cyvarel.metricstool.PanelTool;

public class HubService extends Service {
    private static final String TAG = "PicoDeveloperHubService";
    /**
     * Created with the service and bound to the looper of the constructing thread; it delivers
     * mObserver callbacks.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    public static final String HUB_DATA_BASE = "HubStatus";
    public static final String ACTION_START_HUB_SERVICE_BOOT_BROADCAST = "com.cyvarel.developer.hub.boot.broadcast";
    public static final String ACTION_START_HUB_SERVICE = "com.cyvarel.developer.hub.on";
    public static final String ACTION_STOP_HUB_SERVICE = "com.cyvarel.developer.hub.off";
    public static final String ACTION_START_HUB_STREAM = "com.cyvarel.developer.hub.streaming.on";
    public static final String ACTION_STOP_HUB_STREAM = "com.cyvarel.developer.hub.streaming.off";
    public static final String ACTION_SHOW_METRICS_SETTINGS = "com.cyvarel.developer.hub.settings.on";
    public static final String ACTION_HIDE_METRICS_SETTINGS = "com.cyvarel.developer.hub.settings.off";
    /**
     * True between ACTION_START_HUB_STREAM and ACTION_STOP_HUB_STREAM; later commands read it to
     * decide whether the service may stop.
     */
    private boolean mStreamingStarted = false;

    /**
     * Static so MetricsManager can read them without a service reference; they stay 0 until the
     * first battery broadcast arrives.
     */
    public static int batteryLevel = 0;
    public static int batteryTemperature = 0;
    public static int batteryVoltage = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        HubLog.i(TAG, "onCreate!");
        mContext = this;
        // Both registrations happen once per creation; onDestroy unregisters the two receivers
        // before ending the process.
        registerSettingsHUDObserver();
        registerBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HubLog.i(TAG, "onStartCommand intent:" + (intent == null ? "null" : intent.getAction()));
        // The snapshot is taken before the switch. The stream-stop case clears it, and the
        // hide-settings and boot cases read it.
        boolean streamingStarted = mStreamingStarted;
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_STOP_HUB_SERVICE: {
                    HubLog.w(TAG, "Stop HubService by ACTION_STOP_HUB_SERVICE!");
                    stopSelf();
                    break;
                }
                case ACTION_START_HUB_STREAM: {
                    HubLog.i(TAG, "Start HubService Streaming");
                    mStreamingStarted = true;
                    // Goes foreground first, so the service holds a foreground notification for
                    // the whole stream.
                    NotificationUtil.startForeground(this);
                    PanelTool.getInstance(mContext).showMetricsPanel(true);
                    PanelTool.getInstance(mContext).showMetricsPanel(false);
                    HubEventManager.getInstance(mContext).submitHubEvent(HubEventManager.EVENT_CONNECT_TO_STREAM_SERVICE);
                    HubEventManager.getInstance(mContext).setSystemScreenAlwaysOn(true);
                    break;
                }
                case ACTION_STOP_HUB_STREAM: {
                    HubLog.i(TAG, "Stop HubService Streaming");
                    // Clears both the field and the local snapshot, so any check made later in
                    // this call sees streaming as off.
                    streamingStarted = mStreamingStarted = false;
                    HubEventManager.getInstance(mContext).setSystemScreenAlwaysOn(false);
                    NotificationUtil.stopForeground(this);
                    // After streaming ends, the service stays alive only while the metrics view is
                    // shown.
                    if (!MetricsToolManager.getInstance(mContext).isMetricsViewShow()) {
                        HubLog.w(TAG, "Stop HubService by ACTION_STOP_HUB_STREAM");
                        stopSelf();
                    }
                    break;
                }
                case ACTION_SHOW_METRICS_SETTINGS: {
                    HubLog.i(TAG, "Start MetricsSettingActivity");
                    PanelTool.getInstance(mContext).showMetricsPanel(true);
                    MetricsToolManager.getInstance(this).startSettingsActivity();
                    break;
                }
                case ACTION_HIDE_METRICS_SETTINGS: {
                    HubLog.i(TAG, "Stop MetricsSettingActivity");
                    MetricsToolManager.getInstance(this).stopSettingsActivity();
                    // Stops only when both conditions are false. With streaming active, hiding
                    // settings keeps the service running.
                    if (!streamingStarted && !MetricsToolManager.getInstance(mContext).isMetricsViewShow()) {
                        HubLog.w(TAG, "Stop HubService by ACTION_HIDE_METRICS_SETTINGS");
                        stopSelf();
                    }
                    break;
                }
                case ACTION_START_HUB_SERVICE_BOOT_BROADCAST: {
                    boolean metricsShow = MetricsToolManager.getInstance(mContext).isMetricsViewShow();
                    HubLog.i(TAG, "Start HubService by boot_broadcast, metrics_show:" + metricsShow + " streamingStarted:" + streamingStarted);
                    // On a boot start, a screen-always-on setting that is still enabled is
                    // switched off unless this process has already started streaming.
                    if (!streamingStarted && HubEventManager.getInstance(mContext).isScreenAlwaysOnEnabled()) {
                        HubEventManager.getInstance(mContext).setSystemScreenAlwaysOn(false);
                    }
                    if (metricsShow) {
                        PanelTool.getInstance(mContext).showMetricsPanel(true);
                    }
                    // A boot start keeps the service only for a visible metrics view or an active
                    // stream.
                    if (!streamingStarted && !metricsShow) {
                        stopSelf();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the check
        // passes through with no action, as it does an intent without an action.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        HubLog.i(TAG, "onDestroy!");

        if (PanelTool.getInstance(null) != null) {
            PanelTool.getInstance(null).showMetricsPanel(false);
        }

        if (HubEventManager.getInstance(mContext) != null) {
            HubEventManager.getInstance(mContext).submitHubEvent(HubEventManager.EVENT_DISCONNECT_TO_STREAM_SERVICE);
            HubEventManager.getInstance(mContext).finish();
        }

        if (MetricsToolManager.getInstance(null) != null) {
            MetricsToolManager.getInstance(null).finish();
        }

        // Releases the receivers registered in onCreate before the process is ended below.
        unregisterBroadcastReceiver();
        super.onDestroy();
        // Ends the whole process after cleanup, so static state such as the battery fields,
        // mStreamingStarted and HubLog's level starts fresh in any later process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        HubLog.i(TAG, "onBind intent:" + intent);
        // A bind carrying ACTION_SHOW_METRICS_SETTINGS opens the settings just as the matching
        // start command does. Every bind returns the same mBinder.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_SHOW_METRICS_SETTINGS: {
                    HubLog.d(TAG, "Start MetricsSettingActivity");
                    PanelTool.getInstance(mContext).showMetricsPanel(true);
                    MetricsToolManager.getInstance(this).startSettingsActivity();
                    break;
                }
                default:
                    break;
            }
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        HubLog.i(TAG, "onUnbind intent:" + intent);
        return super.onUnbind(intent);
    }


    /**
     * Reacts to changes of the global metrics switch. A missing setting reads as 1. A value of 0
     * hides the panel and closes settings; any other value shows the panel and opens settings.
     */
    ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            int val = Settings.Global.getInt(mContext.getContentResolver(),
                    MetricsToolManager.SETTINGS_SWITCH_KEY, 1);
            HubLog.i(TAG, "key_metrics_hub:onChange-value:" + val + "  selfChange:" + selfChange);
            if (val == 0) {
                PanelTool.getInstance(mContext).showMetricsPanel(false);
                MetricsToolManager.getInstance(getApplicationContext()).stopSettingsActivity();
            } else {
                PanelTool.getInstance(mContext).showMetricsPanel(true);
                MetricsToolManager.getInstance(getApplicationContext()).startSettingsActivity();
            }
        }
    };

    private void registerSettingsHUDObserver() {
        Uri uri = Settings.Global.getUriFor(MetricsToolManager.SETTINGS_SWITCH_KEY);
        ContentResolver contentResolver = getContentResolver();
        // With notifyForDescendants set to false, only changes to this exact setting URI are
        // observed.
        contentResolver.registerContentObserver(uri, false, mObserver);
    }

    private void registerBroadcastReceiver() {
        mScreenStatusReceiver = new ScreenStatusReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStatusReceiver, filter);

        mBatteryReceiver = new BatteryReceiver();
        final IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, batteryFilter);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(mScreenStatusReceiver);
        unregisterReceiver(mBatteryReceiver);
    }

    class ScreenStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once per broadcast. Screen events are reported in every case, but the panel is
            // toggled only when the metrics view is shown.
            boolean metrics_show = MetricsToolManager.getInstance(mContext).isMetricsViewShow();
            HubLog.i(TAG, "ScreenStatusReceiver receive:" + intent.getAction() + " MetricsPanel show:" + metrics_show);
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                HubEventManager.getInstance(mContext).submitHubEvent(HubEventManager.EVENT_CMD_REPORT_SCREEN_ON);
                if (metrics_show) {
                    PanelTool.getInstance(mContext).showMetricsPanel(true);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                HubEventManager.getInstance(mContext).submitHubEvent(HubEventManager.EVENT_CMD_REPORT_SCREEN_OFF);
                if (metrics_show) {
                    PanelTool.getInstance(mContext).showMetricsPanel(false);
                }
            }
        }
    }

    private ScreenStatusReceiver mScreenStatusReceiver;

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int power_level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
                int power_max = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
                // Temperature and voltage are stored as delivered in the extras, without
                // conversion.
                batteryTemperature = intent.getExtras().getInt(BatteryManager.EXTRA_TEMPERATURE);
                batteryVoltage = intent.getExtras().getInt(BatteryManager.EXTRA_VOLTAGE);
                // Scales to a percentage with integer division. For example, level 45 of scale 50
                // gives 90, and level 1 of scale 3 gives 33.
                batteryLevel = power_level * 100 / power_max;
            }
        }
    }

    private BatteryReceiver mBatteryReceiver;

    /**
     * Returned by onBind. A remote startMetricsSettings call only opens or closes the settings
     * activity; unlike the command path, it does not touch the panel.
     */
    IHubMetrics.Stub mBinder = new IHubMetrics.Stub() {
        @Override
        public void startMetricsSettings(boolean show) {
            HubLog.d(TAG, "startMetricsSettings:" + show);
            if (show) {
                MetricsToolManager.getInstance(HubService.this).startSettingsActivity();
            } else {
                MetricsToolManager.getInstance(HubService.this).stopSettingsActivity();
            }
        }
    };
}
