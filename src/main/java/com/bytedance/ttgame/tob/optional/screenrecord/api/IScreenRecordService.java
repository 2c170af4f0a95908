package com.bytedance.ttgame.tob.optional.screenrecord.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import java.util.List;

/**
 * The screen-record service a game calls. Auto recording is driven by startRecord/stopRecord,
 * free recording by the record bubble; which one is allowed depends on the strategy type.
 */
public interface IScreenRecordService extends IService {
    boolean isSupportRecord();

    boolean isRecording();

    /** A null type means no strategy: neither auto nor free recording is allowed. */
    void setRecordStrategyType(RecordStrategyType strategyType, RecordCallback<Boolean> callback);

    /** Null while no strategy is set. */
    RecordStrategyType getRecordStrategyType();

    void setRecordParams(RecordParam param, RecordCallback<Boolean> callback);

    void startRecord(RecordCallback<RecordResult> callback);

    void stopRecord(RecordCallback<Boolean> callback);

    void saveRecord(RecordResult result, RecordCallback<Video> callback);

    void getRecordVideos(RecordCallback<List<Video>> callback);

    void deleteVideo(Video video, RecordCallback<Boolean> callback);

    void showRecordBubble(RecordCallback<Boolean> callback);

    void showRecordBubbleV2(RecordCallback<RecordResult> callback);

    void hideRecordBubble(RecordCallback<Boolean> callback);

    boolean isBubbleShown();

    /** Milliseconds recorded so far; 0 when nothing has been published. */
    long getRecordDuration();
}
