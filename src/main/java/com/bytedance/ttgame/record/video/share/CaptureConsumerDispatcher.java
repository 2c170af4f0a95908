package com.bytedance.ttgame.record.video.share;

import com.bytedance.ttgame.record.video.CaptureConsumer;

/**
 * Hands each capture callback on to every registered consumer.
 */
public interface CaptureConsumerDispatcher extends CaptureConsumer {
    /** False if the consumer was already registered. */
    boolean addCaptureConsumer(CaptureConsumer consumer);

    /** False if the consumer was not registered. */
    boolean removeCaptureConsumer(CaptureConsumer consumer);

    void removeAllConsumer();

    boolean existConsumer();
}
