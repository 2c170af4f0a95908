/*
 * Floating result panel shown after a screen recording, added straight to the activity's window
 * manager in the bottom-end corner. show attaches it and posts a delayed fade of the save tip, and
 * hide detaches it and cancels pending runnables. Tapping the save icon passes the stored
 * RecordResult to the screen record service. On success the callback stores the video path, shows
 * a toast, and reveals either a sliding edit icon or a tips layout that fades away after a delay.
 * The edit icon and the edit/check label then open the video editor on that path, or the videos
 * page when no editor is available.
 */
package jaldalix.optional.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.common.host.framework.util.CustomToast;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate;
import com.bytedance.ttgame.tob.optional.videoeditor.api.IVideoEditorService;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.plugin.screenrecord.R;

import java.io.File;

public class RecordResultView extends FrameLayout implements View.OnClickListener, ActivityProvider {

    /**
     * True only between show adding the view and hide; hide checks it so removeView is not called
     * on a view that was never added.
     */
    public boolean showing = false;
    /**
     * Delayed fade-out of the save tip, posted by show and cancelled by hide.
     */
    private Runnable hideRunnable;
    /**
     * Fade-out of the tips layout, set and posted after a successful save when the edit icon path
     * is not taken; cancelled by hide.
     */
    private Runnable restoreRunnable;
    private WindowManager windowManager;

    /**
     * Extra dp added to the base margins in createLayoutParams; only read there, so setOffset must
     * run before show.
     */
    private int offsetY = 0;
    private int offsetX = 0;

    /**
     * Handed to saveRecord when the save icon is tapped.
     */
    private RecordResult recordResult;
    public Activity activity;
    private ImageView saveTipsIcon;
    private FrameLayout tipsLayout;
    private ImageView editIcon;
    /**
     * Path of the saved video, null until a save succeeds; the editor branches do nothing while it
     * is empty.
     */
    private String url;
    /**
     * Records whether show consumed RecordPrefs.autoRecorded; the save click reports it as "1" or
     * "0".
     */
    private boolean autoSaved;

    /**
     * Milliseconds before the save tip and the tips layout start fading out.
     */
    private static long autoHideDelay = 5000;

    private static long slideDuration = 500; // 动画时长（毫秒）
    private static long fadeDuration = 250;
    /**
     * In dp; converted with dpToPx before use as a translationX.
     */
    private static long slideOffset = 16; //偏移位移

