/*
 * Carries one chunk of audio bytes with its presentation time in microseconds, and pools instances
 * so a recorder can hand data to an encoder without allocating each time. Callers get an instance
 * from one of the obtain overloads. Each overload copies the source bytes into a reused or new
 * array, and the consumer hands the instance back through recycle once the bytes are used. The
 * shared EOS instance marks end of stream by identity and is never pooled. Static try and hit
 * counters record how often a pooled array was big enough, and releasePool logs them and empties
 * the pool.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.ByteBuffer;

public class AudioBuffer {
    /**
     * May be longer than size when the array was reused, so only the first size bytes are valid.
     */
    public byte[] data;
    public int size;
    public long presentationTimeUs;

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Compared by reference, not by contents, and its data stays null.
     */
    public static final AudioBuffer EOS = new AudioBuffer();
    private static final String TAG = "AudioBuffer";
    /**
     * Shared static counters: tryCount counts each obtain call that gets past the patch guard, and
     * hitCount counts only those that reused the pooled array as it was.
     */
    private static long tryCount = 0;
    private static long hitCount = 0;
    private static final ModelPool<AudioBuffer> pool = new ModelPool<>();

    //缓存对象，避免频繁gc
    public static AudioBuffer obtain(byte[] buffer, int size, long ptsUs) {
        // When PatchProxy returns a result, that value is returned and the body is skipped; the
        // same guard opens many methods in these files.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{buffer, new Integer(size), new Long(ptsUs)}, null,
                changeQuickRedirect, true, "796117f5592794299f95eaa1607b494c");
        if (result != null) {
            return (AudioBuffer) result.result;
        }
        tryCount++;
        // Clamps the copy to the source length, so a size of 2048 with a 1024-byte source copies
        // 1024 bytes and records size 1024.
        size = Math.min(buffer.length, size);
        AudioBuffer audioBuffer = (AudioBuffer) ZeusTransformUtils.preCheckCast(pool.acquire(false), AudioBuffer.class, "jaldalix.plugin.screenrecord");
        if (audioBuffer == null) {
            audioBuffer = new AudioBuffer(null, 0, 0);
        }

        //优先复用，减少重复创建byte数组
        //1. data byte数组尺寸足够容纳size
        if (audioBuffer.data != null && audioBuffer.data.length >= size) {
            hitCount++;

            System.arraycopy(buffer, 0, audioBuffer.data, 0, size);
            audioBuffer.size = size;
            audioBuffer.presentationTimeUs = ptsUs;
        }
        //2. data byte数组为空，则创建一个新的byte数组
        else if (audioBuffer.data == null) {
            byte[] data = new byte[size];
            System.arraycopy(buffer, 0, data, 0, size);
            audioBuffer.data = data;
            audioBuffer.size = size;
            audioBuffer.presentationTimeUs = ptsUs;
        }
        //3. 缓存不可用，全部重新new一个新的出来
        else {
            // A pooled array that is too small, say 4096 bytes for a size of 8192, goes back to
            // the pool and a fresh instance is built, so no hit is counted.
            pool.recycle(audioBuffer);
            audioBuffer = new AudioBuffer(new byte[size], size, ptsUs);
            System.arraycopy(buffer, 0, audioBuffer.data, 0, size);
        }

        return audioBuffer;
    }

    /**
     * Reads size bytes from the buffer's current position and advances that position; size is used
     * as given.
     */
    public static AudioBuffer obtain(ByteBuffer buffer, int size, long ptsUs) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{buffer, new Integer(size), new Long(ptsUs)}, null,
                changeQuickRedirect, true, "37c5f92b493383a9c4e12ae89113a3b2");
        if (result != null) {
            return (AudioBuffer) result.result;
        }
        tryCount++;
        AudioBuffer audioBuffer = (AudioBuffer) ZeusTransformUtils.preCheckCast(pool.acquire(false), AudioBuffer.class, "jaldalix.plugin.screenrecord");
        if (audioBuffer == null) {
            audioBuffer = new AudioBuffer(null, 0, 0);
        }

        //优先复用，减少重复创建byte数组
        //1. data byte数组尺寸足够容纳size
        if (audioBuffer.data != null && audioBuffer.data.length >= size) {
            hitCount++;

            buffer.get(audioBuffer.data, 0, size);
            audioBuffer.size = size;
            audioBuffer.presentationTimeUs = ptsUs;
        }
        //2. data byte数组为空，则创建一个新的byte数组
        else if (audioBuffer.data == null) {
            byte[] data = new byte[size];
            buffer.get(data, 0, size);
            audioBuffer.data = data;
            audioBuffer.size = size;
            audioBuffer.presentationTimeUs = ptsUs;
        }
        //3. 缓存不可用，全部重新new一个新的出来
        else {
            pool.recycle(audioBuffer);
            audioBuffer = new AudioBuffer(new byte[size], size, ptsUs);
            buffer.get(audioBuffer.data, 0, size);
        }

        return audioBuffer;
    }

    public AudioBuffer() {
    }

    public AudioBuffer(byte[] data, int size, long presentationTimeUs) {
        this.data = data;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
    }

    /**
     * Returns the instance for a later obtain, so the caller must not touch it afterwards.
     */
    public static void recycle(AudioBuffer buffer) {
        if (PatchProxy.proxy(new Object[]{buffer}, null, changeQuickRedirect, true,
                "603a511ca006aed5537d01d83d9c8f55") != null) {
            return;
        }
        //不去缓存EOS，防止被其他地方引用造成不可预期的错误
        if (buffer != EOS) {
            pool.recycle(buffer);
        }
    }

    public static void logAndResetStats() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "24b5a1f95c06b34cd476b8c567ba93dc") != null) {
            return;
        }
        // The ratio is 0 when nothing was tried, instead of dividing by zero; 7 hits in 10 tries
        // logs 0.7.
        Logger.d(TAG, "try: " + tryCount + ", hit: " + hitCount + ", hit ratio:" + (tryCount == 0 ? 0 : (hitCount * 1.0f / tryCount)));
        tryCount = 0;
        hitCount = 0;
    }

    public static void releasePool() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "f707cdb67bb782e556d13abf9046a7e0") != null) {
            return;
        }
        logAndResetStats();
        pool.release();
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "122ee98b3ebd7faf312e767d212f1eab");
        if (result != null) {
            return (String) result.result;
        }
        return "AudioBuffer{" +
                "data length= " + (data == null ? "null" : data.length) +
                ", useSize= " + size +
                ", presentationTimeUs=" + presentationTimeUs +
                '}';
    }
}
