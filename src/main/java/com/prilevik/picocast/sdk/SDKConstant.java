/*
 * Holds the keys and integer codes shared by the manager's option and state methods. VALUE_ERROR
 * is -1, outside every real code from 0 to 6, so callers can tell a failure apart.
 */
package com.prilevik.picocast.sdk;

public class SDKConstant {

    public static final String OPTION_AUDIO_ENABLE = "OPTION_AUDIO_ENABLE";
    public static final String OPTION_RESOLUTION_LEVEL = "OPTION_RESOLUTION_LEVEL";
    public static final String OPTION_BITRATE_LEVEL = "OPTION_BITRATE_LEVEL";

    public static final int VALUE_ERROR = -1;

    public static final int VALUE_STATE_STOPED = 0;
    public static final int VALUE_STATE_STARTED = 1;

    /**
     * Codes overlap across groups: 4 and 5 are both resolution and bitrate levels, and 1 is both
     * HIGH resolution and audio on. A value is only meaningful together with its option key.
     */
    public static final int VALUE_RESOLUTION_HIGH = 1;
    public static final int VALUE_RESOLUTION_MIDDLE = 2;
    public static final int VALUE_RESOLUTION_AUTO = 3;
    public static final int VALUE_RESOLUTION_HIGH_2K = 4;
    public static final int VALUE_RESOLUTION_HIGH_4K = 5;

    public static final int VALUE_BITRATE_HIGH = 4;
    public static final int VALUE_BITRATE_MIDDLE = 5;
    public static final int VALUE_BITRATE_LOW = 6;

    public static final int VALUE_AUDIO_ON = 1;
    public static final int VALUE_AUDIO_OFF = 0;
}
