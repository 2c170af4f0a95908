/*
 * Writes PCM into a WAV file for BaseEncoder. onPrepare opens the output path, truncates it and
 * writes a placeholder header before moving to ENCODING. encodeData appends each buffer's bytes
 * and counts them. finish seeks back, rewrites the header with the counted length, closes the file
 * and notifies completion. The open file is the once-only guard, because finish and closeQuietly
 * both set it to null. Any IOException closes the file, sets ERROR, reports an error code and
 * quits the handler thread.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the 16-bit PCM it is fed into a WAV file at the config's output path. The RIFF header is
 * written first with zero lengths and rewritten with the real ones when the record ends (at EOS,
 * or at stop if EOS never came).
 */
public class WavFileEncoder extends BaseEncoder {
    private static final String TAG = "WavFileEncoder";
    private static final int HEADER_SIZE = 44;
    private static final int BITS_PER_SAMPLE = 16;

    private RandomAccessFile file;
    private long dataBytes;

    public WavFileEncoder() {
    }

    @Override
    public void onPrepare() {
        try {
            file = new RandomAccessFile(config.getOutputPath(), "rw");
            // Truncating drops the bytes of an older, longer file at the path, which would
            // otherwise trail after the new data.
            file.setLength(0);
            dataBytes = 0;
            file.write(header(0));
            // State reaches ENCODING only after the header is on disk, and encodeData writes
            // nothing before that.
            state = State.ENCODING;
        } catch (IOException e) {
            Logger.e(TAG, "open wav file failed", e);
            closeQuietly();
            fail(130005, e.getMessage());
        }
    }

    @Override
    public void encodeData(AudioBuffer audioBuffer) {
        boolean isEos = audioBuffer == AudioBuffer.EOS;
        // Only real buffers are written, and only while the file is open and the state is ENCODING
        // or later in the enum. Skipped buffers still reach the recycle below.
        if (!isEos && file != null && state.compareTo(State.ENCODING) >= 0) {
            try {
                file.write(audioBuffer.data, 0, audioBuffer.size);
                dataBytes += audioBuffer.size;
            } catch (IOException e) {
                Logger.e(TAG, "write wav data failed", e);
                closeQuietly();
                fail(130010, e.getMessage());
            }
        }
        // Every buffer, whether written, skipped or the EOS marker, goes to AudioBuffer.recycle
        // before finish runs.
        AudioBuffer.recycle(audioBuffer);
        if (isEos) {
            finish();
        }
    }

    @Override
    public void onStop() {
        // If EOS already finished the file, file is null and finish returns at once, so completion
        // is not reported a second time.
        finish();
        state = State.STOPPED;
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    /** Fixes the header with the real lengths, closes the file and reports completion, once. */
    private void finish() {
        if (file == null) {
            return;
        }
        try {
            // Seeking to 0 makes the final header overwrite the placeholder in place, so the file
            // stays 44 bytes plus dataBytes long.
            file.seek(0);
            file.write(header(dataBytes));
            file.close();
            file = null;
            Logger.d(TAG, "wav file finished, data bytes: " + dataBytes);
            notifyComplete(true, config.getOutputPath());
        } catch (IOException e) {
            Logger.e(TAG, "finish wav file failed", e);
            closeQuietly();
            fail(130010, e.getMessage());
        }
    }

    private void fail(int code, String message) {
        state = State.ERROR;
        notifyError(code, message);
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    private void closeQuietly() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    /** The 44-byte RIFF/WAVE header of 16-bit PCM with dataLength bytes of samples. */
    private byte[] header(long dataLength) {
        int channels = config.getChannelCount();
        int sampleRate = config.getSampleRate();
        // For stereo, blockAlign is 2 * 16 / 8 = 4 bytes per sample frame. At a 44100 Hz config,
        // the byte rate at offset 28 is then 44100 * 4 = 176400.
        int blockAlign = channels * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[HEADER_SIZE];
        putAscii(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
        // data. With 1000 data bytes it is 1036.
        putLE(h, 4, 36 + dataLength, 4);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        // 16 is the length of the plain PCM fmt block that follows.
        putLE(h, 16, 16, 4);
        putLE(h, 20, 1, 2); // PCM
        putLE(h, 22, channels, 2);
        putLE(h, 24, sampleRate, 4);
        putLE(h, 28, (long) sampleRate * blockAlign, 4);
        putLE(h, 32, blockAlign, 2);
        putLE(h, 34, BITS_PER_SAMPLE, 2);
        putAscii(h, 36, "data");
        putLE(h, 40, dataLength, 4);
        return h;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        // Each char is cast to one byte, so the tags must be ASCII.
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putLE(byte[] target, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian: byte i takes bits 8i to 8i+7. For example, 176400 (0x2B110) in 4
            // bytes becomes 10 B1 02 00. Higher bits beyond the byte count are dropped.
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
