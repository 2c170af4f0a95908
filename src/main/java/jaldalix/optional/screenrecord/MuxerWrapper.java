/*
 * Wraps one MediaMuxer that writes an MPEG-4 file at path, and guards its lifecycle with an
 * AtomicBoolean started flag and a read-write lock. Tracks are added before start, and each is
 * recorded in a ten-slot TrackInfo table. writeSampleData uses that table to drop samples whose
 * timestamp goes backwards and to count bytes and pts. Sample writes hold the read lock, while
 * start and stopAndRelease hold the write lock, so writes never overlap a start or release. After
 * release the muxer field is null, which isReleased and ensureStarted check.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MuxerWrapper {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "MuxerWrapper";
    public static final String VIDEO_TYPE = "video";
    public static final String AUDIO_TYPE = "audio";
    /**
     * Null means released. It is read both before and inside the lock.
     */
    private volatile MediaMuxer muxer;

    private final String path;

    /**
     * The slot is trackId % 10; for example, trackId 0 goes to slot 0 and trackId 12 to slot 2.
     */
    protected final TrackInfo[] tracks = new TrackInfo[10];

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public MuxerWrapper(String path) {
        this.path = path;
        try {
            this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            // A failure from the MediaMuxer constructor is rethrown unchanged without a throws
            // clause, so no wrapper is created.
            throw sneakyThrow(e);
        }

    }

    public void start() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "e0afc5b25263ad3a1a16357c737d8ef6") != null) {
            return;
        }
        // This early exit runs without the lock. compareAndSet under the write lock then makes
        // sure muxer.start runs at most once when two threads race.
        if (muxer == null || started.get()) {
            if (muxer == null) {
                Logger.d(TAG, "start: mMuxer is null");
            }
            return;
        }
        try {
            lock.writeLock().lock();
            if (muxer != null && started.compareAndSet(false, true)) {
                Logger.d(TAG, "muxer start");
                muxer.start();
            }
        } finally {
            lock.writeLock().unlock();
        }

    }

    //this can call after release
    public boolean isStarted() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "23f7e75a6521d0fd4050b7f9e5bae4f4");
        if (result != null) {
            return (Boolean) result.result;
        }
        return muxer != null && started.get();
    }

    public boolean isReleased() {
        return muxer == null;
    }

    public int addTrack(MediaFormat format) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{format}, this, changeQuickRedirect, false,
                "7e6a70619c88d096c0d548d60b75d419");
        if (result != null) {
            return (Integer) result.result;
        }
        // MediaMuxer accepts tracks only before start, so once started this returns -1 and adds
        // nothing.
        if (started.get()) {
            Logger.e(TAG, "add track[" + format.getString(MediaFormat.KEY_MIME) + "] failed, has been start.");
            return -1;
        }
        int trackId = muxer.addTrack(format);
        Logger.d(TAG, "add track[" + format.getString(MediaFormat.KEY_MIME) + "], trackId=" + trackId);
        TrackInfo track = new TrackInfo(format, trackId, System.currentTimeMillis());
        tracks[trackId % tracks.length] = track;
        return trackId;
    }

    public void writeSampleData(int trackId, ByteBuffer byteBuf,
                                MediaCodec.BufferInfo bufferInfo) {
        if (PatchProxy.proxy(new Object[]{trackId, byteBuf, bufferInfo}, this, changeQuickRedirect, false,
                "13b8c2efe174316fe23f08bba3cc2fda") != null) {
            return;
        }
        // A sample for an id whose slot is empty is dropped without a log.
        TrackInfo trackInfo = tracks[trackId % tracks.length];
        if (trackInfo == null) {
            return;
        }
        try {
            lock.readLock().lock();
            // Before start or after release, samples are dropped.
            if (!started.get() || muxer == null) {
                return;
            }

            // Equal pts passes, and only a smaller one is dropped. Example: after a last pts of
            // 66,666, a sample at 50,000 is dropped and one at 66,666 is written. lastPtsUs starts
            // at 0, so a first sample with negative pts is dropped.
            if (bufferInfo.presentationTimeUs < trackInfo.lastPtsUs) {
                Logger.e(TAG, "writeSampleData: size: " + bufferInfo.size
                        + ", pts[" + bufferInfo.presentationTimeUs + "]"
                        + " < last pts[" + trackInfo.lastPtsUs + "], "
                        + "drop data, " + trackInfo);
                return;
            }
            muxer.writeSampleData(trackId, byteBuf, bufferInfo);
            // Stats change only after the write returns. If it throws, they stay as they were and
            // finally releases the lock.
            trackInfo.updatePts(bufferInfo.presentationTimeUs);
            trackInfo.addWrittenBytes(bufferInfo.size);
        } finally {
            lock.readLock().unlock();
        }

    }

    public String getPath() {
        return path;
    }

    public void stopAndRelease() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "b3f5c4d72ead86992b5f2efa2911f5c1") != null) {
            return;
        }
        // A muxer that was never started is released without a stop.
        if (muxer == null) {
            Logger.d(TAG, "stop: mMuxer is null");
            return;
        }
        try {
            lock.writeLock().lock();
            // stop runs only for a started muxer, and clearing the flag makes isStarted false from
            // here on.
            if (muxer != null && started.compareAndSet(true, false)) {
                muxer.stop();
                Logger.d(TAG, "muxer stop");
            }
        } finally {
            // Release, null-out and clearing of tracks run in finally, so they still happen when
            // stop throws. Tracks are logged before they are cleared. A concurrent call that
            // released first has left the muxer null, so this one only unlocks.
            if (muxer != null) {
                muxer.release();
                muxer = null;

                Logger.d(TAG, "muxer release");
                logTracks();
                Arrays.fill(tracks, null);
            }
            lock.writeLock().unlock();
        }
    }

    public void logTracks() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "276cb752bb2cc4523c9cf34995395a74") != null) {
            return;
        }
        for (TrackInfo track : tracks) {
            if (track != null) {
                Logger.d(TAG, track.toString());
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    public boolean ensureStarted() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "39d87be4c8abd388c9585a85d24b1fba");
        if (result != null) {
            return (Boolean) result.result;
        }
        // Returns false once released and true if already started; otherwise it calls start and
        // reports the flag.
        if (isReleased()) {
            return false;
        }
        if (started.get()) {
            return true;
        }
        if (isReady()) {
            start();
        }
        return started.get();
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased, so a checked
        // exception passes through unchanged. The caller's throw only satisfies the compiler.
        throw (T) thrown;
    }

    public interface MuxerFactory {
        MuxerWrapper create(String path);
    }


    /**
     * Per-track statistics, updated by writeSampleData and logged on release.
     */
    public static class TrackInfo {
        public static ChangeQuickRedirect changeQuickRedirect;
        final MediaFormat format;
        final String type;
        final long trackId;
        final long createdTimeMs;//track create start time

        long writtenBytes = 0L;
        /** -1 until the first sample is written. */
        long firstPtsUs = -1L;
        long lastPtsUs;

        public TrackInfo(MediaFormat format, long trackId, long createdTimeMs) {
            this.trackId = trackId;
            this.format = format;
            this.createdTimeMs = createdTimeMs;
            // The type comes from the MIME prefix: "audio/mp4a-latm" gives AUDIO_TYPE, and any
            // other MIME, such as "video/avc", gives VIDEO_TYPE.
            this.type = format.getString(MediaFormat.KEY_MIME).startsWith("audio") ?
                    AUDIO_TYPE : VIDEO_TYPE;
        }


        public void addWrittenBytes(int size) {
            // A negative size leaves the count unchanged.
            if (size >= 0) {
                writtenBytes += size;
            }
        }

        //TODO 暂时不考虑 pts 回滚的情况
        public void updatePts(long presentationTime) {
            // firstPtsUs is set by the first sample only. For pts 0 then 33333, first stays 0.
            if (firstPtsUs < 0L) {
                firstPtsUs = presentationTime;
            }
            lastPtsUs = presentationTime;
        }

        @Override
        public String toString() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                    "87e1708528238b303e3c0eec3060bdb8");
            if (result != null) {
                return (String) result.result;
            }
            return "MediaTrackInfo{" +
                    "trackId=" + trackId +
                    ", type=" + type +
                    ", writeDataSize=" + writtenBytes +
                    ", lastPtsUs=" + lastPtsUs +
                    '}';
        }

        /**
         * 获得当前track的类型
         * 值域：{@link MuxerWrapper#AUDIO_TYPE}, {@link MuxerWrapper#VIDEO_TYPE}
         *
         * @return track 类型
         */
        public String getType() {
            return type;
        }

        /**
         * 获得 track 的创建时间
         *
         * @return track 的创建时间，单位：毫秒
         */
        public long getCreatedTimeMs() {
            return createdTimeMs;
        }

        /**
         * 获得 track 当前记录的时长
         *
         * @return track 当前记录的时长
         */
        public long getDurationUs() {
            // Example: first pts 0 and last 1,000,000 give 1,000,000 µs. A track with no sample
            // written returns 0.
            return firstPtsUs < 0L ? 0L : lastPtsUs - firstPtsUs;
        }

        /**
         * 获得 track 已写入的字节数
         *
         * @return track 已写入的字节数
         */
        public long getWrittenBytes() {
            return writtenBytes;
        }

    }
}
