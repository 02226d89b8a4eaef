/*
 * Process-wide singleton that binds to the screen capture service and caches the IScreenCapture
 * proxy that sessions and policies send commands through. connect binds only when no live binder
 * is cached and queues the caller's listener; onServiceConnected stores the proxy and notifies
 * every queued listener, while a caller that arrives with a live binder is notified at once. The
 * iScreenCapture getter discards a dead binder, so a null read means a new connect is needed. The
 * companion constants are the bundle keys, command values, source tags, statuses and event codes
 * shared with the service.
 */
package com.bytedance.pico.screencapture

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

class ScreenCaptureManager private constructor() : ServiceConnection {

    companion object {
        const val SERVICE_PACKAGE = "com.bytedance.pico.screencapture"
        const val SERVICE_CLASS_NAME = "$SERVICE_PACKAGE.ScreenCaptureService"

        /**
         * Used both as an intent action and as a bundle key whose value is one of the COMMAND_
         * strings.
         */
        const val ACTION_RECORD = "pvr.intent.action.SCREEN_RECORD"

        const val ACTION_SHOT = "pvr.intent.action.SCREEN_SHOT"

        const val COMMAND_START = "COMMAND_START"
        const val COMMAND_SHOT_PREPARE = "COMMAND_SHOT_PREPARE"
        const val COMMAND_RECORD_STOP = "COMMAND_RECORD_STOP"
        const val COMMAND_CANCEL = "COMMAND_CANCEL"
        const val COMMAND_AUTO = "COMMAND_AUTO"

        const val PARAMS_FILEPATH = "file_path"
        const val PARAMS_RECORD_DELAY = "record_delay"
        const val PARAMS_RECORD_DURATION = "record_duration"
        const val PARAMS_RECORD_MIX_MIC = "record_mix_mic"
        const val PARAMS_SHOT_UPLOAD_RANK = "shot_upload_rank"
        const val PARAMS_SHOT_MUTE_SOUND = "shot_mute"
        const val PARAMS_SHOT_COMPETITION_ID = "shot_competition_id"
        const val PARAMS_SHOT_COMPETITION_PACKAGE = "shot_competition_package"
        const val PARAMS_DISPLAY_NAME = "display_name"
        const val PARAMS_HIDE_TOAST = "hide_toast"
        const val PARAMS_FROM = "from"
        const val PARAMS_RESOLUTION = "resolution"

        const val PARAMS_RECORD_RESOLUTION = "record_resolution"
        const val PARAMS_RECORD_VIDEO_BITRATE = "record_bitrate"

        const val FROM_UNKNOWN = "FROM_UNKNOWN"
        const val FROM_SHORTCUT_UI = "com.prilevik.shortcut"
        const val FROM_SETTINGS_SHORTCUT_UI = "com.picovr.settings"
        const val FROM_SHORTCUT_UI_SYSTEM_KEY = "com.prilevik.shortcut_system_key"
        const val FROM_SYSTEM_KEY = "system_key"
        const val FROM_SYSTEM_CAPTURE_KEY = "capture_key"

        /**
         * ScreenCapturePolicy treats only STATUS_BUSY as running, so IDLE, ERROR or any other
         * status counts as not running.
         */
        const val STATUS_BUSY = -1
        const val STATUS_IDLE = 1
        const val STATUS_ERROR = -100

        const val EVENT_ERROR = -10
        const val EVENT_SUCCESS = 0
        const val EVENT_FAIL = -1

        fun isUIPanelClick(from: String): Boolean {
            return from == FROM_SHORTCUT_UI || from == FROM_SETTINGS_SHORTCUT_UI
        }

        fun isFromHotKey(from: String): Boolean {
            return from == FROM_SYSTEM_KEY || from == FROM_SHORTCUT_UI_SYSTEM_KEY || from == FROM_SYSTEM_CAPTURE_KEY
        }

        private const val TAG = "ScreenCaptureManager"

        val instance: ScreenCaptureManager
            get() = SingletonHelper.getInstance()
    }

    /**
     * The Kotlin object is initialised once, on first access, so every caller of instance gets the
     * same manager.
     */
    private object SingletonHelper {
        private val instance = ScreenCaptureManager()
        fun getInstance(): ScreenCaptureManager {
            return instance
        }
    }

    interface OnConnectListener {
        fun onConnect()
    }

    /**
     * In the shown code this is assigned only inside synchronized methods, but sessions read it
     * without the lock.
     */
    var iScreenCapture: IScreenCapture? = null
        get() {
            // Drop the cached interface once its binder is gone or dead
            if (field?.asBinder()?.isBinderAlive != true) {
                field = null
            }
            return field
        }

    val recordSession = RecordSession(this)
    val shotSession = ShotSession(this)

    /**
     * Listeners are not removed after being notified, so each one runs again on every later
     * onServiceConnected until disconnect clears the list.
     */
    var connectListeners = mutableListOf<OnConnectListener>()

    @Synchronized
    fun connect(context: Context, listener: OnConnectListener?) {
        // 检查 事实有效性
        if (iScreenCapture == null) {
            val intent = Intent()
            intent.setClassName(SERVICE_PACKAGE, SERVICE_CLASS_NAME)
            context.bindService(
                intent, this,
                Context.BIND_AUTO_CREATE
            )
            listener?.let { connectListeners.add(it) }
        } else {
            listener?.onConnect()
        }
        // Only the last context passed is kept, and disconnect unbinds through that one.
        appContext = context
    }

    @Synchronized
    fun disconnect() {
        // Cleared first, so a reconnect that follows will not notify listeners from the old
        // connection.
        connectListeners.clear()
        appContext?.unbindService(this)
        appContext = null
        // Unbinding brings no onServiceDisconnected, so the next connect binds again.
        iScreenCapture = null
    }

    var appContext: Context? = null
    /**
     * Does nothing when no live binder is cached, so callers should register from an
     * OnConnectListener.
     */
    fun registerStatusCallback(statusCallback: IStatusCallback) {
        iScreenCapture?.registerStatusCallback(statusCallback)
    }

    fun unregisterStatusCallback(statusCallback: IStatusCallback) {
        iScreenCapture?.unregisterStatusCallback(statusCallback)
    }

    /**
     * Binds and also starts the service in the foreground, so it keeps running after an unbind.
     * The context is stored in appContext, so disconnect unbinds this binding too.
     */
    fun startService(context: Context) {
        val intent = Intent()
        intent.setClassName(SERVICE_PACKAGE, SERVICE_CLASS_NAME)
        context.bindService(
            intent, this,
            Context.BIND_AUTO_CREATE
        )
        // startForegroundService requires API level 26 or higher.
        context.startForegroundService(intent)
        appContext = context
    }

    @Synchronized
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.i(TAG, "onServiceConnected: ")
        // For a null binder, asInterface returns null, and the listeners below are still notified.
        iScreenCapture = IScreenCapture.Stub.asInterface(service)
        connectListeners.forEach {
            it.onConnect()
        }
    }

    @Synchronized
    override fun onServiceDisconnected(name: ComponentName?) {
        Log.i(TAG, "onServiceDisconnected: ")
        // The binding itself remains, so if the service comes back the system calls
        // onServiceConnected again, and the stored listeners run again.
        iScreenCapture = null
    }

    /**
     * Only logs; the cached interface is dropped later, when the getter finds its binder dead.
     */
    override fun onBindingDied(name: ComponentName?) {
        Log.i(TAG, "onBindingDied")
    }
}
