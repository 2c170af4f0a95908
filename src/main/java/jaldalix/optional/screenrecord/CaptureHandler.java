/*
 * Records the screen into an MP4 file by feeding a MediaProjection virtual display into a
 * MediaRecorder surface. Each start and stop runs as a message on the looper given to the
 * constructor. Callers first pass size, dpi and output path through setConfig and the projection
 * through setMediaProject. They then call startRecorder, which stores the listener and posts
 * MSG_START, and stopRecord posts MSG_STOP. The recording flag and the recorder and display fields
 * are changed only on that looper, and each start failure or stop result goes to the callback,
 * which forwards it through CallbackWrapper.
 */
package jaldalix.optional.screenrecord;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.RecordHandler;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.IOException;

public class CaptureHandler extends Handler implements RecordHandler {

    private static final String TAG = "Record.CaptureHandler";

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Replaced on every startRecorder call, so start failures and the later stop result go to
     * whichever listener was stored last.
     */
    RecordCallback<String> callback;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    /**
     * Defaults used when setConfig was never called; in that case dpi stays 0 and outputPath null.
     */
    private int width = 720;
    private int height = 1080;
    private int dpi;
    private String outputPath;
    /**
     * True only between a successful mediaRecorder.start() and the next stopCapture; it guards
     * both a second start and a stop with nothing running.
     */
    private boolean recording = false;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;

    private static final int FRAME_RATE = 30;
    /**
     * That is 5 × 1024 × 1024 bits per second.
     */
    private static final int VIDEO_BIT_RATE = 5242880; // 5M

