/*
 * Filters and tags Android log output by a numeric level, where D=1, I=2, W=3 and E=4. A message
 * is written only when the current level is at or below the level of the call. The shared static
 * mLevel is reloaded from the native getLogLevel by d, i, w and the two-argument e. The exception
 * form of e checks whatever value was last stored. getHubLogLevel reads a system property through
 * a getprop child process, and initLogLevel stores its result. dd and de skip filtering and use a
 * debug tag prefix.
 */
package com.cyvarel.developerhubservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HubLog {
    /**
     * Levels rise with severity, so level 3 (W) lets w and e through and drops d and i.
     */
    public static final int HUB_LOG_LEVEL_D = 1;
    public static final int HUB_LOG_LEVEL_I = 2;
    public static final int HUB_LOG_LEVEL_W = 3;
    public static final int HUB_LOG_LEVEL_E = 4;
    private static final int HUB_LOG_DEFAULT_LEVEL = HUB_LOG_LEVEL_I;

    /**
     * Static and shared by all callers; it is overwritten by initLogLevel and by each of d, i, w
     * and the two-argument e.
     */
    private static int mLevel = HUB_LOG_DEFAULT_LEVEL;

    /**
     * Prepended to every filtered tag, so a tag "Foo" is logged as "PDHS_Foo".
     */
    public static final String TAG_PREFIX = "PDHS_";
    private static final String TAG_PREFIX_DEBUG = "PDHS_DEBUG_";

    public static final String LOG_LEVEL_PROPERTY = "debug.hub.log.level";

    private static native int getLogLevel();

    public static void initLogLevel() {
        mLevel = getHubLogLevel();
    }

    public static void d(final String tag, final String msg) {
        // The level is reloaded on each call, so the value stored by initLogLevel lasts only until
        // the next filtered call.
        mLevel = getLogLevel();
        if (mLevel <= HUB_LOG_LEVEL_D) {
            Log.d(TAG_PREFIX + tag, msg);
        }
    }

    public static void i(final String tag, final String msg) {
        mLevel = getLogLevel();
        if (mLevel <= HUB_LOG_LEVEL_I) {
            Log.i(TAG_PREFIX + tag, msg);
        }
    }


    public static void w(final String tag, final String msg) {
        mLevel = getLogLevel();
        if (mLevel <= HUB_LOG_LEVEL_W) {
            Log.w(TAG_PREFIX + tag, msg);
        }
    }

    public static void e(final String tag, final String msg) {
        mLevel = getLogLevel();
        if (mLevel <= HUB_LOG_LEVEL_E) {
            Log.e(TAG_PREFIX + tag, msg);
        }
    }

    /**
     * Unlike the two-argument form, this does not reload mLevel; it uses the value last stored by
     * another call or by initLogLevel.
     */
    public static void e(final String tag, final String msg, Exception e) {
        if (mLevel <= HUB_LOG_LEVEL_E) {
            Log.e(TAG_PREFIX + tag, msg, e);
        }
    }

    /**
     * Always logs, whatever mLevel holds, under the debug prefix; de does the same at error
     * priority.
     */
    public static void dd(final String tag, final String msg) {
        Log.d(TAG_PREFIX_DEBUG + tag, msg);
    }

    public static void de(final String tag, final String msg) {
        Log.e(TAG_PREFIX_DEBUG + tag, msg);
    }

    /**
     * Reads the first output line of getprop and accepts it only if it parses to 1 through 4;
     * otherwise the default 2 is returned. For example, "3" gives 3, while "7" gives 2.
     */
    public static int getHubLogLevel() {
        int level = HUB_LOG_DEFAULT_LEVEL;
        java.lang.Process process = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;
        int value;
        try {
            process = Runtime.getRuntime().exec("getprop " + LOG_LEVEL_PROPERTY);

            is = process.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            line = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            // An empty line makes parseInt throw below, so a failed exec or read falls back to the
            // default. A null from readLine at end of output ends the same way.
            line = "";
        } finally {
            if (is != null) {
                try {
                    br.close();
                    isr.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                // Ends the getprop child process once its single line has been read.
                process.destroy();
            }
        }

        try {
            value = Integer.parseInt(line);
            // Out-of-range numbers are ignored rather than clamped, so "0" or "5" keeps the
            // default 2.
            if (value == HUB_LOG_LEVEL_D
                    || value == HUB_LOG_LEVEL_I
                    || value == HUB_LOG_LEVEL_W
                    || value == HUB_LOG_LEVEL_E) {
                level = value;
            }
        } catch (NumberFormatException e) {
            return level;
        }

        return level;
    }
}
