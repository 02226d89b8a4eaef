/*
 * Process-wide singleton that tracks whether recording or a screenshot is running by registering
 * itself as the service's status callback. It also sends start and stop record and
 * screenshot-prepare commands tagged as coming from the shortcut UI. connect and disconnect are
 * reference-counted: the manager is asked to connect while no live binder exists, and it is
 * unbound when the count returns to zero. The command methods use the manager's current binder, do
 * nothing when it is null, and only log their replies.
 */
package com.bytedance.pico.screencapture

import android.content.Context
import android.os.Bundle
import android.util.Log

class ScreenCapturePolicy : IStatusCallback.Stub() {

    companion object {
        private const val TAG = "ScreenCapturePolicy"

        val instance: ScreenCapturePolicy
            get() = SingletonHelper.getInstance()
    }

    private object SingletonHelper {
        private val instance = ScreenCapturePolicy()
        fun getInstance(): ScreenCapturePolicy {
            return instance
        }
    }

    /**
     * Volatile because onCallback writes these flags on a binder thread while other threads read
     * them.
     */
    @Volatile
    var isRecordRunning = false

    @Volatile
    var isShotRunning = false

    private var bindCount = 0
    @Synchronized
    fun connect(context: Context) {
        bindCount++
        Log.i(TAG, "connect: $bindCount")
        // With a live binder the call only increments the count; otherwise each call asks the
        // manager to connect and queues another listener.
        if (bindCount > 0 && ScreenCaptureManager.instance.iScreenCapture != null) {
            return
        }
        ScreenCaptureManager.instance.connect(context, object : ScreenCaptureManager.OnConnectListener {
            override fun onConnect() {
                Log.i(TAG, "onConnect: ")
                // The manager keeps this listener until it disconnects, so the callback is
                // registered again after each reconnection.
                ScreenCaptureManager.instance.registerStatusCallback(this@ScreenCapturePolicy)
            }
        })
    }

    @Synchronized
    fun disconnect() {
        bindCount--
        Log.i(TAG, "disconnect: $bindCount")
        // For example, two connects followed by one disconnect leave the count at 1 and the
        // service bound; the second disconnect brings it to 0 and unbinds.
        if (bindCount != 0) return
        // Runs before the manager's disconnect, which nulls the binder and would make this
        // unregister a no-op.
        ScreenCaptureManager.instance.unregisterStatusCallback(this)
        ScreenCaptureManager.instance.disconnect()
    }


    override fun onCallback(action: String?, status: Int) {
        Log.i(TAG, "onCallback: $action $status")
        // Actions other than shot and record, including null, leave both flags unchanged.
        if (action == ScreenCaptureManager.ACTION_SHOT) {
            isShotRunning = status == ScreenCaptureManager.STATUS_BUSY
        } else if (action == ScreenCaptureManager.ACTION_RECORD) {
            isRecordRunning = status == ScreenCaptureManager.STATUS_BUSY
        }
    }

    fun startRecord() {
        Log.i(TAG, "startRecord: ")
        val bundle = Bundle().apply {
            putString(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_START)
            // FROM_SHORTCUT_UI is one of the values for which isUIPanelClick returns true.
            putString(
                ScreenCaptureManager.PARAMS_FROM, ScreenCaptureManager.FROM_SHORTCUT_UI
            )
        }
        ScreenCaptureManager.instance.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                Log.i(TAG, "onCallback: $event")
            }
        })
    }

    fun stopRecord() {
        Log.i(TAG, "stopRecord: ")
        val bundle = Bundle().apply {
            putString(
                ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_RECORD_STOP
            )
            putString(
                ScreenCaptureManager.PARAMS_FROM, ScreenCaptureManager.FROM_SHORTCUT_UI
            )
        }
        ScreenCaptureManager.instance.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                Log.i(TAG, "onCallback: $event")
            }
        })
    }

    fun prepareCapture(context: Context, uploadRank: Boolean) {
        Log.i(TAG, "prepareCapture: ")
        val bundle = Bundle().apply {
            putString(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.COMMAND_SHOT_PREPARE)
            putString(
                ScreenCaptureManager.PARAMS_FROM, ScreenCaptureManager.FROM_SHORTCUT_UI
            )
            // Always written, so the service receives an explicit false rather than a missing key.
            putBoolean(ScreenCaptureManager.PARAMS_SHOT_UPLOAD_RANK, uploadRank)
        }
        ScreenCaptureManager.instance.iScreenCapture?.sendCommand(bundle, object : IActionCallback.Stub() {
            override fun onCallback(event: Int, data: Bundle?) {
                Log.i(TAG, "onCallback: $event")
            }
        })
    }

}
