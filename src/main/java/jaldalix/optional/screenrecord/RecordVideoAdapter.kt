/*
 * Shows recorded screen videos in a RecyclerView, sizing each cell from the screen width and
 * filling it with a thumbnail, a name, a formatted duration and a red dot for each Video.
 * onCreateViewHolder hands off to createItemViewHolder. That method picks a portrait or landscape
 * item layout from the host's screenOrientation config. It works out a cell width once and keeps
 * it in itemWidth for every later holder. onBindViewHolder hands off to bindVideoItem, which
 * attaches a VideoClickListener that calls onItemClick with the bound position. Each method first
 * passes its arguments to PatchProxy.proxy and returns that result instead of running its own body
 * when the result is non-null.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.glide.IImageLoaderService
import com.bytedance.ttgame.tob.common.host.base.api.glide.ImageOption
import com.bytedance.ttgame.tob.common.host.framework.cache.CachedDataUtils
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.volcengine.zeus.transform.ZeusTransformUtils

import android.support.v7.widget.RecyclerView
import jaldalix.plugin.screenrecord.R

import java.io.File

/**
 * The list and the callback go through ZeusTransformUtils with the plugin package name before they
 * are stored. Nothing in the adapter changes the list afterwards, so getItemCount reads its size
 * directly.
 */
