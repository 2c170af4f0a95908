package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;

/**
 * The started and bound capture service of the second system recorder. Start and stop commands go
 * to the plug-in's {@link ScreenRecordProxyService}; the recording runs on this service's thread and
 * its result goes to the {@link HandlerRecordResult} registered through the binder.
 */
public class ScreenCaptureServiceV2 extends Service {
    private HandlerThread handlerThread;
    private Handler threadHandler;
    private RecordHandler handler;
    private HandlerRecordResult recordResult;
    private boolean hasPendingResult;
    private String pendingPath;
    private RecordException pendingException;
    private final IBinder binder = new ScreenRecorderBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("Record.ScreenCaptureServiceV2");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            proxy().onStartCommand(this, intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        proxy().hideNotification(this);
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public Handler getThreadHandler() {
        return threadHandler;
    }

    public void setHandler(RecordHandler handler) {
        this.handler = handler;
    }

    public RecordHandler getHandler() {
        return handler;
    }

    /**
     * Ends the current recording. A result that arrives before anyone registered is kept and handed
     * over at registration.
     */
    public void onResult(String path, RecordException e) {
        handler = null;
        if (recordResult != null) {
            // One result per registration: the registered recorder is done after it.
            HandlerRecordResult current = recordResult;
            recordResult = null;
            current.onResult(this, path, e);
        } else {
            hasPendingResult = true;
            pendingPath = path;
            pendingException = e;
        }
    }

    private ScreenRecordProxyService proxy() {
        return ServiceManager.getService(ScreenRecordProxyService.class);
    }

    public class ScreenRecorderBinder extends Binder {
        public void register(HandlerRecordResult result) {
            recordResult = result;
            if (hasPendingResult && result != null) {
                hasPendingResult = false;
                String path = pendingPath;
                RecordException e = pendingException;
                pendingPath = null;
                pendingException = null;
                result.onResult(ScreenCaptureServiceV2.this, path, e);
            }
        }
    }

    public interface HandlerRecordResult {
        void onResult(ScreenCaptureServiceV2 service, String path, RecordException e);
    }
}