    public CaptureHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // When the patch proxy returns a result, the call was handled there and the normal body is
        // skipped; the same check opens the other methods.
        if (PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false,
                "f15b04357d1790b9f9456aca4cd7a7e8") != null) {
            return;
        }
        super.handleMessage(msg);
        // Other message codes fall through and are ignored.
        switch (msg.what) {
            case MSG_START:
                startCapture();
                break;
            case MSG_STOP:
                stopCapture();
                break;
        }
    }

    @Override
    public void stopRecord() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "8c4501927edb24ba90a090fc4cf486b1")
                != null) {
            return;
        }
        // Only posts MSG_STOP. The stop itself runs later on the handler's looper, so the outcome
        // arrives through the callback, not on return.
        sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void startRecorder(RecordCallback<String> listener) {
        if (PatchProxy.proxy(new Object[]{listener}, this, changeQuickRedirect, false,
                "e85831caa457c1a5aeca2f5a4be4c954") != null) {
            return;
        }
        // The listener passes through the Zeus wrapper here, and again in the CallbackWrapper
        // constructor, before being stored.
        RecordCallback wrappedListener = (RecordCallback) ZeusTransformUtils.wrapperContextForParams(listener,
                RecordCallback.class, "jaldalix.plugin.screenrecord");
        this.callback = new CallbackWrapper(this, wrappedListener);
        // The callback is set before the message is posted, so startCapture finds it when it
        // handles this MSG_START.
        sendEmptyMessage(MSG_START);
    }

    private void stopCapture() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "4a4ed2d143ccb2779ebed221c913f6f2")
                != null) {
            return;
        }
        if (!recording || mediaRecorder == null) {
            ALogger.i(TAG, "skip stop, running: " + recording + ", mediaRecorder:" + mediaRecorder);
            return;
        }
        ALogger.i(TAG, "stop recorder");
        // Cleared first. The projection's onStop fires after mediaProjection.stop() below and
        // posts another MSG_STOP, which then only logs a skip.
        recording = false;
        // Listeners are detached before stop() so the error listener stops logging while the
        // recorder is torn down.
        mediaRecorder.setOnErrorListener(null);
        mediaRecorder.setOnInfoListener(null);
        mediaRecorder.setPreviewDisplay(null);
        // stop() can throw, and then the file is not usable. The catch still releases the
        // recorder, keeps the display release and the projection stop running, and reports the
        // error instead of the path.
        RecordException stopError = null;
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        } catch (RuntimeException e) {
            ALogger.e(TAG, "mediaRecorder stop error", e);
            mediaRecorder.release();
            stopError = new RecordException(RecordException.mediaEncodeError, e.getMessage());
        }
        // Runs after either branch. The display exists here because recording only becomes true
        // after createVirtualDisplay has succeeded.
        virtualDisplay.release();
        mediaProjection.stop();
        // Success reports outputPath with a null error; failure reports a null path with the
        // mediaEncodeError.
        callback.onResult(stopError == null ? outputPath : null, stopError);
    }

    private void startCapture() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "dcf359b3fca1b1cca428b63d55b898fa")
                != null) {
            return;
        }
        // A start while recording is refused, so the running recorder and display are kept and
        // can still be stopped.
        if (recording) {
            // Because startRecorder replaced callback before posting MSG_START, this refusal goes
            // to the newest listener, and so will the stop result of the recording still running.
            callback.onResult(null, new RecordException(RecordException.currentStateRecording, "already recording"));
            return;
        }
        try {
            // From Android 14 a projection captures nothing until a callback is registered. When
            // the system stops the projection, the recording ends as on a stop request.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopRecord();
                }
            }, this);
            // A new recorder is built for each start. The setters follow the order MediaRecorder
            // requires: sources, then output format, then file, size and encoders, then prepare().
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    if (PatchProxy.proxy(new Object[]{mr, new Integer(what), new Integer(extra)}, this,
                            changeQuickRedirect, false, "5d50a56e6b01e71576f4a71c420a3a9c") != null) {
                        return;
                    }
                    // Errors are only logged. recording stays true, so the outcome is reported
                    // only when stopCapture runs.
                    ALogger.e(TAG, "mediaRecorder onError: " + what + " " + extra);
                }
            });
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            // Cut to even numbers, so 721 × 1081 becomes 720 × 1080, while the virtual display
            // below gets the raw values.
            mediaRecorder.setVideoSize(alignEven(width), alignEven(height));
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mediaRecorder.setVideoFrameRate(FRAME_RATE);
            mediaRecorder.prepare();
            // getSurface() is valid only after prepare(). The display mirrors into that surface
            // using the configured size and dpi.
            virtualDisplay = mediaProjection.createVirtualDisplay("OSDK#ScreenCapture",
                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, this);
            mediaRecorder.start();
            // Set last, so any exception above leaves recording false and a later start is not
            // refused.
            recording = true;
            ALogger.i(TAG, "start recorder");
        } catch (RuntimeException | IOException e) {
            ALogger.e(TAG, "mediaRecorder start error", e);
            // The recorder and display are released; on ones an earlier stop released, this does
            // nothing.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            callback.onResult(null, new RecordException(RecordException.mediaEncodeError, e.getMessage()));
        }
    }

    // Rounds down to the nearest even number.
    private int alignEven(int num) {
        // Integer division truncates toward zero. 1081 gives 540 * 2 = 1080, and a negative moves
        // up, so -3 gives -2.
        return num / 2 * 2;
    }

    @Override
    public void setConfig(int width, int height, int dpi, String outputPath) {
        if (PatchProxy.proxy(new Object[]{new Integer(width), new Integer(height), new Integer(dpi), outputPath}, this,
                changeQuickRedirect, false, "26900819c7a92c8253b6562c9f970d49") != null) {
            return;
        }
        // Only stored here; the values take effect at the next MSG_START, so a change during a
        // recording does not alter it.
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.outputPath = outputPath;
        ALogger.i(TAG, "setConfig, width=" + width + ", height=" + height + ", dpi=" + dpi + ", output=" + outputPath);
    }

    @Override
    public void setMediaProject(MediaProjection mediaProjection) {
        if (PatchProxy.proxy(new Object[]{mediaProjection}, this, changeQuickRedirect, false,
                "88fc78e6e6c6a575a71c40c80a9a4fee") != null) {
            return;
        }
        // Must be set before startRecorder, because startCapture registers its stop callback on
        // whatever projection is stored when MSG_START is handled.
        this.mediaProjection = mediaProjection;
        ALogger.i(TAG, "setMediaProject");
    }
}