class RecordVideoAdapter(
    list: List<Video>,
    onItemClick: (position: Int) -> Unit
) : RecyclerView.Adapter<RecordVideoAdapter.VideoViewHolder>() {
    /**
     * Indexed by adapter position in bindVideoItem, so every position the RecyclerView binds must
     * be below this list's size.
     */
    private val videos: List<Video>
    /**
     * Internal so that VideoClickListener can call it with the position of the clicked cell.
     */
    internal val onItemClick: (position: Int) -> Unit
    /**
     * Cell width in pixels. It is 0 until the first createItemViewHolder call works it out, and
     * that width is then reused for every new holder.
     */
    private var itemWidth = 0

    init {
        videos = ZeusTransformUtils.wrapperContextForParams(
            list,
            List::class.java, "jaldalix.plugin.screenrecord"
        ) as List<Video>
        this.onItemClick = ZeusTransformUtils.wrapperContextForParams(
            onItemClick,
            Function1::class.java, "jaldalix.plugin.screenrecord"
        ) as (position: Int) -> Unit
    }

    /**
     * When PatchProxy returns non-null, the default binding is skipped entirely.
     */
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        if (PatchProxy.proxy(arrayOf<Any?>(holder, position), this, changeQuickRedirect, false,
                "903e6b2931a965e16eca98d333807263") != null) {
            return
        }
        bindVideoItem(ZeusTransformUtils.preCheckCast(holder, VideoViewHolder::class.java, "jaldalix.plugin.screenrecord") as VideoViewHolder, position)
    }

    /**
     * viewType is passed on, but createItemViewHolder chooses the layout only from the orientation
     * config.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoViewHolder {
        val result = PatchProxy.proxy(arrayOf<Any?>(viewGroup, viewType), this, changeQuickRedirect, false,
            "f9c1dc616decfbfb8e388bf8dc04f560")
        if (result != null) {
            return result.result as VideoViewHolder
        }
        return ZeusTransformUtils.preCheckCast(createItemViewHolder(viewGroup, viewType), RecyclerView.ViewHolder::class.java, "jaldalix.plugin.screenrecord") as VideoViewHolder
    }

    /**
     * Item count is the size of the list given to the constructor.
     */
    override fun getItemCount(): Int {
        val result = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false,
            "85642fcb3100a9a86a2d12d2929c4d0b")
        if (result != null) {
            return result.result as Int
        }
        return videos.size
    }

    /**
     * Inflates the item layout that matches the host orientation, then resizes the cell and its
     * picture frame from itemWidth. Width and height are set only when the layout already has
     * LayoutParams.
     */
    fun createItemViewHolder(viewGroup: ViewGroup, viewType: Int): VideoViewHolder {
        val result = PatchProxy.proxy(arrayOf<Any?>(viewGroup, viewType), this, changeQuickRedirect, false,
            "f9c1dc616decfbfb8e388bf8dc04f560")
        if (result != null) {
            return result.result as VideoViewHolder
        }
        var holder: VideoViewHolder
        // Only the exact string sensorPortrait selects the portrait layout; any other value,
        // including null, takes the landscape branch.
        if ((ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService::class.java), ICoreDataService::class.java, "jaldalix.plugin.screenrecord") as ICoreDataService).config
                .screenOrientation == "sensorPortrait"
        ) {
            // 竖屏布局
            val itemView = ZeusTransformUtils.inflate(
                LayoutInflater.from(
                    ZeusTransformUtils.preCheckCast(
                        ZeusTransformUtils.wrapperContext(
                            viewGroup.context,
                            "jaldalix.plugin.screenrecord"
                        ), Context::class.java, "jaldalix.plugin.screenrecord"
                    ) as Context
                ),
                ZeusTransformUtils.mapRes(
                    R.layout.union_layout_screen_record_video_item,
                    "layout", "union_layout_screen_record_video_item"
                ), viewGroup, false, "jaldalix.plugin.screenrecord"
            )

            // 设置item的宽高
            if (itemWidth == 0) {
                // getScreenWidth returns 0 when it gets no context, which makes the result below
                // negative.
                val screenWidth = getScreenWidth(
                    ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context
                )
                // Portrait width is half of the screen width minus 25dp, using integer division.
                // For example, 1080 px at density 3 gives (1080 - 75) / 2 = 502 px.
                itemWidth = (screenWidth
                        - ScreenRecordHelper.dpToPx(
                    ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                    25f
                )) / 2
            }

            // A width that is not positive leaves the sizes from the inflated layout unchanged.
            if (itemWidth > 0) {
                itemView.layoutParams?.let {
                    it.width = itemWidth
                }

                itemView.layoutParams?.let {
                    // The cell is 35dp taller than it is wide: 502 + 105 = 607 px at density 3.
                    val height = itemWidth + ScreenRecordHelper.dpToPx(
                        ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                        35f
                    )
                    it.height = height
                }

                // The picture frame is 15dp shorter than the cell width: 502 - 45 = 457 px at
                // density 3. The view with id fl_picture is cast to FrameLayout.
                val layoutParams = (ZeusTransformUtils.preCheckCast(itemView.findViewById<View>(ZeusTransformUtils.mapRes(
                    R.id.fl_picture,
                    "id", "fl_picture"
                )), FrameLayout::class.java, "jaldalix.plugin.screenrecord") as FrameLayout).layoutParams
                layoutParams?.let {
                    val height = itemWidth - ScreenRecordHelper.dpToPx(
                        ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                        15f
                    )
                    it.height = height
                }
            }
            holder = VideoViewHolder(itemView)
        } else {
            // 横屏布局
            val itemView = ZeusTransformUtils.inflate(
                LayoutInflater.from(
                    ZeusTransformUtils.preCheckCast(
                        ZeusTransformUtils.wrapperContext(
                            viewGroup.context,
                            "jaldalix.plugin.screenrecord"
                        ), Context::class.java, "jaldalix.plugin.screenrecord"
                    ) as Context
                ),
                ZeusTransformUtils.mapRes(
                    R.layout.union_layout_screen_record_video_item_land,
                    "layout", "union_layout_screen_record_video_item_land"
                ), viewGroup, false, "jaldalix.plugin.screenrecord"
            )

            // 设置item的宽高
            if (itemWidth == 0) {
                val screenWidth = getScreenWidth(
                    ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context
                )
                // Landscape width is a quarter of the screen width minus 168dp. For example, 2340
                // px at density 3 gives (2340 - 504) / 4 = 459 px.
                itemWidth = (screenWidth
                        - ScreenRecordHelper.dpToPx(
                    ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                    168f
                )) / 4
            }

            if (itemWidth > 0) {
                itemView.layoutParams?.let {
                    it.width = itemWidth
                }

                itemView.layoutParams?.let {
                    // Cell height is the width plus 30dp: 459 + 90 = 549 px at density 3.
                    val height = itemWidth + ScreenRecordHelper.dpToPx(
                        ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                        30f
                    )
                    it.height = height
                }

                val layoutParams = (ZeusTransformUtils.preCheckCast(itemView.findViewById<View>(ZeusTransformUtils.mapRes(
                    R.id.fl_picture,
                    "id", "fl_picture"
                )), FrameLayout::class.java, "jaldalix.plugin.screenrecord") as FrameLayout).layoutParams
                layoutParams?.let {
                    // Picture frame height is the width minus 16dp: 459 - 48 = 411 px at density
                    // 3.
                    val height = itemWidth - ScreenRecordHelper.dpToPx(
                        ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                        16f
                    )
                    it.height = height
                }
            }
            holder = VideoViewHolder(itemView)
        }

        return holder
    }

    /**
     * Fills a holder from videos[position]. A new listener is attached on every bind and captures
     * the position at bind time, so a click reports the index last bound to this view.
     */
    fun bindVideoItem(holder: VideoViewHolder, position: Int) {
        if (PatchProxy.proxy(arrayOf<Any?>(holder, position), this, changeQuickRedirect, false,
                "2574b6d7d6ba00fc11bc4f436d7cbc81") != null) {
            return
        }
        val context =
            ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(holder.itemView.context, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context
        val video =
            ZeusTransformUtils.preCheckCast(videos[position], Video::class.java, "jaldalix.plugin.screenrecord") as Video
        holder.itemView.setOnClickListener(
            ZeusTransformUtils.preCheckCast(
                VideoClickListener(
                    this,
                    position,
                    context,
                    video
                ), View.OnClickListener::class.java, "jaldalix.plugin.screenrecord"
            ) as View.OnClickListener?
        )

        // 加载缩略图
        val imageLoaderService =
            ZeusTransformUtils.preCheckCast(ServiceManager.getService(IImageLoaderService::class.java), IImageLoaderService::class.java, "jaldalix.plugin.screenrecord") as IImageLoaderService
        // The thumbnail is loaded from the video file path by the host image loader, with 10dp
        // rounded corners and center-crop scaling.
        val option = ImageOption.Builder()
            .roundCorner(ScreenRecordHelper.dpToPx(context, 10f))
            .scaleType(ImageView.ScaleType.CENTER_CROP)
            .build()
        imageLoaderService.loadBitmap(context, video.videoPath, holder.thumbnailView, option)

        // 录制时间
        holder.recordTimeView.text =
            ZeusTransformUtils.preCheckCast(video.videoName, CharSequence::class.java, "jaldalix.plugin.screenrecord") as CharSequence

        // 时长
        holder.durationView.text = ZeusTransformUtils.preCheckCast(
            VideoUtils.formatDuration(video.videoDuration),
            CharSequence::class.java,
            "jaldalix.plugin.screenrecord"
        ) as CharSequence

        // 红点
        val key = "video_red_dot_status_" + File(video.videoPath).name
        // The dot state is stored per file name only. A path ending in clip.mp4 reads the key
        // video_red_dot_status_clip.mp4, so files with the same name in different folders share
        // one state. The default of true shows the dot for any video that has no stored value.
        val showRedDot = CachedDataUtils.getBoolean(key, true)
        if (showRedDot) {
            holder.redDotView.visibility = View.VISIBLE
        } else {
            holder.redDotView.visibility = View.GONE
        }
    }

    /**
     * Returns the display width in pixels from the plugin's resources for the wrapped context, or
     * 0 when that context is null.
     */
    private fun getScreenWidth(context: Context?): Int {
        val result = PatchProxy.proxy(arrayOf<Any?>(context), this, changeQuickRedirect, false,
            "fef1bc4282cb65e8f2daacc701370dab")
        if (result != null) {
            return result.result as Int
        }
        val wrappedContext = ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context?
        return wrappedContext?.run {
            ZeusTransformUtils.getResources(this, "jaldalix.plugin.screenrecord").displayMetrics.widthPixels
        } ?: 0
    }

    /**
     * Looks up its four child views once, when the holder is built, so bindVideoItem only sets
     * values on stored references.
     */
    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 缩略图
        val thumbnailView: ImageView = ZeusTransformUtils.preCheckCast(view.findViewById<View>(
            ZeusTransformUtils.mapRes(
                R.id.iv_picture,
                "id", "iv_picture"
            )
        ), ImageView::class.java, "jaldalix.plugin.screenrecord") as ImageView

        // 录制时间
        val recordTimeView: TextView = ZeusTransformUtils.preCheckCast(view.findViewById<View>(
            ZeusTransformUtils.mapRes(
                R.id.tv_record_time,
                "id", "tv_record_time"
            )
        ), TextView::class.java, "jaldalix.plugin.screenrecord") as TextView

        // 时长
        val durationView: TextView = ZeusTransformUtils.preCheckCast(view.findViewById<View>(
            ZeusTransformUtils.mapRes(
                R.id.tv_duration,
                "id", "tv_duration"
            )
        ), TextView::class.java, "jaldalix.plugin.screenrecord") as TextView

        // 红点
        val redDotView: ImageView = ZeusTransformUtils.preCheckCast(view.findViewById<View>(
            ZeusTransformUtils.mapRes(
                R.id.iv_reddot,
                "id", "iv_reddot"
            )
        ), ImageView::class.java, "jaldalix.plugin.screenrecord") as ImageView

        companion object {
            @JvmField
            var changeQuickRedirect: ChangeQuickRedirect? = null
        }
    }

    /**
     * Passed to every PatchProxy.proxy call in this adapter.
     */
    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
    }
}
