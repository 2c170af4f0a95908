package com.bytedance.ttgame.tob.optional.screenrecord.api;

import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;

/**
 * What to record with: the video quality and the capture type. Built with {@link Builder};
 * {@link #builder()} starts a builder from this param's values.
 */
public class RecordParam {
    private final RecordQuality quality;
    private final RecordCaptureType recordCaptureType;

    private RecordParam(Builder builder) {
        this.quality = builder.quality;
        this.recordCaptureType = builder.recordCaptureType;
    }

    public RecordQuality getQuality() {
        return quality;
    }

    public RecordCaptureType getRecordCaptureType() {
        return recordCaptureType;
    }

    public Builder builder() {
        return new Builder().setQuality(quality).setRecordCaptureType(recordCaptureType);
    }

    @Override
    public String toString() {
        return "RecordParam{quality=" + quality + ", recordCaptureType=" + recordCaptureType + "}";
    }

    public static class Builder {
        private RecordQuality quality = RecordQuality.MEDIUM;
        private RecordCaptureType recordCaptureType = RecordCaptureType.AndroidScreenCapture;

        /** A null quality keeps the current one (MEDIUM by default). */
        public Builder setQuality(RecordQuality quality) {
            if (quality != null) {
                this.quality = quality;
            }
            return this;
        }

        /** A null type keeps the current one (AndroidScreenCapture by default). */
        public Builder setRecordCaptureType(RecordCaptureType recordCaptureType) {
            if (recordCaptureType != null) {
                this.recordCaptureType = recordCaptureType;
            }
            return this;
        }

        public RecordParam build() {
            return new RecordParam(this);
        }
    }
}
