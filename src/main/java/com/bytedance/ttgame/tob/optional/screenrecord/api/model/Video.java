package com.bytedance.ttgame.tob.optional.screenrecord.api.model;

/**
 * A saved video file: when it was recorded, its length in milliseconds, its path, its display name
 * (the record date text) and its size in bytes.
 */
public class Video {
    private final long recordTime;
    private final long videoDuration;
    private final String videoPath;
    private final String videoName;
    private final long videoSize;

    public Video(long recordTime, long videoDuration, String videoPath, String videoName, long videoSize) {
        this.recordTime = recordTime;
        this.videoDuration = videoDuration;
        this.videoPath = videoPath;
        this.videoName = videoName;
        this.videoSize = videoSize;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    @Override
    public String toString() {
        return "Video{recordTime=" + recordTime + ", videoDuration=" + videoDuration + ", videoPath=" + videoPath
                + ", videoName=" + videoName + ", videoSize=" + videoSize + "}";
    }
}
