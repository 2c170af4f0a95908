package com.bytedance.ttgame.tob.optional.screenrecord.api;

/**
 * A finished recording: the file it was written to and its length in milliseconds.
 */
public class RecordResult {
    private final String path;
    private final long duration;

    public RecordResult(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "RecordResult{path=" + path + ", duration=" + duration + "}";
    }
}
