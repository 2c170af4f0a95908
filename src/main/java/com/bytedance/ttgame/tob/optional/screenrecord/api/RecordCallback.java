package com.bytedance.ttgame.tob.optional.screenrecord.api;

/**
 * Receives the outcome of a recording request: a result, or an exception describing why it failed.
 */
public interface RecordCallback<T> {
    void onResult(T result, RecordException e);
}
