/*
 * Static time readings taken from SystemClock.elapsedRealtimeNanos, which counts since boot and
 * includes deep sleep. activeNanos subtracts the total ElapsedTimer has built up, giving a boot
 * clock that leaves out those timed spans. Each method can be replaced by a PatchProxy result.
 */
package jaldalix.optional.screenrecord;

import android.os.SystemClock;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public final class Clock {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * 获取当前开机到现在的时间，包含休眠。
     * <p>
     * 单位：纳秒
     *
     * @return 单位：纳秒
     */
    public static long elapsedNanos() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "5fb59febc8c68b0dcd8aeacd2a28d059");
        if (result != null) {
            return (Long) result.result;
        }
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * 获取当前开机到现在的时间，包含休眠。
     * <p>
     * 单位：微秒
     *
     * @return 单位：微秒
     */
    public static long elapsedMicros() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "41ddf4ef28173d7286dbe648abb6b743");
        if (result != null) {
            return (Long) result.result;
        }
        // Integer division truncates, so 1,999 ns becomes 1 µs.
        return elapsedNanos() / 1000;
    }

    /**
     * 返回开机到现在的时间，减去 {@link ElapsedTimer} 累计的时间。
     * <p>
     * 单位：纳秒
     *
     * @return 单位：纳秒
     */
    public static long activeNanos() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "73cf9f160c393d71d999abb58f630f75");
        if (result != null) {
            return (Long) result.result;
        }
        // Example: 10,000,000,000 ns since boot with 2,000,000,000 ns accumulated gives
        // 8,000,000,000. A span that is still open in ElapsedTimer is not subtracted until end()
        // adds it.
        return elapsedNanos() - ElapsedTimer.getTotalNanos();
    }
}
