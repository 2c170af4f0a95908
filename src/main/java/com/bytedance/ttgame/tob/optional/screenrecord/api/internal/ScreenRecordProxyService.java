package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;

/**
 * The work of {@link ScreenCaptureServiceV2}, kept in the plug-in: it handles the start and stop
 * commands, creates the record handler and shows the foreground notification.
 */
public interface ScreenRecordProxyService extends IService {
    String formatException(RecordException exception);

    RecordHandler createRecordHandler(Looper looper);

    void showNotification(Context context);

    void hideNotification(Context context);

    void onStartCommand(ScreenCaptureServiceV2 service, Intent intent, int flags, int startId);
}
