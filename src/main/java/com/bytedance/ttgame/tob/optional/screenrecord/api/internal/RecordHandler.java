package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.media.projection.MediaProjection;

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;

/**
 * Records the screen from a MediaProjection into a file. setConfig and setMediaProject come first;
 * startRecorder's callback receives the output path (or an error) once the recording ends.
 */
public interface RecordHandler {
    void setConfig(int width, int height, int dpi, String outputPath);

    void setMediaProject(MediaProjection mediaProjection);

    void startRecorder(RecordCallback<String> callback);

    void stopRecord();
}
