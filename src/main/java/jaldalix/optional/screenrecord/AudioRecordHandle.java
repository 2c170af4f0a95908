package jaldalix.optional.screenrecord;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One audio record as the audio hook sees it: the PCM format it asks for (16-bit, the config's
 * sample rate and channels, chunks of at most bufferSize bytes) and the sink it feeds. The hook
 * calls onStart once it has started, onAudioData for each chunk the game plays and onStop when it
 * is stopped.
 */
public class AudioRecordHandle {
    private final AudioEncoderConfig config;
    private final int bufferSize;
    private final BaseEncoder sink;
    private final Callback callback;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    AudioRecordHandle(AudioEncoderConfig config, int bufferSize, BaseEncoder sink, Callback callback) {
        this.config = config;
        this.bufferSize = bufferSize;
        this.sink = sink;
        this.callback = callback;
    }

    public int getSampleRate() {
        return config.getSampleRate();
    }

    public int getChannelCount() {
        return config.getChannelCount();
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /** Prepares the sink with the config and marks it running; event 130001 tells the record started. */
    public void onStart() {
        sink.prepare(config, callback);
        sink.setRunning(true);
        sink.notifyEvent(130001, config.getOutputPath());
    }

    /**
     * Passes a chunk of PCM to the sink, stamped with the active clock (paused time left out), as
     * long as the sink runs.
     */
    public void onAudioData(byte[] pcm, int size) {
        if (stopped.get() || !sink.isRunning() || pcm == null || size <= 0) {
            return;
        }
        sink.encode(AudioBuffer.obtain(pcm, size, Clock.activeNanos() / 1000));
    }

    /** Ends the record: EOS lets the sink finish its output, then the sink is stopped. */
    public void onStop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        sink.setRunning(false);
        sink.encode(AudioBuffer.EOS);
        sink.stop(false);
    }
}
