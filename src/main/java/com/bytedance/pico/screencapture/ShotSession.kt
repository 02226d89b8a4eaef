/*
 * Sends screenshot commands to the screen-capture service through the manager's iScreenCapture
 * binder and reports each outcome to one optional listener. prepare sends the prepare command,
 * optionally with a competition package and id. shot sends the start command with path, sound,
 * toast and source options. A reply with EVENT_SUCCESS becomes onPrepared or onComplete, and any
 * other reply, or a missing binder, becomes onError.
 */
package com.bytedance.pico.screencapture

import android.os.Bundle
import android.os.RemoteException
import android.util.Log

class ShotSession(private val manager: ScreenCaptureManager) :
        BasePolicy(ScreenCaptureManager.ACTION_RECORD) {
    private val TAG = "ScreenCapture:ShotSession"

    /**
     * Read when a reply arrives, not when the command is sent, so whichever listener is set at
     * that moment is notified. If it is null, the outcome is dropped.
     */
    var listener: OnShotListener? = null

    interface OnShotListener {
        fun onPrepared()
        fun onComplete()
        fun onError()
    }

    @Throws(RemoteException::class)
    fun prepare(competition: Pair<String, Long>? = null) {
        val bundle = Bundle()
        bundle.putString(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.COMMAND_SHOT_PREPARE)
        // Without a competition pair, both competition keys are left out of the bundle instead of
        // being written empty.
        competition?.let {
            bundle.putString(ScreenCaptureManager.PARAMS_SHOT_COMPETITION_PACKAGE, it.first)
            bundle.putLong(ScreenCaptureManager.PARAMS_SHOT_COMPETITION_ID, it.second)
        }
        manager.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                // Only EVENT_SUCCESS counts as success. Every other code goes to onError, and data
                // is never read.
                if (event == ScreenCaptureManager.EVENT_SUCCESS) {
                    listener?.onPrepared()
                } else {
                    listener?.onError()
                }
            }
        })
                ?: run {
                    // Reached when iScreenCapture is null, so nothing is sent and the error is
                    // reported before prepare returns.
                    listener?.onError()
                }
    }

    @Throws(RemoteException::class)
    fun shot(
            filePath: String? = null,
            hideToast: Boolean = false,
            muteSound: Boolean = false,
            from: String
    ) {
        Log.i(TAG, "shot: ")
        val bundle = Bundle()
        bundle.putString(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.COMMAND_START)
        // A null filePath writes no path key, while the mute, toast and from keys are always
        // written.
        filePath?.let { bundle.putString(ScreenCaptureManager.PARAMS_FILEPATH, it) }
        bundle.putBoolean(ScreenCaptureManager.PARAMS_SHOT_MUTE_SOUND, muteSound)
        bundle.putBoolean(ScreenCaptureManager.PARAMS_HIDE_TOAST, hideToast)
        bundle.putString(ScreenCaptureManager.PARAMS_FROM, from)

        manager.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                if (event == ScreenCaptureManager.EVENT_SUCCESS) {
                    listener?.onComplete()
                } else {
                    listener?.onError()
                }
            }
        })
                ?: run {
                    listener?.onError()
                }
    }
}
