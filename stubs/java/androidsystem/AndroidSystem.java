package androidsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.bytedance.pico.screencapture.ScreenCaptureManager;
import com.bytedance.pico.screencapture.ScreenCaptureService;
import com.cyvarel.developerhubservice.HubService;
import com.prilevik.picocast.PicoCastService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for Android's system side, over Robolectric: it registers the other apps' services that
 * the hub binds (the screen-capture and cast stand-ins), delivers BOOT_COMPLETED, runs lines like
 * `adb shell` commands, and delivers what the app starts, as Android would: the one running
 * HubService (created once, then onStartCommand each time), the activities it starts, destroying
 * the finished ones and a service that stopped itself. The launcher and the tests run through it.
 */
public class AndroidSystem {
    /** The folder the hub writes captures to; on a headset it is on the device's storage. */
    public static final String CAPTURE_FOLDER = "/sdcard/PDCHub";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ScreenCaptureService captureApp;
    public final PicoCastService castApp;
    public ServiceController<HubService> hubService;
    private boolean hubBound;
    private int startId;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Registers the screen-capture app, and the cast app when castAppInstalled. */
    public AndroidSystem(boolean castAppInstalled) {
        new File(CAPTURE_FOLDER).mkdirs();
        captureApp = Robolectric.buildService(ScreenCaptureService.class).create().get();
        Intent capture = new Intent().setClassName(ScreenCaptureManager.SERVICE_PACKAGE,
                ScreenCaptureManager.SERVICE_CLASS_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(capture, capture.getComponent(),
                captureApp.onBind(capture));
        if (castAppInstalled) {
            Intent intent = PicoCastService.bindIntent();
            castApp = Robolectric.buildService(PicoCastService.class, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(PicoCastService.PACKAGE, PicoCastService.class.getName()),
                    castApp.onBind(intent));
        } else {
            castApp = null;
        }
    }

    /**
     * Where the settings stand-in (stubs/bin/settings) keeps Settings.Global across runs, as a device
     * does; or null, for a run that keeps nothing.
     */
    public File settingsFile;

    /**
     * Where the start keeps the app's shared_prefs across runs, as a device keeps the app's data;
     * or null, for a run that keeps nothing.
     */
    public File prefsFolder;

    /** Loads the kept shared_prefs and Settings.Global values, then delivers BOOT_COMPLETED. */
    public void boot() throws IOException {
        if (prefsFolder != null) {
            copyFiles(prefsFolder, new File(app.getDataDir(), "shared_prefs"));
        }
        if (settingsFile != null) {
            Properties settings = new Properties();
            if (settingsFile.exists()) {
                try (Reader in = new FileReader(settingsFile)) {
                    settings.load(in);
                }
            }
            for (String key : settings.stringPropertyNames()) {
                Settings.Global.putInt(app.getContentResolver(), key, Integer.parseInt(settings.getProperty(key)));
            }
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver();
    }

    /** At the run's end: writes out the app's pending preferences, as Android does, and keeps them. */
    public void saveAppData() throws IOException {
        if (prefsFolder != null) {
            QueuedWork.waitToFinish();
            copyFiles(new File(app.getDataDir(), "shared_prefs"), prefsFolder);
        }
    }

    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files != null) {
            to.mkdirs();
            for (File file : files) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** False once the app has killed its process. */
    public boolean isRunning() {
        return !ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    /**
     * Runs one line: am startservice [-a ACTION], am broadcast -a ACTION [--ei KEY N]...,
     * am bind [-a ACTION], settings put global KEY N, setprop NAME VALUE, sleep SECONDS. Without -a,
     * the intent has no action.
     */
    public void exec(String line) throws IOException, InterruptedException {
        String[] words = line.trim().split("\\s+");
        String command = String.join(" ", words).replaceAll(" -a .*", "");
        Intent intent = words.length > 3 ? new Intent(words[3]) : new Intent();
        switch (command) {
            case "am startservice":
                intent.setClassName(app, HubService.class.getName());
                app.startService(intent);
                break;
            case "am broadcast":
                for (int i = 4; i + 2 < words.length; i += 3) {
                    intent.putExtra(words[i + 1], Integer.parseInt(words[i + 2]));
                }
                app.sendBroadcast(intent);
                break;
            case "am bind":
                bindHubService(intent);
                break;
            default:
                if (line.startsWith("settings put global ") && words.length == 5) {
                    Settings.Global.putInt(app.getContentResolver(), words[3], Integer.parseInt(words[4]));
                    if (settingsFile != null) {
                        Runtime.getRuntime().exec(words).waitFor();
                    }
                } else if (words[0].equals("setprop") && words.length == 3) {
                    Runtime.getRuntime().exec(words).waitFor();
                } else if (words[0].equals("sleep") && words.length == 2) {
                    pass(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                    return;
                } else {
                    System.out.println("unknown command: " + line);
                }
        }
        deliver();
    }

    /** Binds HubService with the intent and keeps the connection; returns its binder. */
    public IBinder bindHubService(Intent intent) {
        intent.setClassName(app, HubService.class.getName());
        if (hubService == null) {
            hubService = Robolectric.buildService(HubService.class, intent).create();
        }
        hubBound = true;
        IBinder binder = hubService.get().onBind(intent);
        deliver();
        return binder;
    }

    /** Lets time pass: the main looper runs and the clock moves, in steps of 100 ms. */
    public void pass(Duration duration) throws InterruptedException {
        for (long step = 0; step < duration.toMillis() && isRunning(); step += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliver();
        }
    }

    /** Runs the main looper's due work and delivers what the app started or ended. */
    public void deliver() {
        boolean more = true;
        while (more && isRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                more = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> activity = it.next();
                if (activity.get().isFinishing()) {
                    activity.pause().stop().destroy();
                    it.remove();
                    more = true;
                }
            }
            if (hubService != null && !hubBound && shadowOf(hubService.get()).isStoppedBySelf()) {
                ServiceController<HubService> stopped = hubService;
                hubService = null;
                stopped.destroy();
                more = true;
            }
        }
    }

    /** The activities that are created and not destroyed, oldest first. */
    public List<Activity> activities() {
        List<Activity> shown = new ArrayList<>();
        activities.forEach(controller -> shown.add(controller.get()));
        return shown;
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        String target = component != null ? component.getPackageName() : intent.getPackage();
        if (ScreenCaptureManager.SERVICE_PACKAGE.equals(target)) {
            captureApp.onStartCommand(intent, 0, ++startId);
        } else if (component != null && component.getClassName().equals(HubService.class.getName())) {
            if (hubService == null) {
                hubService = Robolectric.buildService(HubService.class, intent).create();
            }
            hubService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A new-task start of an activity that is already running only brings its task to the front. */
    private void startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && activities().stream()
                    .anyMatch(running -> running.getClass() == type && !running.isFinishing())) {
                return;
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("no such activity: " + intent);
        }
    }
}
