/*
 * Shows recorded videos in a grid with two tabs, fed by a GameVideoViewModel that is shared with
 * the host activity when one is attached. The view model's video LiveData refills videoList, which
 * the RecordVideoAdapter reads directly, so every update clears and refills that list before
 * notifying the adapter. Tab clicks and onResume reload videos for the current tabType. Tapping an
 * item clears its red-dot flag, plays it through the optional player service or VideoUtils, and
 * reports the play. The page-show event is reported once per created view, on the first observer
 * callback while the fragment is visible.
 */
package jaldalix.optional.screenrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.OptionalServiceManager
import com.bytedance.ttgame.tob.common.host.framework.cache.CachedDataUtils
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.player.api.IPlayerService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.viewmodel.GameVideoViewModel
import com.volcengine.zeus.fragment.ZeusFragmentV4

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import jaldalix.plugin.screenrecord.R

import java.io.File

class ScreenRecordVideosFragment : ZeusFragmentV4() {

    /**
     * Assigned in onCreate; onViewCreated and onResume depend on that having run first.
     */
    private lateinit var viewModel: GameVideoViewModel
    /**
     * The adapter holds this same instance, so it is only cleared and refilled, never reassigned.
     */
    private val videoList = ArrayList<Video>()

    // 1: game videos tab, 2: my videos tab
    private var tabType = 1

    private val adapter = RecordVideoAdapter(videoList, VideoClickAction())

    /**
     * The adapter calls invoke with the position as Any?; a null or non-numeric argument makes the
     * cast throw.
     */
    private inner class VideoClickAction : Function1<Any?, Unit> {
        override fun invoke(position: Any?): Unit {
            playVideoAt((position as Number).toInt())
        }

        fun playVideoAt(position: Int) {
            // Position must be a valid index into videoList as it currently stands.
            val video = videoList[position]
            // mark the video's red dot as seen
            val videoName = File(video.videoPath).name
            // The key uses only the file name, e.g. "/sdcard/rec/a.mp4" gives
            // "video_red_dot_status_a.mp4", so files with the same name share one flag.
            CachedDataUtils.putBoolean("video_red_dot_status_" + videoName, false)
            // Redraws just this item so its red dot disappears.
            adapter.notifyItemChanged(position)
            // Availability is checked through PlayerServiceTarget and the instance is obtained
            // through PlayerServiceTargetAlt; both resolve to IPlayerService.
            if (OptionalServiceManager.hasService(PlayerServiceTarget)) {
                OptionalServiceManager.getService(PlayerServiceTargetAlt) { playerService: IPlayerService ->
                    val recordFileManageService =
                        ServiceManager.getService(RecordFileManageService::class.java)
                    // The editor directory is passed only when a context is attached; otherwise
                    // null goes through.
                    playerService.playVideo(
                        activity,
                        video.videoName,
                        video.videoPath,
                        context?.let { recordFileManageService.getEditorDir(it) }
                    )
                }
            } else {
                // Without a player service, the file is handed to VideoUtils instead.
                VideoUtils.openVideoFile(
                    video.videoPath,
                    activity
                )
            }
            // Reported on both branches, whichever way the video was opened.
            RecordEventReporter.reportRecordedVideoPlay(video.videoName)
        }

    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null) {
            val fragmentActivity: FragmentActivity = activity!!
            // Scoping to the activity lets other fragments in it share the same video data; the
            // fragment scope is used only when no activity is attached.
            viewModel = ViewModelProviders.of(fragmentActivity).get(GameVideoViewModel::class.java)
        } else {
            viewModel = ViewModelProviders.of(this)
                .get(GameVideoViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val config = ServiceManager.getService(ICoreDataService::class.java).getConfig()
        // The portrait layout needs both a non-null config and a sensor-portrait screen; a null
        // config always gives the landscape layout.
        return if (config != null && ScreenRecordHelper.isSensorPortrait) {
            inflater.inflate(R.layout.union_layout_screen_record_videos, container, false)
        } else {
            inflater.inflate(R.layout.union_layout_screen_record_videos_land, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Local to this view creation and captured by the observer, so the page-show event fires
        // at most once per view.
        var reported = false
        viewModel.getVideos().observe(viewLifecycleOwner, object : Observer<List<Video>> {
            override fun onChanged(videos: List<Video>?) {
                onVideosChanged(videos)
            }

            fun onVideosChanged(list: List<Video>?) {
                // Skips updates that arrive after the view is gone or while detached, and skips
                // null lists.
                if (list != null && this@ScreenRecordVideosFragment.view != null && isAdded) {
                    // Both branches clear videoList so no stale items remain; an empty list shows
                    // the placeholder instead of the grid.
                    if (list.isEmpty()) {
                        videoList.clear()
                        requireView().findViewById<LinearLayout>(R.id.ll_none_videos).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.ll_none_videos).visibility =
                            View.GONE
                        videoList.clear()
                        videoList.addAll(list)
                    }
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<ProgressBar>(R.id.pb_game_video).visibility =
                        View.GONE
                }

                // Sits outside the guard above, so it can also run for a null list; the count
                // falls back to 0 when the LiveData holds no value.
                if (isVisible && !reported) {
                    reported = true
                    val enterFrom = arguments?.getString("enter_from")
                    RecordEventReporter.reportPublishPageShow(
                        "video_manage_list",
                        enterFrom,
                        viewModel.getVideos().value?.size ?: 0
                    )
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rc_videos).adapter = adapter
        // The grid uses two columns in portrait and four in landscape.
        if (ScreenRecordHelper.isSensorPortrait) {
            requireView().findViewById<RecyclerView>(R.id.rc_videos).layoutManager =
                GridLayoutManager(context, 2)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rc_videos).layoutManager =
                GridLayoutManager(context, 4)
        }

        requireView().findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Pops this screen when back-stack entries exist, otherwise finishes the
                    // activity; does nothing without a fragment manager.
                    val fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        if (fragmentManager.backStackEntryCount > 0) {
                            fragmentManager.popBackStack()
                        } else {
                            activity?.finish()
                        }
                    }
                }

            })

        // The game tab starts selected, matching the default tabType of 1.
        requireView().findViewById<TextView>(R.id.tv_game_videos).isSelected = true
        requireView().findViewById<TextView>(R.id.tv_game_videos)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireView().findViewById<TextView>(R.id.tv_game_videos).isSelected = true
                    requireView().findViewById<TextView>(R.id.tv_my_videos).isSelected = false

                    // Storing tabType makes onResume reload this same tab.
                    tabType = 1
                    viewModel.loadVideos(tabType)
                    // This only redraws the current list; new items arrive later through the
                    // observer.
                    adapter.notifyDataSetChanged()
                }

            })
        requireView().findViewById<TextView>(R.id.tv_my_videos)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireView().findViewById<TextView>(R.id.tv_my_videos).isSelected = true
                    requireView().findViewById<TextView>(R.id.tv_game_videos).isSelected = false

                    tabType = 2
                    viewModel.loadVideos(tabType)
                    adapter.notifyDataSetChanged()
                }
            })
        // Without the video editor, ll_videos is hidden.
        if (!ScreenRecordHelper.isVideoEditorAvailable) {
            requireView().findViewById<LinearLayout>(R.id.ll_videos).visibility =
                View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume with the last chosen tab, so recordings added or removed
        // elsewhere appear.
        viewModel.loadVideos(tabType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
