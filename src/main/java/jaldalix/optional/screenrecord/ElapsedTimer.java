/*
 * Keeps one process-wide total of nanoseconds. The total grows from start/end spans timed with
 * Clock.elapsedNanos and from amounts added directly. start opens a span only when none is open,
 * end closes it and adds its length, and reset drops both the total and any open span.
 * Clock.activeNanos reads this total.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

/**
 * 静态累计计时器，单位：纳秒
 * 非线程安全
 */
public final class ElapsedTimer {

    //总时间
    private static volatile long totalNanos;
    private static volatile boolean running;
    private static volatile long startNanos;
    public static ChangeQuickRedirect changeQuickRedirect;

    private ElapsedTimer() {

    }

    public static void reset() {
        running = false;
        startNanos = 0L;
        totalNanos = 0;
    }

    public static void start() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "82eb89a04d75f0db4b88f11929c9be9c") != null) {
            return;
        }
        // A repeated start keeps the first start time, so an open span is never restarted.
        if (!running) {
            running = true;
            startNanos = Clock.elapsedNanos();
        }
    }

    public static void end() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "b711ffdd9739bf7d7f1d04cd4930dca0") != null) {
            return;
        }
        // end without an open span does nothing. Example: a start at 5,000 ns and an end at 8,000
        // ns add 3,000 to the total.
        if (running) {
            long end = Clock.elapsedNanos();
            totalNanos += (end - startNanos);
            running = false;
            startNanos = 0L;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * @return 获取经过的时间，单位：纳秒
     */
    public static long getTotalNanos() {
        return totalNanos;
    }

    /**
     * 该方法不会影响计时单元的状态，只会增加时间
     *
     * @param nanos 累加的时长，单位：纳秒
     */
    public static void addElapsed(long nanos) {
        totalNanos += nanos;
    }
}
