package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import android.arch.lifecycle.LiveData;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import java.util.List;

/**
 * The recording core behind IScreenRecordService: strategy, params, start/stop, save, list and
 * delete, and the running duration.
 */
public interface RecordCoreService extends IService {
    boolean isSupportRecord();

    boolean isRecording();

    void setRecordStrategyType(RecordStrategyType strategyType, RecordCallback<Boolean> callback);

    /** Null while no strategy is set. */
    RecordStrategyType getRecordOperationType();

    void setRecordParams(RecordParam param);

    void startRecord(RecordCallback<RecordResult> callback);

    void stopRecord(RecordCallback<Boolean> callback);

    void saveRecord(RecordResult result, RecordCallback<Video> callback);

    void getRecordVideos(RecordCallback<List<Video>> callback);

    void deleteVideo(Video video, RecordCallback<Boolean> callback);

    /** The duration in milliseconds of the running recording, published at each timer tick. */
    LiveData<Long> observeCurrentTimes();
}
