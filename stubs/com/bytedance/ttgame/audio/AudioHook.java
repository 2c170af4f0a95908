// Stand-in for the native hook on the game's audio output (a device): between startRecord and
// stopRecord it feeds each record handle the PCM the game plays, on its own thread at real-time
// pace; the game plays nothing here unless play(byte[]) is called, so it feeds silence.
package com.bytedance.ttgame.audio;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jaldalix.optional.screenrecord.AudioRecordHandle;

public final class AudioHook {
    private static final String TAG = "AudioHook";
    /** PCM frames (one sample per channel) per chunk: one AAC frame. */
    private static final int FRAMES_PER_CHUNK = 1024;

    private static volatile Context context;
    private static volatile boolean debug;
    private static final Map<Integer, Boolean> hooks = new ConcurrentHashMap<>();
    private static final Map<AudioRecordHandle, Feeder> feeders = new HashMap<>();
    /** PCM the game played that the feeders have not yet taken. */
    private static final ArrayDeque<byte[]> played = new ArrayDeque<>();
    private static int playedOffset;

    private AudioHook() {
    }

    /** Returns 0 once the hook is attached; -1 without a context. */
    public static int init(Context ctx) {
        if (ctx == null) {
            return -1;
        }
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        return 0;
    }

    public static void enableHook(int hookId, boolean enable) {
        hooks.put(hookId, enable);
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Starts feeding the handle. Returns 0 when started, -1 before init, 104 when every hook set
     * through enableHook is off (the recorder then goes on with video only), -3 for a null handle
     * or one already recording.
     */
    public static synchronized int startRecord(AudioRecordHandle handle) {
        if (context == null) {
            return -1;
        }
        if (!hooks.isEmpty() && !hooks.containsValue(Boolean.TRUE)) {
            return 104;
        }
        if (handle == null || feeders.containsKey(handle)) {
            return -3;
        }
        handle.onStart();
        Feeder feeder = new Feeder(handle);
        feeders.put(handle, feeder);
        feeder.start();
        if (debug) {
            Log.d(TAG, "startRecord: " + handle.getSampleRate() + " Hz, " + handle.getChannelCount() + " ch");
        }
        return 0;
    }

    /** Stops feeding the handle; the handle has received its last chunk and onStop when this returns. */
    public static void stopRecord(AudioRecordHandle handle) {
        Feeder feeder;
        synchronized (AudioHook.class) {
            feeder = feeders.remove(handle);
            if (feeders.isEmpty()) {
                synchronized (played) {
                    played.clear();
                    playedOffset = 0;
                }
            }
        }
        if (feeder != null) {
            feeder.finish();
            if (debug) {
                Log.d(TAG, "stopRecord");
            }
        }
    }

    /**
     * The game side plays 16-bit PCM in the recording's format; while a record runs it is fed in
     * place of silence. Played while nothing records, it only goes to the speaker.
     */
    public static void play(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        synchronized (AudioHook.class) {
            if (feeders.isEmpty()) {
                return;
            }
            synchronized (played) {
                played.add(pcm.clone());
            }
        }
    }

    /** Fills chunk with played PCM, silence for the rest. */
    private static void take(byte[] chunk, int size) {
        int filled = 0;
        synchronized (played) {
            while (filled < size && !played.isEmpty()) {
                byte[] head = played.peek();
                int n = Math.min(size - filled, head.length - playedOffset);
                System.arraycopy(head, playedOffset, chunk, filled, n);
                filled += n;
                playedOffset += n;
                if (playedOffset == head.length) {
                    played.poll();
                    playedOffset = 0;
                }
            }
        }
        Arrays.fill(chunk, filled, size, (byte) 0);
    }

    private static final class Feeder extends Thread {
        private final AudioRecordHandle handle;
        private volatile boolean running = true;

        Feeder(AudioRecordHandle handle) {
            super("AudioHook-feeder");
            this.handle = handle;
        }

        @Override
        public void run() {
            int sampleRate = Math.max(1, handle.getSampleRate());
            int frameBytes = Math.max(1, handle.getChannelCount()) * 2;
            int size = FRAMES_PER_CHUNK * frameBytes;
            if (handle.getBufferSize() > 0) {
                size = Math.max(frameBytes, Math.min(size, handle.getBufferSize() / frameBytes * frameBytes));
            }
            long chunkNanos = (size / frameBytes) * 1000000000L / sampleRate;
            byte[] chunk = new byte[size];
            long next = System.nanoTime() + chunkNanos;
            try {
                while (running) {
                    long wait = next - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                    }
                    if (!running) {
                        break;
                    }
                    take(chunk, size);
                    handle.onAudioData(chunk, size);
                    next += chunkNanos;
                }
            } catch (InterruptedException ignored) {
                // stopped while waiting for the next chunk
            } finally {
                handle.onStop();
            }
        }

        void finish() {
            running = false;
            interrupt();
            try {
                join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
