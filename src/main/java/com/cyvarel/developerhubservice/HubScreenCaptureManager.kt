/*
 * Keeps one process-wide bridge between the hub and the screen-capture service. Connect and
 * disconnect calls are reference-counted, and the instance registers itself as the service's
 * status callback. Screenshot and record commands are sent with paths under fileDirectory, and
 * each reply is forwarded to HubEventManager as a hub event. Status updates for ACTION_SHOT and
 * ACTION_RECORD keep the busy flags current. finish drops one connection and deletes every file in
 * the directory.
 */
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
    /**
     * Set by startRecord and cleared by stopRecord as each command is issued, whatever the reply.
     * isRecordRunning follows the service's reported status instead.
     */
    @Volatile
    var startRecord = false

    /**
     * Assigned only in connect. Any reply handler or status callback that reads it before then
     * throws.
     */
    lateinit var mContext : Context
    /**
     * Replaced with the caller's package on each connect and sent as PARAMS_FROM in every command.
     */
    var packageName = "com.cyvarel.developerhubservice"
    val fileDirectory = "/sdcard/PDCHub"
    var recordFile = ""
    var captureFile = ""

    @Synchronized
    fun connect(context: Context) {
        bindCount++

        val dir = File(fileDirectory)
        // mkdir creates only the last directory level, not missing parents, and its result is not
        // checked.
        if (!dir.exists()) {
            dir.mkdir()
        }

        packageName = context.packageName
        HubLog.i(TAG, "connect count:$bindCount package:$packageName")
        // bindCount was just incremented, so it is always above zero here. The test therefore
        // reduces to whether a binder already exists, in which case only the count rises and the
        // existing connection is reused.
        if (bindCount > 0 && ScreenCaptureManager.instance.iScreenCapture != null) {
            return
        }
        mContext = context

        ScreenCaptureManager.instance.connect(context, object : ScreenCaptureManager.OnConnectListener {
            override fun onConnect() {
                HubLog.i(TAG, "onConnect")
                // The status callback is registered only once the connection reports onConnect.
                // Status changes before that do not reach onCallback.
                ScreenCaptureManager.instance.registerStatusCallback(this@HubScreenCaptureManager)
            }
        })
    }

    @Synchronized
    fun disconnect() {
        // Example: two connects and one disconnect leave the count at 1 and the service connected.
        // The second disconnect reaches 0 and tears it down.
        bindCount--
        HubLog.i(TAG, "disconnect: $bindCount")
        if (bindCount != 0) {
            return
        }
        ScreenCaptureManager.instance.unregisterStatusCallback(this)
        ScreenCaptureManager.instance.disconnect()
    }

    override fun onCallback(action: String?, status: Int) {
        HubLog.i(TAG, "Status onCallback: $action status:$status")
        if (action == ScreenCaptureManager.ACTION_SHOT) {
            // Only STATUS_BUSY marks a capture as running. Any other status clears the flag.
            isCaptureRunning = status == ScreenCaptureManager.STATUS_BUSY
        } else if (action == ScreenCaptureManager.ACTION_RECORD) {

            // isRecordRunning must be read before the next line overwrites it. When a running
            // record gets STATUS_IDLE, this reports EVENT_CMD_STOP_SCREEN_RECORD with
            // RESULT_SUCCESS, the same event stopRecord sends.
            if (isRecordRunning && status == ScreenCaptureManager.STATUS_IDLE) {
                HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, HubEventManager.RESULT_SUCCESS)
            }
            isRecordRunning = status == ScreenCaptureManager.STATUS_BUSY
        }
    }

    fun screenshot(fileName: String) {
        // Example: fileName "a" gives /sdcard/PDCHub/a.jpg. captureFile is updated even when no
        // binder is connected.
        captureFile = "$fileDirectory/$fileName.jpg"
        HubLog.i(TAG, "capture to $captureFile")

        val bundle = Bundle()
        bundle.putString(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.COMMAND_START)
        bundle.putString(ScreenCaptureManager.PARAMS_FROM, packageName)
        bundle.putString(ScreenCaptureManager.PARAMS_FILEPATH, captureFile)
        bundle.putBoolean(ScreenCaptureManager.PARAMS_HIDE_TOAST, true)

        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        // With no binder, nothing is sent and no EVENT_CMD_SCREENSHOT is raised at all.
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "capture action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        ScreenCaptureManager.EVENT_SUCCESS -> HubEventManager.RESULT_SUCCESS
                        ScreenCaptureManager.EVENT_FAIL -> HubEventManager.RESULT_FAIL
                        ScreenCaptureManager.EVENT_ERROR -> HubEventManager.RESULT_ERROR
                        else -> 1
                    }

                    // Event codes outside the three known ones are reported as result 1, and the
                    // reply's data bundle is ignored.
                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, HubEventManager.EVENT_CMD_SCREENSHOT, retCode)
                }
            })
        }
    }

    fun startRecord(fileName: String) {
        // Example: "b" gives /sdcard/PDCHub/b.mp4. stopRecord sends this same recordFile, so a
        // second startRecord before stopping replaces the path it will stop.
        recordFile = "$fileDirectory/$fileName.mp4"
        HubLog.i(TAG, "startRecord:$recordFile")
        val bundle = Bundle()
        bundle.putString(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_START)
        bundle.putString(ScreenCaptureManager.PARAMS_FROM, packageName)
        bundle.putString(ScreenCaptureManager.PARAMS_FILEPATH, recordFile)
        bundle.putBoolean(ScreenCaptureManager.PARAMS_HIDE_TOAST, true)

        startRecord = true

        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "startRecord action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        ScreenCaptureManager.EVENT_SUCCESS -> HubEventManager.RESULT_SUCCESS
                        ScreenCaptureManager.EVENT_FAIL -> HubEventManager.RESULT_FAIL
                        ScreenCaptureManager.EVENT_ERROR -> HubEventManager.RESULT_ERROR
                        else -> 1
                    }

                    // This reports only the reply to the start command. The running state arrives
                    // separately through onCallback's ACTION_RECORD status.
                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, HubEventManager.EVENT_CMD_START_SCREEN_RECORD, retCode)
                }
            })
        }
    }

    fun stopRecord() {
        HubLog.i(TAG, "stopRecord:$recordFile")
        val bundle = Bundle()
        // Uses recordFile from the last startRecord, which is an empty string if startRecord never
        // ran.
        bundle.putString(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.COMMAND_RECORD_STOP)
        bundle.putString(ScreenCaptureManager.PARAMS_FROM, packageName)
        bundle.putString(ScreenCaptureManager.PARAMS_FILEPATH, recordFile)
        bundle.putBoolean(ScreenCaptureManager.PARAMS_HIDE_TOAST, true)

        startRecord = false
        val iScreenCapture = ScreenCaptureManager.instance.iScreenCapture
        if (iScreenCapture != null) {
            iScreenCapture.sendCommand(bundle,object: IActionCallback.Stub() {
                override fun onCallback(event: Int, data: Bundle?) {
                    HubLog.i(TAG, "stopRecord action onCallback: $event")
                    // Map the service result code to the hub event result code
                    val retCode = when (event) {
                        ScreenCaptureManager.EVENT_SUCCESS -> HubEventManager.RESULT_SUCCESS
                        ScreenCaptureManager.EVENT_FAIL -> HubEventManager.RESULT_FAIL
                        ScreenCaptureManager.EVENT_ERROR -> HubEventManager.RESULT_ERROR
                        else -> 1
                    }

                    // The same event can also come from onCallback when a running record's status
                    // turns idle, so listeners can see it from both paths.
                    HubEventManager.getInstance(mContext)?.onHandleEventCallback(null, HubEventManager.EVENT_CMD_STOP_SCREEN_RECORD, retCode)
                }
            })
        }
    }

    fun cleanFiles() {
        val dir = File(fileDirectory)
        // Only direct entries are deleted. File.delete fails on a non-empty subdirectory, and each
        // result is logged, not checked.
        if (dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            // listFiles returns null on an I/O error, and then nothing is deleted.
            if (files != null) {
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
        // Files are deleted whether or not disconnect brought the count to zero.
        cleanFiles()
    }

    /**
     * Kotlin initializes this object on first access, so every caller of instance shares one
     * manager.
     */
    private object SingletonHelper {
        val instance: HubScreenCaptureManager = HubScreenCaptureManager()
    }
}
