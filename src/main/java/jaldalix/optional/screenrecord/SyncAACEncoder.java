/*
 * Encodes audio buffers with a MediaCodec in synchronous mode on the base class's handler thread
 * and writes the encoded samples to a muxer. onPrepare starts the codec and caches its buffer
 * arrays. Each encodeData call waits for a free input buffer, copies one chunk in, and drains
 * whatever output is ready. The EOS sentinel is queued with the end-of-stream flag, and the drain
 * then keeps polling until the codec reports end of stream; only after that is onEncodeFinished
 * called.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.audio.AudioHook;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * To perform audio encoding using synchronous operation,
 * you must prepare the data first and then call the
 * {@link Encoder#encode(AudioBuffer)} interface for encoding
 * After the data is encoded, call{@link Encoder#stop(boolean)} to terminate encoding
 *
 */
public class SyncAACEncoder extends AudioInputConfigurable {
    private static final String TAG = "SyncAACEncoder";

    protected static final int TIMEOUT_US = 100;
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Makes the start event fire once per instance, on the first buffer that is not dropped.
     */
    private final AtomicBoolean startNotified = new AtomicBoolean(false);
    private long dequeueTimeoutUs = 100; // 100 us
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    public SyncAACEncoder() {
        super();
    }

    public SyncAACEncoder(MuxerWrapper muxerWrapper) {
        super(muxerWrapper);
    }

    public SyncAACEncoder(MuxerWrapper.MuxerFactory muxerFactory) {
        super((MuxerWrapper.MuxerFactory) ZeusTransformUtils.wrapperContextForParams(muxerFactory, MuxerWrapper.MuxerFactory.class, "jaldalix.plugin.screenrecord"));
    }

    public SyncAACEncoder(String outputPath) {
        super(outputPath);
    }

    @Override
    public void onPrepare() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "55734d096c956aae399b7d63174653ab")
                != null) {
            return;
        }
        super.onPrepare();
        try {
            outputEos = false;
            bufferInfo = new MediaCodec.BufferInfo();
            Logger.d(TAG, "media codec start");
            mediaCodec.start();

            // Fetched after start; encodeData and drainOutputs index these arrays with the indices
            // the codec returns.
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
            state = State.ENCODING;
        } catch (Exception e) {
            // A failure leaves the encoder in ERROR, so encodeData skips later buffers, and the
            // dispatcher follows the error with a failed completion.
            state = State.ERROR;
            e.printStackTrace();
            Logger.e(TAG, "handlePrepare() MediaCodec error ", e);
            notifyError(130005, e.getMessage());
        }
    }

    @Override
    public void encodeData(AudioBuffer audioBuffer) {
        if (PatchProxy.proxy(new Object[]{audioBuffer}, this, changeQuickRedirect, false,
                "b2e39ecc82d1f3463c125baa171344fb") != null) {
            return;
        }
        // EOS is recognised by identity, so only the shared AudioBuffer.EOS instance ends the
        // stream.
        boolean isEos = audioBuffer == AudioBuffer.EOS;
        // Only ENCODING or STOPPING reach the codec; in PREPARE or ERROR the buffer is just
        // recycled below.
        if (state.compareTo(State.ENCODING) >= 0) {
            // A presentation time of -1, or ElapsedTimer reporting running, drops the chunk; EOS
            // is never dropped, so the stream can still finish.
            boolean drop = !isEos && (audioBuffer.presentationTimeUs == -1 || ElapsedTimer.isRunning());
            if (drop) {
                if (AudioHook.isDebug()) {
                    Logger.d(TAG, "handleEncode: SUSPEND, drop audio");
                }
            } else {
                if (startNotified.compareAndSet(false, true)) {
                    notifyEvent(130002, "");
                }
                boolean queued = false;
                // Retries until the chunk is queued, draining between tries so codec buffers free
                // up and an input slot can open; it also stops once the output has reached end of
                // stream.
                while (!queued && !outputEos) {
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputBufferIndex >= 0) {
                        queued = true;
                        if (isEos) {
                            Logger.d(TAG, "send EOS to encoder");
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            // With pts mode 0 the caller's timestamp is replaced by a computed
                            // one; any other mode keeps it.
                            if (((AudioInputEncoderConfig) ZeusTransformUtils.preCheckCast(config, AudioInputEncoderConfig.class, "jaldalix.plugin.screenrecord")).getPtsMode() == 0) {
                                audioBuffer.presentationTimeUs = computePresentationTimeUs();
                            }
                            ByteBuffer buffer = inputBuffers[inputBufferIndex];
                            ((Buffer) buffer).clear();
                            buffer.put(audioBuffer.data, 0, audioBuffer.size);

                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, audioBuffer.size, audioBuffer.presentationTimeUs, 0);
                            totalBytes += audioBuffer.size;
                        }
                    } else {
                        Logger.d(TAG, "inputBuffer not available");
                    }
                    drainOutputs(isEos);
                }
            }
        }

        // The chunk's bytes now sit in the codec, so the instance goes back to the pool; EOS is
        // shared and is not recycled.
        if (!isEos) {
            AudioBuffer.recycle(audioBuffer);
        }
        // Finishes only when the EOS input has come out as EOS output; if the single drain after
        // queuing EOS returned early, no finish happens here.
        if (isEos && outputEos) {
            onEncodeFinished(true);
        }
    }

    private void drainOutputs(boolean eos) {
        if (PatchProxy.proxy(new Object[]{new Byte(eos ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false,
                "5fdc4ce6431b832942e7be838de9ebbc") != null) {
            return;
        }
        if (outputEos) {
            return;
        }
        // info is the same object as bufferInfo, so the flags and sizes read below are the ones
        // this dequeue just filled.
        MediaCodec.BufferInfo info = this.bufferInfo;
        while (true) {
            info.set(0, 0, 0, 0);
            int outputBuffersIndex = mediaCodec.dequeueOutputBuffer(info, dequeueTimeoutUs);
            if (outputBuffersIndex >= 0) {
                if (muxer.ensureStarted() && audioTrack >= 0) {
                    // Codec config output is skipped by zeroing its size, so only encoded audio
                    // reaches the muxer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.d(TAG, "receive codec config, size:" + bufferInfo.size);
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        ByteBuffer encodedData = outputBuffers[outputBuffersIndex];
                        ((Buffer) encodedData).position(bufferInfo.offset);
                        ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(audioTrack, encodedData, bufferInfo);
                    }
                }
                // Each dequeued buffer is handed back to the codec whether or not it was written,
                // including when the muxer has not started yet.
                mediaCodec.releaseOutputBuffer(outputBuffersIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.d(TAG, "writeOutputs: received audio eos");
                    outputEos = true;
                    return;
                }
            } else if (outputBuffersIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // While EOS is pending, the loop keeps polling every 100 microseconds until end of
                // stream arrives.
                if (!eos) {
                    return;
                }
            } else if (outputBuffersIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Refreshes the cached array and then returns; output still pending is picked up
                // by the next drain.
                outputBuffers = mediaCodec.getOutputBuffers();
                if (muxer.isStarted()) {
                    Logger.e(TAG, "Output buffer index changed twice");
                }
                return;
            } else if (outputBuffersIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                // A format change adds the audio track; a negative index stops this drain, and
                // later samples are released without being written.
                audioTrack = muxer.addTrack(outputFormat);

                if (audioTrack >= 0) {
                    muxer.ensureStarted();
                    Logger.d(TAG, "out media format:" + outputFormat);
                } else {
                    Logger.w(TAG, "media muxer has been start!");
                    return;
                }
            } else {
                Logger.e(TAG, "exception state");
                return;
            }
        }
    }
}
