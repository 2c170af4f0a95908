package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;

import jaldalix.optional.screenrecord.CaptureHandler;

/**
 * The bound capture service of the first system recorder. Its calls are handed to a CaptureHandler
 * that runs on the service's own thread.
 */
public class ScreenCaptureService extends Service {
    private HandlerThread handlerThread;
    private CaptureHandler captureHandler;
    private final IBinder binder = new ScreenCaptureBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("Record.ScreenCaptureService");
        handlerThread.start();
        captureHandler = new CaptureHandler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A stop already queued still runs, so its result is delivered before the thread ends.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public void setConfig(int width, int height, int dpi, String path) {
        captureHandler.setConfig(width, height, dpi, path);
    }

    public void setMediaProject(MediaProjection mediaProjection) {
        captureHandler.setMediaProject(mediaProjection);
    }

    public void startRecord(RecordCallback<String> callback) {
        captureHandler.startRecorder(callback);
    }

    public void stopRecord() {
        captureHandler.stopRecord();
    }

    public class ScreenCaptureBinder extends Binder {
        public ScreenCaptureService getRecordService() {
            return ScreenCaptureService.this;
        }
    }
}
