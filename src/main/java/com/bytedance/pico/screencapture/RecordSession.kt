/*
 * Builds record start and stop command bundles and sends them through the manager's bound
 * IScreenCapture binder, turning each command's EVENT_ERROR or EVENT_SUCCESS reply into a
 * RecordListener call. The manager must already be connected: when its iScreenCapture reads null
 * (never bound, or the binder died), commands are dropped and no listener method fires. The nested
 * LanServer takes a separate path, putting the same record commands as extras on service-start
 * intents aimed at the service package, with no binding and no reply.
 */
package com.bytedance.pico.screencapture

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class RecordSession(private val manager: ScreenCaptureManager) :
    BasePolicy(ScreenCaptureManager.ACTION_RECORD) {

    private val tag = "ScreenCapture:" + RecordSession::class.java.simpleName

    /**
     * Read when the reply arrives, not when the command is sent, so a listener set or cleared in
     * between is the one that gets the reply; null means replies are ignored.
     */
    var listener: RecordListener? = null

    /**
     * Only options that differ from their defaults are put in the bundle, so the service applies
     * its own handling for any absent key; for example, startRecord(delay = 3000) sends just the
     * start command plus record_delay = 3000.
     */
    fun startRecord(
        delay: Long = 0, forceMicMic: Boolean = false,
        forceCloseMic: Boolean = false,
        filePath: String? = null,
        duration: Long = 0, hideToast: Boolean = false,
        resolution: IntArray? = null,
        videoBitrate: Int? = null,
        from:String? = null,
    ) {
        Log.i(tag, "startRecord: ")
        val bundle = Bundle().apply {
            putString(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_START)
            if (delay > 0) putLong(ScreenCaptureManager.PARAMS_RECORD_DELAY, delay)
            if (filePath != null) putString(ScreenCaptureManager.PARAMS_FILEPATH, filePath)
            if (duration > 0) putLong(ScreenCaptureManager.PARAMS_RECORD_DURATION, duration)
            // forceMicMic wins when both flags are true; when both are false the mix-mic key is
            // left out entirely rather than sent as false.
            if (forceMicMic) putBoolean(ScreenCaptureManager.PARAMS_RECORD_MIX_MIC, true)
            else if (forceCloseMic) putBoolean(ScreenCaptureManager.PARAMS_RECORD_MIX_MIC, false)
            if (hideToast) putBoolean(ScreenCaptureManager.PARAMS_HIDE_TOAST, true)
            if(resolution != null) putIntArray(ScreenCaptureManager.PARAMS_RECORD_RESOLUTION, resolution)
            if(videoBitrate != null) putInt(ScreenCaptureManager.PARAMS_RECORD_VIDEO_BITRATE, videoBitrate)
            if(from != null) putString(ScreenCaptureManager.PARAMS_FROM, from)
        }
        // Read once into a local because the getter drops a dead binder, so the null check and the
        // call use the same object.
        val iScreenCapture = manager.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle, object : IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    // Only EVENT_ERROR and EVENT_SUCCESS reach the listener; any other event, such
                    // as EVENT_FAIL (-1), is ignored, and the reply's data bundle is never read.
                    when (event) {
                        ScreenCaptureManager.EVENT_ERROR -> {
                            listener?.onError()
                        }
                        ScreenCaptureManager.EVENT_SUCCESS -> {
                            listener?.onStarted()
                        }
                    }
                }
            })
        }
    }

    /**
     * Same path as startRecord, but a successful reply maps to onStopped instead of onStarted.
     */
    fun stopRecord(from:String?=null) {
        Log.i(tag, "stopRecord: ")
        val bundle = Bundle().apply {
            putString(
                ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_RECORD_STOP
            )
            if(from != null) putString(ScreenCaptureManager.PARAMS_FROM, from)
        }
        val iScreenCapture = manager.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle, object : IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    when (event) {
                        ScreenCaptureManager.EVENT_ERROR -> {
                            listener?.onError()
                        }
                        ScreenCaptureManager.EVENT_SUCCESS -> {
                            listener?.onStopped()
                        }
                    }
                }
            })
        }
    }

    interface RecordListener {
        fun onStarted()
        fun onStopped()
        fun onError()
    }

    /**
     * Sends commands as startService intents instead of through the manager's binder, so it needs
     * no prior connect and gets no success or error reply.
     */
    class LanServer(val context: Context) {
        /**
         * The first read runs checkScreenCapture, which itself starts the service; the result is
         * then cached for the lifetime of this LanServer.
         */
        val useScreenCaptureService: Boolean by lazy { checkScreenCapture(context) }

        fun test() {
            if (useScreenCaptureService) {
                startRecord(context, "")
            }
        }
        fun startRecord(context: Context, path: String) {
            val intent = Intent(ScreenCaptureManager.ACTION_RECORD)
            intent.setPackage(ScreenCaptureManager.SERVICE_PACKAGE)
            intent.putExtra(
                ScreenCaptureManager.ACTION_RECORD,
                ScreenCaptureManager.COMMAND_START
            )
            intent.putExtra(
                ScreenCaptureManager.PARAMS_FROM,
                "com.prilevik.assistanthmd"
            )
            // The L suffix makes this a Long extra, the same type startRecord's bundle uses for
            // the duration key; the value is 10 * 60 * 1000 = 600000.
            intent.putExtra(ScreenCaptureManager.PARAMS_RECORD_DURATION, 10 * 60 * 1000L)
            intent.putExtra(ScreenCaptureManager.PARAMS_FILEPATH, path)
            intent.putExtra(
                ScreenCaptureManager.PARAMS_RECORD_RESOLUTION,
                intArrayOf(1080, 608)
            )
            context.startService(intent)
        }

        fun stopRecord(context: Context) {
            val intent = Intent(ScreenCaptureManager.ACTION_RECORD)
            intent.setPackage(ScreenCaptureManager.SERVICE_PACKAGE)
            intent.putExtra(
                ScreenCaptureManager.ACTION_RECORD,
                ScreenCaptureManager.COMMAND_RECORD_STOP
            )
            intent.putExtra(
                ScreenCaptureManager.PARAMS_FROM,
                "com.prilevik.assistanthmd"
            )
            context.startService(intent)
        }

        fun checkScreenCapture(context: Context): Boolean {
            val intent = Intent()
            intent.setClassName(
                ScreenCaptureManager.SERVICE_PACKAGE,
                ScreenCaptureManager.SERVICE_CLASS_NAME
            )
            // startService returns null when no matching service is found, so this is true only if
            // the service exists, and as a side effect it starts the service.
            return context.startService(intent) != null
        }

    }
}
