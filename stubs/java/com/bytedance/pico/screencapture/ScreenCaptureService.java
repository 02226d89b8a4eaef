package com.bytedance.pico.screencapture;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Plain stand-in for the screen-capture app's service, which the hub and the client library bind
 * by class name. There is no screen here: a shot writes a plain grey placeholder image and a record
 * writes an empty MP4 container. Commands run on a thread of the service's own, as a capture takes
 * time, so no callback runs inside sendCommand.
 */
public class ScreenCaptureService extends Service {
    private static final String TAG = "ScreenCaptureService";
    private static final long CAPTURE_MILLIS = 200;
    /** An MP4 file's first box (ftyp, isom brand): all the record file holds. */
    private static final byte[] EMPTY_MP4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

    private final List<IStatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean shooting;
    private volatile String recordFile;

    private final IScreenCapture.Stub binder = new IScreenCapture.Stub() {
        @Override
        public int checkStatus(String packageName) {
            return shooting || recordFile != null ? ScreenCaptureManager.STATUS_BUSY : ScreenCaptureManager.STATUS_IDLE;
        }

        @Override
        public void registerStatusCallback(IStatusCallback callback) {
            if (callback != null) {
                statusCallbacks.add(callback);
            }
        }

        @Override
        public void unregisterStatusCallback(IStatusCallback callback) {
            statusCallbacks.removeIf(kept -> callback != null && kept.asBinder() == callback.asBinder());
        }

        @Override
        public void sendCommand(Bundle cmd, IActionCallback callback) {
            worker.execute(() -> {
                int event = run(cmd);
                try {
                    if (callback != null) {
                        callback.onCallback(event, new Bundle());
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "onCallback", e);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Started with an intent, the service takes the same command from its extras. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && (extras.containsKey(ScreenCaptureManager.ACTION_SHOT)
                || extras.containsKey(ScreenCaptureManager.ACTION_RECORD))) {
            worker.execute(() -> run(extras));
        }
        return START_NOT_STICKY;
    }

    /** Ends the record as the capture app's own stop would (its panel, or the duration passing). */
    public void endRecord() {
        worker.execute(this::stopRecord);
    }

    private int run(Bundle cmd) {
        String shot = cmd == null ? null : cmd.getString(ScreenCaptureManager.ACTION_SHOT);
        String record = cmd == null ? null : cmd.getString(ScreenCaptureManager.ACTION_RECORD);
        Log.i(TAG, "command shot:" + shot + " record:" + record);
        if (ScreenCaptureManager.COMMAND_SHOT_PREPARE.equals(shot)) {
            return ScreenCaptureManager.EVENT_SUCCESS;
        } else if (ScreenCaptureManager.COMMAND_START.equals(shot)) {
            return shot(cmd.getString(ScreenCaptureManager.PARAMS_FILEPATH, defaultPath("ScreenShot_", ".jpg")));
        } else if (ScreenCaptureManager.COMMAND_START.equals(record)) {
            if (recordFile != null) {
                return ScreenCaptureManager.EVENT_FAIL;
            }
            String path = cmd.getString(ScreenCaptureManager.PARAMS_FILEPATH, "");
            recordFile = path.isEmpty() ? defaultPath("ScreenRecord_", ".mp4") : path;
            status(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_BUSY);
            long duration = cmd.getLong(ScreenCaptureManager.PARAMS_RECORD_DURATION, 0);
            if (duration > 0) {
                String started = recordFile;
                worker.schedule(() -> {
                    if (started.equals(recordFile)) {
                        stopRecord();
                    }
                }, duration, TimeUnit.MILLISECONDS);
            }
            return ScreenCaptureManager.EVENT_SUCCESS;
        } else if (ScreenCaptureManager.COMMAND_RECORD_STOP.equals(record)) {
            return recordFile == null ? ScreenCaptureManager.EVENT_FAIL : stopRecord();
        }
        return ScreenCaptureManager.EVENT_ERROR;
    }

    private int shot(String path) {
        shooting = true;
        status(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.STATUS_BUSY);
        try {
            Thread.sleep(CAPTURE_MILLIS);
            BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.GRAY);
            graphics.fillRect(0, 0, 64, 36);
            graphics.dispose();
            ImageIO.write(image, "jpg", new File(path));
            return ScreenCaptureManager.EVENT_SUCCESS;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "shot " + path, e);
            return ScreenCaptureManager.EVENT_FAIL;
        } finally {
            shooting = false;
            status(ScreenCaptureManager.ACTION_SHOT, ScreenCaptureManager.STATUS_IDLE);
        }
    }

    private int stopRecord() {
        String path = recordFile;
        int event = ScreenCaptureManager.EVENT_SUCCESS;
        try {
            Thread.sleep(CAPTURE_MILLIS);
            Files.write(new File(path).toPath(), EMPTY_MP4);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "record " + path, e);
            event = ScreenCaptureManager.EVENT_FAIL;
        }
        recordFile = null;
        status(ScreenCaptureManager.ACTION_RECORD, ScreenCaptureManager.STATUS_IDLE);
        return event;
    }

    private String defaultPath(String prefix, String suffix) {
        return new File(getFilesDir(), prefix + System.currentTimeMillis() + suffix).getPath();
    }

    private void status(String action, int status) {
        for (IStatusCallback callback : statusCallbacks) {
            try {
                callback.onCallback(action, status);
            } catch (RemoteException e) {
                Log.e(TAG, "status", e);
            }
        }
    }
}
