// Stand-in for the host SDK's shared executors
// (com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors): one background thread for
// disk work, and the main thread.
package com.bytedance.ttgame.tob.common.host.framework.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutors {
    private static volatile AppExecutors instance;

    private final ExecutorService diskIO;
    private final Executor mainThread;

    private AppExecutors() {
        diskIO = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "host-disk-io");
            thread.setDaemon(true);
            return thread;
        });
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainThread = mainHandler::post;
    }

    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    /** Runs tasks one after another on a single background thread. */
    public Executor diskIO() {
        return diskIO;
    }

    /** Posts tasks to the main Looper. */
    public Executor mainThread() {
        return mainThread;
    }
}
