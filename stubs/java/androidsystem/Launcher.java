package androidsystem;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: boots the app under Robolectric (its host, playing Android), delivers BOOT_COMPLETED,
 * then runs the lines read on stdin through AndroidSystem until the app kills its process or stdin
 * ends. The app's log goes to stdout. Run by stubs/start.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = out;

        AndroidSystem system = new AndroidSystem(true);
        String settings = System.getenv("HUB_SETTINGS_FILE");
        system.settingsFile = new File(settings != null ? settings : "target/settings-global.properties");
        system.prefsFolder = new File("target/shared_prefs");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception e) {
                Log.e("Launcher", "stdin", e);
            }
            lines.add(END);
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();

        system.boot();
        while (system.isRunning()) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) {
                system.deliver();
            } else if (line.equals(END)) {
                break;
            } else if (!line.isBlank()) {
                out.println("> " + line);
                system.exec(line);
            }
        }
        out.println(system.isRunning() ? "stdin ended" : "the app killed its process");
        system.saveAppData();
    }
}
