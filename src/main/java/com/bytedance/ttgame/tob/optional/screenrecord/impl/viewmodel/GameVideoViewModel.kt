/*
 * Keeps recorded videos as LiveData for the UI and loads page 1 as soon as the model is built.
 * Each loadVideos call asks RecordFileManageService for one page and posts that page as the whole
 * new list, replacing earlier pages rather than appending.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.viewmodel

import android.app.Application
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

class GameVideoViewModel(app: Application) : AndroidViewModel(app) {
    private val liveVideos = MutableLiveData<List<Video>>()

    init {
        loadVideos(1)
    }

    fun getVideos(): MutableLiveData<List<Video>> {
        return liveVideos
    }

    fun loadVideos(currentPage: Int) {
        ServiceManager.getService(RecordFileManageService::class.java)
                .getRecordVideos(currentPage, object : RecordCallback<List<Video>> {
                    override fun onResult(result: List<Video>?, throwable: RecordException?) {
                        // postValue works from any thread, and the exception is not examined, so a
                        // null result reaches observers unchanged.
                        getVideos().postValue(result)
                    }
                })
    }
}
