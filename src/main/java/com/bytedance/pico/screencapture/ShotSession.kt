package com.bytedance.pico.screencapture

import android.os.Bundle
import android.os.RemoteException
import android.util.Log

class ShotSession(private val manager: ScreenCaptureManager) :
        BasePolicy("pvr.intent.action.SCREEN_RECORD") {
    private val TAG = "ScreenCapture:ShotSession"

    var listener: OnShotListener? = null

    interface OnShotListener {
        fun onPrepared()
        fun onComplete()
        fun onError()
    }

    @Throws(RemoteException::class)
    fun prepare(competition: Pair<String, Long>? = null) {
        val bundle = Bundle()
        bundle.putString("pvr.intent.action.SCREEN_SHOT", "COMMAND_SHOT_PREPARE")
        // With no competition pair, neither competition key is put in the bundle.
        competition?.let {
            bundle.putString("shot_competition_package", it.first)
            bundle.putLong("shot_competition_id", it.second)
        }
        // onError also runs when this ?. chain yields null, as it does when the service is not
        // connected, so the listener hears back either way.
        manager.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                // Only event 0 counts as success. Every other code goes to onError, and data is
                // never read.
                if (event == 0) {
                    listener?.onPrepared()
                } else {
                    listener?.onError()
                }
            }
        })
                ?: run {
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
        bundle.putString("pvr.intent.action.SCREEN_SHOT", "COMMAND_START")
        // A null path leaves file_path out of the bundle. The mute and toast flags are always
        // sent.
        filePath?.let { bundle.putString("file_path", it) }
        bundle.putBoolean("shot_mute", muteSound)
        bundle.putBoolean("hide_toast", hideToast)
        bundle.putString("from", from)

        manager.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                if (event == 0) {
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