    /**
     * The context is cast to Activity, so a non-activity context fails here; init then needs the
     * activity's window manager and inflater.
     */
    public RecordResultView(Context context, RecordResult result) {
        super((Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord"));
        activity = ZeusTransformUtils.wrapperContext2Activity((Activity) ZeusTransformUtils.preCheckCast(getContext(), Activity.class, "jaldalix.plugin.screenrecord"), "jaldalix.plugin.screenrecord");
        this.recordResult = result;
        init();
    }

    /**
     * Static accessors and setters let the anonymous runnables and the save callback read and
     * write the private fields; each returns the stored value.
     */
    public static ImageView getSaveTipsIcon(RecordResultView obj) {
        return obj.saveTipsIcon;
    }

    public static Runnable setRestoreRunnable(RecordResultView obj, Runnable runnable) {
        // The runnable is passed through ZeusTransformUtils.wrapperContextForParams before it is
        // stored and returned.
        return obj.restoreRunnable = (Runnable) ZeusTransformUtils.wrapperContextForParams(runnable, Runnable.class, "jaldalix.plugin.screenrecord");
    }

    public static String setUrl(RecordResultView obj, String str) {
        obj.url = str;
        return str;
    }

    public static FrameLayout getTipsLayout(RecordResultView obj) {
        return obj.tipsLayout;
    }

    public static String getUrl(RecordResultView obj) {
        return obj.url;
    }

    public static ImageView getEditIcon(RecordResultView obj) {
        return obj.editIcon;
    }

    public static Runnable getRestoreRunnable(RecordResultView obj) {
        return obj.restoreRunnable;
    }

    public static long getSlideDuration() {
        return slideDuration;
    }

    public static long getSlideOffset() {
        return slideOffset;
    }

    public static long getFadeDuration() {
        return fadeDuration;
    }

    public static long getAutoHideDelay() {
        return autoHideDelay;
    }

    /**
     * Inflates the layout into this view and wires click handling. It keeps the tips layout and
     * edit icon hidden until a save succeeds, and starts the save tip's fade-in.
     */
    private void init() {
        windowManager = activity.getWindowManager();
        LayoutInflater inflater = (LayoutInflater) ZeusTransformUtils.preCheckCast(activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), LayoutInflater.class, "jaldalix.plugin.screenrecord");
        View view = ZeusTransformUtils.inflate(inflater, ZeusTransformUtils.mapRes(R.layout.jaldalix_record_save_videos, "layout", "jaldalix_record_save_videos"), this, "jaldalix.plugin.screenrecord");
        tipsLayout = (FrameLayout) ZeusTransformUtils.preCheckCast(view.findViewById(ZeusTransformUtils.mapRes(R.id.rl_check_tips, "id", "rl_check_tips")), FrameLayout.class, "jaldalix.plugin.screenrecord");
        // GONE until the save callback shows it.
        tipsLayout.setVisibility(GONE);
        editIcon = (ImageView) ZeusTransformUtils.preCheckCast(view.findViewById(ZeusTransformUtils.mapRes(R.id.iv_edit_icon, "id", "iv_edit_icon")), ImageView.class, "jaldalix.plugin.screenrecord");
        // GONE until a save succeeds and the editor is both enabled and available.
        editIcon.setVisibility(GONE);
        editIcon.setOnClickListener(this);
        TextView videoCheck = (TextView) ZeusTransformUtils.preCheckCast(view.findViewById(ZeusTransformUtils.mapRes(R.id.tv_record_edit, "id", "tv_record_edit")), TextView.class, "jaldalix.plugin.screenrecord");
        // Without an editor the label switches to the check-videos text, matching the onClick
        // branch that opens the videos page instead.
        if (!ScreenRecordHelper.INSTANCE.isVideoEditorAvailable()) {
            videoCheck.setText(ZeusTransformUtils.getResources(this, "jaldalix.plugin.screenrecord").getText(ZeusTransformUtils.mapRes(R.string.union_record_check_videos, "string", "union_record_check_videos")));
        }
        videoCheck.setOnClickListener(this);
        saveTipsIcon = (ImageView) ZeusTransformUtils.preCheckCast(view.findViewById(ZeusTransformUtils.mapRes(R.id.iv_save_tips, "id", "iv_save_tips")), ImageView.class, "jaldalix.plugin.screenrecord");
        // Starts fully transparent and fades to opaque over fadeDuration (250 ms).
        saveTipsIcon.setAlpha(0f);
        saveTipsIcon.animate().alpha(1f).setDuration(fadeDuration);
        ImageView saveIcon = (ImageView) ZeusTransformUtils.preCheckCast(view.findViewById(ZeusTransformUtils.mapRes(R.id.iv_save_icon, "id", "iv_save_icon")), ImageView.class, "jaldalix.plugin.screenrecord");
        saveIcon.setOnClickListener(this);
    }

    private IScreenRecordUiService getScreenRecordUiService() {
        return (IScreenRecordUiService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(IScreenRecordUiService.class), IScreenRecordUiService.class, "jaldalix.plugin.screenrecord");
    }

    /**
     * Returns without adding anything when activity is null. RecordPrefs.autoRecorded is reset
     * once read, so only the first panel shown after an auto recording keeps the save tip and
     * reports "1".
     */
    public void show() {
        if (activity == null) {
            return;
        }
        windowManager.addView(this, createLayoutParams(activity));
        showing = true;

        if (RecordPrefs.autoRecorded) {
            RecordPrefs.autoRecorded = false;
            autoSaved = true;
            ScreenRecordReporter.reportShow("game_result", "auto_recorded", "1");
        } else {
            // The tip is hidden at once; the delayed fade below still runs, but the icon's
            // visibility is never set back to VISIBLE, so it stays hidden.
            saveTipsIcon.setVisibility(INVISIBLE);
            autoSaved = false;
            ScreenRecordReporter.reportShow("game_result", "auto_recorded", "0");
        }

        // Fade out the save tip after a delay
        postDelayed(hideRunnable = new Runnable() {
            @Override
            public void run() {
                getSaveTipsIcon(RecordResultView.this).setAlpha(1f);
                getSaveTipsIcon(RecordResultView.this).animate().alpha(0f).setDuration(fadeDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        getSaveTipsIcon(RecordResultView.this).setVisibility(INVISIBLE);
                    }
                });
            }
        }, autoHideDelay);
    }

    /**
     * Exceptions from removeView are caught and printed, so hide does not throw. windowManager is
     * cleared and showing reset, and both pending runnables are removed from this view's queue.
     */
    public void hide() {
        if (windowManager != null && showing) {
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        windowManager = null;
        showing = false;
        removeCallbacks(hideRunnable);
        removeCallbacks(restoreRunnable);
    }

    /**
     * Builds an application-type window that wraps its content and is anchored to the bottom-end
     * corner, so x and y are distances from the end and bottom edges.
     */
    private WindowManager.LayoutParams createLayoutParams(Context activity) {
        Context context = ((Context) ZeusTransformUtils.wrapperContextForParams(activity, Context.class, "jaldalix.plugin.screenrecord"));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the activity window underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // From API 28 the display-cutout mode is copied from the activity's window, so the panel
        // lays out around a notch the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.activity != null) {
            params.layoutInDisplayCutoutMode = this.activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // Example: portrait with offsets 0,0 gives 20 dp from both edges; landscape with offsetX
        // 10 and offsetY 0 gives 70 dp from the end and 12 dp from the bottom.
        if (ScreenRecordHelper.INSTANCE.isSensorPortrait()) {
            params.x = ScreenRecordHelper.INSTANCE.dpToPx(context, offsetX + 20);
            params.y = ScreenRecordHelper.INSTANCE.dpToPx(context, offsetY + 20);
        } else {
            params.x = ScreenRecordHelper.INSTANCE.dpToPx(context, offsetX + 60);
            params.y = ScreenRecordHelper.INSTANCE.dpToPx(context, offsetY + 12);
        }

        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Dispatches on the clicked view's id, compared against each mapped resource id. The label
     * opens the editor or the videos page, the save icon starts a save, and the edit icon opens
     * the editor.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Looked up on every click but only used to get the editor output directory.
        RecordFileManageService fileManageService = (RecordFileManageService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(RecordFileManageService.class), RecordFileManageService.class, "jaldalix.plugin.screenrecord");
        if (id == ZeusTransformUtils.mapRes(R.id.tv_record_edit, "id", "tv_record_edit")) {
            if (ScreenRecordHelper.INSTANCE.isVideoEditorAvailable()) {
                // Before any successful save url is null, so tapping the label does nothing and
                // reports nothing.
                if (!TextUtils.isEmpty(url)) {
                    IVideoEditorService videoEditorService = (IVideoEditorService) ZeusTransformUtils.preCheckCast(GBCommonSDK.getService(IVideoEditorService.class), IVideoEditorService.class, "jaldalix.plugin.screenrecord");
                    videoEditorService.startVideoEditor((Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord"), url, fileManageService.getEditorDir((Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord")), "game_result");
                    ScreenRecordReporter.reportClick("game_result", "video_edit", "0");
                    ScreenRecordReporter.reportVideoClick("game_result", RecordFileUtils.getVideoInfo(new File(url)));
                }
            } else {
                IScreenRecordUiService screenRecordUiService = getScreenRecordUiService();
                if (screenRecordUiService != null) {
                    // Called with null and only when the service lookup returned one.
                    screenRecordUiService.openVideosPage(null);
                }
                ScreenRecordReporter.reportClick("game_result", "video_check", "0");
            }

        } else if (id == ZeusTransformUtils.mapRes(R.id.iv_save_icon, "id", "iv_save_icon")) {
            if(autoSaved) {
                ScreenRecordReporter.reportClick("game_result", "save", "1");
            }else {
                ScreenRecordReporter.reportClick("game_result", "save", "0");
            }
            IScreenRecordService recordService = (IScreenRecordService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(IScreenRecordService.class), IScreenRecordService.class, "jaldalix.plugin.screenrecord");
            if (recordService != null) {
                // The callback is wrapped in RecordCallbackDelegate before being handed to
                // saveRecord.
                recordService.saveRecord(this.recordResult, new RecordCallbackDelegate<Video>(new RecordCallback<Video>() {
                    @Override
                    public void onResult(Video video, RecordException e) {
                        // Success needs a non-null video and no exception; anything else goes to
                        // showError, which may receive a null exception when only the video is
                        // missing.
                        if (video != null && e == null) {
                            setUrl(RecordResultView.this, video.getVideoPath());
                            CustomToast.showToast(activity, activity.getString(ZeusTransformUtils.mapRes(R.string.union_screen_record_save_success, "string", "union_screen_record_save_success")));
                            // The toast shows on every successful save. The rest is skipped while
                            // the tips layout is VISIBLE or the returned path is empty. After
                            // fade-out the layout is INVISIBLE, not VISIBLE, so a later save can
                            // show it again.
                            if (getTipsLayout(RecordResultView.this).getVisibility() == View.VISIBLE || TextUtils.isEmpty(getUrl(RecordResultView.this))) {
                                return;
                            }
                            if (ScreenRecordHelper.INSTANCE.isVideoEditorAvailable()) {
                                ScreenRecordReporter.reportShow("game_result", "video_edit", "0");
                                ScreenRecordReporter.reportVideoShow("game_result", RecordFileUtils.getVideoInfo(new File(getUrl(RecordResultView.this))));
                            } else {
                                ScreenRecordReporter.reportShow("game_result", "video_check", "0");
                            }
                            // The save tip is hidden once a save succeeds, whichever branch
                            // follows.
                            getSaveTipsIcon(RecordResultView.this).setVisibility(INVISIBLE);
                            // The edit icon needs both the enabled and the available flag;
                            // otherwise the tips layout is used.
                            if (ScreenRecordHelper.INSTANCE.isEditorEnabled() && ScreenRecordHelper.INSTANCE.isVideoEditorAvailable()) {
                                // Stops a second save from replaying the slide-in once the icon is
                                // already shown.
                                if (getEditIcon(RecordResultView.this).getVisibility() == View.VISIBLE) {
                                    return;
                                }
                                getEditIcon(RecordResultView.this).setVisibility(VISIBLE);
                                getEditIcon(RecordResultView.this).setAlpha(0f);
                                // Negative translationX moves the icon toward the start by
                                // slideOffset (16 dp as pixels) while it fades in over 500 ms.
                                getEditIcon(RecordResultView.this).animate().translationX(-ScreenRecordHelper.INSTANCE.dpToPx(activity, getSlideOffset())).alpha(1f).setDuration(getSlideDuration());
                            } else {
                                getTipsLayout(RecordResultView.this).setVisibility(VISIBLE);
                                getTipsLayout(RecordResultView.this).setAlpha(0f);
                                getTipsLayout(RecordResultView.this).animate().alpha(1f).setDuration(getFadeDuration());
                                // Each pass through here replaces restoreRunnable, so hide cancels
                                // only the most recently stored one.
                                setRestoreRunnable(RecordResultView.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        getTipsLayout(RecordResultView.this).setAlpha(1f);
                                        getTipsLayout(RecordResultView.this).animate().alpha(0f).setDuration(getFadeDuration()).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                getTipsLayout(RecordResultView.this).setVisibility(INVISIBLE);
                                            }
                                        });
                                    }
                                });
                                // The tips layout starts fading out 5000 ms after it appears.
                                postDelayed(getRestoreRunnable(RecordResultView.this), getAutoHideDelay());
                            }
                        } else {
                            RecordErrorsKt.showError(activity, e);
                        }
                    }
                }));
            }
        } else if (id == ZeusTransformUtils.mapRes(R.id.iv_edit_icon, "id", "iv_edit_icon")) {
            // The icon only becomes visible after a save that set url, but the empty check still
            // guards a direct call.
            if (!TextUtils.isEmpty(url)) {
                IVideoEditorService videoEditorService = (IVideoEditorService) ZeusTransformUtils.preCheckCast(GBCommonSDK.getService(IVideoEditorService.class), IVideoEditorService.class, "jaldalix.plugin.screenrecord");
                videoEditorService.startVideoEditor((Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord"), url, fileManageService.getEditorDir((Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord")), "game_result");
                ScreenRecordReporter.reportClick("game_result", "video_edit", "0");
                ScreenRecordReporter.reportVideoClick("game_result", RecordFileUtils.getVideoInfo(new File(url)));
            }
        }
    }

    /**
     * Note the parameter order, y then x.
     */
    public void setOffset(int y, int x) {
        this.offsetY = y;
        this.offsetX = x;
    }

    /**
     * Implements ActivityProvider by returning the activity resolved in the constructor.
     */
    @Override
    public Activity getActivity() {
        return activity;
    }
}
