package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.arch.lifecycle.MutableLiveData
import android.os.Looper

/**
 * Live data that may be set from any thread: the new value is readable through getValue at once,
 * and observers are notified on the main thread (at once there, posted from other threads).
 */
internal class StoredLiveData<T>(initial: T?) : MutableLiveData<T>() {
    @Volatile
    private var current: T? = initial

    init {
        update(initial)
    }

    override fun getValue(): T? = current

    fun update(newValue: T?) {
        current = newValue
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setValue(newValue)
        } else {
            super.postValue(newValue)
        }
    }
}
