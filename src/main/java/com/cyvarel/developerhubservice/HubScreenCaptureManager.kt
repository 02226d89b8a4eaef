package com.cyvarel.developerhubservice

import android.content.Context
import android.os.Bundle
import com.bytedance.pico.screencapture.IActionCallback
import com.bytedance.pico.screencapture.IStatusCallback
import com.bytedance.pico.screencapture.ScreenCaptureManager
import java.io.File

class HubScreenCaptureManager : IStatusCallback.Stub() {
    companion object {
        private const val TAG = "HubScreenCaptureManager"

        val instance: HubScreenCaptureManager
            get() = SingletonHelper.instance
    }
    private var bindCount = 0
    @Volatile
    var isCaptureRunning = false

    @Volatile
    var isRecordRunning = false
    @Volatile
    var startRecord = false

    lateinit var mContext : Context
    var packageName = "com.cyvarel.developerhubservice"
    val sFileDirectory = "/sdcard/PDCHub"
    var recordFile = ""
    var caputureFile = ""

    @Synchronized
    fun connect(context: Context) {
        // The count rises before the check below, so the check passes whenever the service is
        // already bound. mContext then keeps the first caller's value.
        bindCount++

        val dir = File(sFileDirectory)
        // mkdir creates only the last level, and its result is ignored.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // This is updated even when the method returns early, so later commands send the most
        // recent caller as "from".
        packageName = context.packageName
        HubLog.i(TAG, "connect count:$bindCount package:$packageName")
        if (bindCount > 0 && ScreenCaptureManager.instance.iScreenCapture != null) {
            return
        }
        mContext = context

        ScreenCaptureManager.instance.connect(context, object : ScreenCaptureManager.OnConnectListener {
            override fun onConnect() {
                HubLog.i(TAG, "onConnect")
                // Status callbacks are registered only once the service reports it is connected.
                ScreenCaptureManager.instance.registerStatusCallback(this@HubScreenCaptureManager)
            }
        })
    }

    @Synchronized
    fun disconnect() {
        bindCount--
        HubLog.i(TAG, "disconnect: $bindCount")
        // The service is unbound only when the count comes back to exactly zero.
        if (bindCount != 0) {
            return
        }
        ScreenCaptureManager.instance.unregisterStatusCallback(this)
        ScreenCaptureManager.instance.disconnect()
    }

    override fun onCallback(action: String?, status: Int) {
        HubLog.i(TAG, "Status onCallback: $action status:$status")
        if (action == "pvr.intent.action.SCREEN_SHOT") {
            // Only status -1 marks a capture as running. Any other status clears the flag.
            isCaptureRunning = status == -1
        } else if (action == "pvr.intent.action.SCREEN_RECORD") {

            // isRecordRunning must be read before the next line overwrites it. When a running
            // record gets status 1, this reports event 6 with result 0, the same event stopRecord
            // sends.
            if (isRecordRunning && status == 1) {
                HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, 6, 0)
            }
            isRecordRunning = status == -1
        }
    }

    fun screenshot(fileName: String) {
        // For fileName "a", the path is "/sdcard/PDCHub/a.jpg".
        caputureFile = "$sFileDirectory/$fileName.jpg"
        HubLog.i(TAG, "capture to $caputureFile")

        val bundle = Bundle()
        bundle.putString("pvr.intent.action.SCREEN_SHOT", "COMMAND_START")
        bundle.putString("from", packageName)
        bundle.putString("file_path", caputureFile)
        bundle.putBoolean("hide_toast", true)

        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        // When the service is not connected, nothing is sent and no hub event is raised.
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "capture action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        0 -> 0
                        -1 -> -2
                        -10 -> -1
                        else -> 1
                    }

                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, 4, retCode)
                }
            })
        }
    }

    fun startRecord(fileName: String) {
        recordFile = "$sFileDirectory/$fileName.mp4"
        HubLog.i(TAG, "startRecord:$recordFile")
        val bundle = Bundle()
        bundle.putString("pvr.intent.action.SCREEN_RECORD", "COMMAND_START")
        bundle.putString("from", packageName)
        bundle.putString("file_path", recordFile)
        bundle.putBoolean("hide_toast", true)

        // This is set before sending and stays set whatever the result is.
        startRecord = true

        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "startRecord action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        0 -> 0
                        -1 -> -2
                        -10 -> -1
                        else -> 1
                    }

                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, 5, retCode)
                }
            })
        }
    }

    fun stopRecord() {
        HubLog.i(TAG, "stopRecord:$recordFile")
        val bundle = Bundle()
        bundle.putString("pvr.intent.action.SCREEN_RECORD", "COMMAND_RECORD_STOP")
        bundle.putString("from", packageName)
        // This reuses the path from the last startRecord.
        bundle.putString("file_path", recordFile)
        bundle.putBoolean("hide_toast", true)

        startRecord = false
        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "stopRecord action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        0 -> 0
                        -1 -> -2
                        -10 -> -1
                        else -> 1
                    }

                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, 6, retCode)
                }
            })
        }
    }

    fun cleanFiles() {
        val dir = File(sFileDirectory)
        if (dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                // Only top-level entries are deleted. A non-empty subdirectory makes delete return
                // false.
                for (file in files) {
                    if (file.exists()) {
                        val ret = file.delete()
                        HubLog.d(TAG, "Delete file:$file ret:$ret")
                    }

                }
            }
        }
    }

    fun finish() {
        disconnect()
        cleanFiles()
    }

    /**
     * The holder is initialised on first access to instance, and JVM class initialisation makes it
     * a single instance.
     */
    private object SingletonHelper {
        val instance: HubScreenCaptureManager = HubScreenCaptureManager()
    }
}
