package com.bytedance.ttgame.tob.optional.screenrecord.impl.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.FrameLayout
import jaldalix.optional.screenrecord.ScreenRecordConstants
import jaldalix.optional.screenrecord.ScreenRecordSettingFragment
import jaldalix.optional.screenrecord.ScreenRecordVideosFragment
import jaldalix.plugin.screenrecord.R

/**
 * Hosts the settings page, or the videos page when the intent carries open_page_type 1, in the
 * container fl_fragment, where the settings page also opens the videos page.
 */
class ScreenRecordActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.fl_fragment
        setContentView(container)
        if (savedInstanceState == null) {
            val openVideos = intent.getIntExtra(ScreenRecordConstants.OPEN_PAGE_TYPE_KEY, 0) ==
                    ScreenRecordConstants.PAGE_TYPE_DEFAULT
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_fragment, if (openVideos) ScreenRecordVideosFragment() else ScreenRecordSettingFragment())
                .commit()
        }
    }
}
