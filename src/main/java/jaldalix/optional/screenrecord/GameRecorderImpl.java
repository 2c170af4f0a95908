/*
 * Runs one recording session at a time and keeps its video and audio parts in fields.
 * startRecording builds a CombinedRecordResult, then starts a GL recorder through game capture and
 * an audio record through the audio hook, depending on media type. Both parts get muxerFactory, so
 * they can write one file. Each part's callbacks store results in the session, stop their own part
 * and call notifyFinished. notifyFinished reports to the caller once the session is over, then
 * clears it. Pause and resume act on capture only, while stop and release end both parts.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.gamerecord.monitor.UlienDefaultMonitorImpl;
import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.UlienAudioError;
import com.bytedance.ttgame.record.UlienAudioEvent;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;
import com.bytedance.ttgame.record.video.gl.GLRecorder;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.File;

public class GameRecorderImpl extends GameRecorder {
    private static final String TAG = "GameRecorderImpl";
    private GLRecorder glRecorder;
    private BaseEncoder audioSink;
    private AudioRecordHandle audioRecord;
    private GameCapture gameCapture;
    /**
     * Non-null from a start until notifyFinished delivers the result. Callbacks check it because
     * they can run after it was cleared.
     */
    private CombinedRecordResult recordSession;

    /**
     * Caches one muxer and returns it for its own path until it is released, so the video recorder
     * and the audio encoder write into the same file. A muxer an earlier recording left unreleased
     * does not take a new recording's path.
     */
    private final MuxerWrapper.MuxerFactory muxerFactory = new MuxerWrapper.MuxerFactory() {
        // Holds the last muxer made. Because the factory is shared by every session of this
        // recorder, a later session can reuse it only if it is unreleased and has the same path.
        MuxerWrapper muxer = null;

        @Override
        public MuxerWrapper create(String filePath) {
            if (muxer != null && !muxer.isReleased() && muxer.getPath().equals(filePath)) {
                return muxer;
            }

            // Reads the current session, so it must only be called while one exists. It uses the
            // config's raw mediaType: VIDEO_FIRST gets an AvSyncMuxerWrapper unless muxer mode is
            // 1, VIDEO_ONLY gets a VideoMuxerWrapper, and any other type gets a plain
            // MuxerWrapper.
            final MediaType mediaType = recordSession.config.mediaType;
            if (mediaType == MediaType.VIDEO_FIRST) {
                if (recordSession.config.getMuxerMode() != 1) {
                    muxer = new AvSyncMuxerWrapper(filePath);
                } else {
                    muxer = new VideoMuxerWrapper(filePath);
                }
            } else if (mediaType == MediaType.VIDEO_ONLY) {
                muxer = new VideoMuxerWrapper(filePath);
            } else {
                muxer = new MuxerWrapper(filePath);
            }
            return muxer;
        }
    };

    public GameRecorderImpl() {
        // deviceId and hostInfo are read here once, so setter calls made after construction do not
        // change this monitor.
        MonitorManager.getInstance().setMonitorImpl(new UlienDefaultMonitorImpl(deviceId, hostInfo));
        Context context = (Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getAppContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord");
        gameCapture = GameCapture.create(context);
    }

    @Override
    public void startRecording(RecordConfig config) {
        // On a null config or an empty path, returns with nothing started and no event sent.
        if (config == null
                || config.filePath == null
                || config.filePath.isEmpty()) {
            return;
        }

        // A second start is ignored while the video capture or the audio record of the last one
        // is still running, also before its first frame and after its other part ended.
        if (recordSession != null && (glRecorder != null || audioRecord != null)) {
            return;
        }

        // The start event is flushed before any part starts, so it is sent even when a part fails
        // right after.
        EventConstants.newMonitorEvent("ulien_recorder_start_recording")
                .put("media_type", config.mediaType)
                .put("v_quality", config.captureConfig.captureQuality())
                .put("audio_codec", config.audioCodec)
                .putLong("fps", config.captureConfig.captureVideoFPS().expectCaptureFPS)
                .putDouble("fps_amplitude", config.captureConfig.captureVideoFPS().upAmplitude)
                .flush();

        recordSession = new CombinedRecordResult(config);
        // The resolved type picks the parts: VIDEO_FIRST starts both, VIDEO_ONLY only video, and
        // AUDIO_ONLY only audio.
        final MediaType mediaType = recordSession.config.resolveMediaType();
        // start video record
        if (mediaType == MediaType.VIDEO_FIRST || mediaType == MediaType.VIDEO_ONLY) {
            final GLRecorder.Config glConfig = new GLRecorder.Config() {
                @Override
                public String getFilePath() {
                    // Reads recordSession each time it is asked, so it gives the path of whichever
                    // session is current at that moment.
                    return recordSession.config.filePath;
                }
            };
            glRecorder = new GLRecorder(glConfig, new GLRecorder.Listener() {
                // Captured at start, so this session's callbacks reach this config's listener even
                // after recordSession is cleared.
                final RecordListener target = recordSession.config.listener;

                @Override
                public void onResult(RecordResult result) {
                    if (recordSession != null) {
                        recordSession.videoResult = result;
                    }

                    // Capture is stopped and glRecorder cleared before the listener runs, so the
                    // listener sees the video part as ended.
                    stopVideoCapture();
                    notifyFinished((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"));
                }

                @Override
                public void onEvent(UlienEvent event) {
                    // Event code 5 marks the video part finished in the session. Every event is
                    // still forwarded, including that one.
                    if (event.code == 5 && recordSession != null) {
                        recordSession.videoFinished = true;
                    }

                    notifyEvent((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"), event);
                }

                @Override
                public void onError(UlienError error) {
                    // An error stops capture and is forwarded, but it does not go through
                    // notifyFinished, so no result is delivered from here.
                    stopVideoCapture();
                    notifyError((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"), error);
                }
            }, muxerFactory);
            gameCapture.startCapture(recordSession.config.captureConfig, glRecorder);
        }

        // start audio record
        if (mediaType == MediaType.VIDEO_FIRST || mediaType == MediaType.AUDIO_ONLY) {
            final Callback callback = new Callback() {
                final RecordListener target = recordSession.config.listener;

                @Override
                public void onComplete(boolean success, String pathName) {
                    // Skipped when no session is active; audioResult itself is set just before the
                    // audio hook starts.
                    if (recordSession != null && recordSession.audioResult != null) {
                        recordSession.audioResult.success = success;
                        recordSession.audioResult.filePath = pathName;
                        // code is set to 0 only on success. On failure it keeps any code onError
                        // stored earlier.
                        if (success) {
                            recordSession.audioResult.code = 0;
                        }
                        recordSession.audioResult.over = true;
                    }

                    stopAudioRecord();
                    notifyFinished((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"));
                }

                @Override
                public void onError(int code, String msg) {
                    if (recordSession != null && recordSession.audioResult != null) {
                        recordSession.audioResult.code = code;
                    }

                    stopAudioRecord();
                    notifyError((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"), new UlienAudioError(code, msg));
                }

                @Override
                public void onEvent(int code, Object extra) {
                    // Event code 130001 marks the audio part finished in the session. All events
                    // are forwarded.
                    if (code == 130001 && recordSession != null) {
                        recordSession.audioFinished = true;
                    }

                    notifyEvent((RecordListener) ZeusTransformUtils.wrapperContextForParams(target, RecordListener.class, "jaldalix.plugin.screenrecord"), new UlienAudioEvent(code, extra));
                }
            };

            // audioCodec 1 writes a WAV file beside the output. Codec 3 feeds a MuxerAudioSource,
            // and any other value an AAC encoder; those two go through the shared muxer factory.
            if (recordSession.config.audioCodec == 1) {
                audioSink = new WavFileEncoder();
                String fileName = recordSession.config.filePath;
                File outputFile = new File(fileName);
                String baseName = outputFile.getName();
                String parentDir = outputFile.getParent();

                // The WAV name replaces the extension of the output name. For example,
                // /data/out/clip.mp4 becomes /data/out/clip.wav. A name with no dot after its
                // first character gets .wav appended: /data/out/clip becomes clip.wav, and
                // /data/out/.hidden becomes .hidden.wav.
                fileName = fileName + ".wav";
                int pos = baseName.lastIndexOf(".");
                if (pos > 0) {
                    fileName = parentDir + File.separator + baseName.substring(0, pos) + ".wav";
                }

                WavFileUtils.prepareFile(fileName);
                audioRecord = AudioRecordFactory.createWavRecord(
                        fileName,
                        audioSink,
                        callback
                );
            } else if (recordSession.config.audioCodec == 3) {
                audioSink = new MuxerAudioSource(muxerFactory);
                ((AudioInputConfigurable) ZeusTransformUtils.preCheckCast(audioSink, AudioInputConfigurable.class, "jaldalix.plugin.screenrecord")).setAudioOnly(mediaType == MediaType.AUDIO_ONLY);
                audioRecord = AudioRecordFactory.createRecord(
                        262144,
                        1,
                        recordSession.config.filePath,
                        audioSink,
                        callback
                );
            } else {
                audioSink = new SyncAACEncoder(muxerFactory);
                ((AudioInputConfigurable) ZeusTransformUtils.preCheckCast(audioSink, AudioInputConfigurable.class, "jaldalix.plugin.screenrecord")).setAudioOnly(mediaType == MediaType.AUDIO_ONLY);
                audioRecord = AudioRecordFactory.createRecord(
                        262144,
                        1,
                        recordSession.config.filePath,
                        audioSink,
                        callback
                );
            }
            // Created before the hook starts, so callbacks fired during or after startRecord find
            // a result to fill.
            recordSession.audioResult = new CombinedRecordResult.AudioRecordResult(false, "");
            int code = AudioHook.startRecord(audioRecord);
            if (code != 0) {
                // report the failure, then finish the audio part; with audio alone that part
                // decides when the session is over (no 130001 start event will come)
                if (mediaType == MediaType.AUDIO_ONLY) {
                    recordSession.audioFinished = true;
                }
                callback.onError(code, "start audio record failed");
                // onError stores the code, and onComplete then marks the result over as failed,
                // stops the record and tries to report.
                callback.onComplete(false, "");
            }
        }
    }

    @Override
    public void pauseRecording() {
        // only the video capture is paused
        EventConstants.newApiCallEvent("ulien_recorder_pause_recording").flush();
        gameCapture.pauseCapture();
    }

    @Override
    public void resumeRecording() {
        EventConstants.newApiCallEvent("ulien_recorder_resume_recording").flush();
        // As with pause, only capture is resumed; the audio record is not touched.
        gameCapture.resumeCapture();
    }

    @Override
    public void stopRecording() {
        EventConstants.newApiCallEvent("ulien_recorder_stop_recording").flush();
        // The listener gets a result only through the parts' own callbacks, not from this method.
        stopVideoCapture();
        stopAudioRecord();
    }

    private void stopVideoCapture() {
        // The null check makes a second stop a no-op, for example a callback stop after
        // stopRecording.
        if (glRecorder != null) {
            gameCapture.stopCapture(glRecorder);
            glRecorder = null;
        }
    }

    private void stopAudioRecord() {
        if (audioSink != null) {
            // The sink is stopped before the hook's record is stopped, and both fields are
            // cleared. That lets a new start pass the guard in startRecording.
            audioSink.setRunning(false);
            audioSink = null;
        }

        if (audioRecord != null) {
            AudioHook.stopRecord(audioRecord);
            audioRecord = null;
        }
    }


    private void notifyFinished(RecordListener listener) {
        listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
        // Nothing is reported until the session says it is over. Because the session is cleared
        // after delivery, any later call returns here.
        if (listener == null || recordSession == null || !recordSession.isOver()) {
            return;
        }
        RecordConfig config = recordSession.config;

        EventConstants.newMonitorEvent("ulien_recorder_recoding_result")
                .put("media_type", config.mediaType)
                .put("v_quality", config.captureConfig.captureQuality())
                .put("audio_codec", config.audioCodec)
                .putLong("fps", config.captureConfig.captureVideoFPS().expectCaptureFPS)
                .putDouble("fps_amplitude", config.captureConfig.captureVideoFPS().upAmplitude)
                .put("result", recordSession.isSuccess())
                .put("v_result", recordSession.videoResult == null ? Integer.MIN_VALUE : recordSession.videoResult.getResultCode())
                .put("a_result", recordSession.audioResult == null ? Integer.MIN_VALUE : recordSession.audioResult.code)
                .flush();

        listener.onRecordResult(recordSession);
        // Clearing ends the session: isRecording then returns false, and late callbacks skip their
        // session updates.
        recordSession = null;
    }

    private void notifyEvent(RecordListener listener, UlienEvent event) {
        listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    private void notifyError(RecordListener listener, UlienError error) {
        listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public boolean isRecording() {
        if (recordSession != null && recordSession.config != null) {
            // Uses the config's mediaType as given. Video types need capture not stopped and the
            // GL recorder recording, AUDIO_ONLY needs a running sink, and any other type gives
            // false.
            MediaType mediaType = recordSession.config.mediaType;
            if (mediaType == MediaType.VIDEO_FIRST || mediaType == MediaType.VIDEO_ONLY) {
                return !gameCapture.isStopped() && glRecorder != null && glRecorder.isRecording();
            } else if (mediaType == MediaType.AUDIO_ONLY) {
                return audioSink != null && audioSink.isRunning();
            }
        }

        return false;
    }

    @Override
    public void release() {
        // Only stops recording. The static instance stays in place and can start again.
        stopRecording();
    }
}
