/*
 * Each setting is one LiveData paired with a setter: callers read the current value or observe
 * changes, and the setter is the only way this interface changes it.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import android.arch.lifecycle.LiveData;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;

/**
 * The recording settings, observable and kept across starts.
 */
public interface RecordConfigService extends IService {
    /** Its value is null while no strategy is set. */
    LiveData<RecordStrategyType> getRecordStrategyType();

    LiveData<RecordQuality> getRecordQuality();

    LiveData<RecordCaptureType> getRecordCaptureType();

    /**
     * A null strategy is a valid argument; RecordConfigServiceImpl clears the stored value for it,
     * while it ignores null quality and capture type.
     */
    void setRecordStrategyType(RecordStrategyType strategyType);

    void setRecordQuality(RecordQuality quality);

    void setRecordCaptureType(RecordCaptureType captureType);
}
