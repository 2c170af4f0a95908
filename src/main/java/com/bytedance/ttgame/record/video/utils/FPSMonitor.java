/*
 * Decides, frame by frame, whether each incoming frame should be captured for recording, and
 * tracks the game's frame rate and janks as frames arrive. Each call to onFrameReceive reads a
 * monotonic millisecond clock and records the frame in a five-slot timestamp ring. It then counts
 * small and big janks, retunes the target capture rate when the dynamic switch is on, and rolls a
 * one-second window of game and capture counts. Last, it gates the frame on a minimum interval
 * since the last capture and on a timeout rule. The target rate lives in stableFps and the gate in
 * frameIntervalLower, which both updateExpectCaptureFps and adaptFrameInterval write. Tuning comes
 * from static fields that parseJSON fills, and reportStatistics turns the counters into one
 * monitor event.
 */
package com.bytedance.ttgame.record.video.utils;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.VFrameRate;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.EventConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FPSMonitor {
    /**
     * Passed to the PatchProxy.proxy call that opens many methods; when that call returns a
     * non-null result, the method returns it (or simply returns) and skips its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    private static final String TAG = "FPSMonitor";
    /**
     * Default for sMinCaptureFps, the floor updateExpectCaptureFps clamps every requested rate to,
     * except the original-rate case, which skips the clamp.
     */
    private static final int DEFAULT_MIN_CAPTURE_FPS = 15;
    private static final int DEFAULT_FPS_DOWNGRADE_STEP = 3;
    private static final long DEFAULT_FPS_CHECK_TIME_RANGE_MS = 20000L;
    private static final long DEFAULT_ADAPT_FRAME_TIME_RANGE_MS = 10000L;
    public static final long MIN_REPORT_INTERVAL_MS = 1000L;
    public static final long REPORT_INTERVAL_MS = 5000L;

    // 动态帧率控制
    public static boolean sDynamicRecordFps = false;
    public static int sMinCaptureFps = DEFAULT_MIN_CAPTURE_FPS;
    public static long sDynamicFpsCheckTimeRange = DEFAULT_FPS_CHECK_TIME_RANGE_MS;
    public static int sDynamicRingFpsCheckThreshold = 5;
    public static int sDynamicExpectFpsDowngradeThreshold = 3;
    /**
     * With -1, upgrades are off, because shouldUpgradeFps only acts when this is positive.
     */
    public static int sDynamicExpectFpsUpgradeThreshold = -1;
    /**
     * With -1, the timeout gate is off, because updateDynamicFps only computes
     * frameIntervalTimeout when this is positive.
     */
    public static int sDynamicTimeoutThreshold = -1;
    public static int sFpsDowngradeStep = DEFAULT_FPS_DOWNGRADE_STEP;
    /**
     * Number of consecutive over-timeout frames tryCountCaptureHit rejects before letting one
     * through; with 1, the first frame after a stall is rejected and the next one can be captured.
     */
    public static int sMaxTimeoutFrameCount = 1;

    // jank 逻辑
    public static final long SMALL_JANK_INTERVAL_MS = 84L;
    /**
     * Gap thresholds for isJank; the second condition is the same for both, so any gap over 125 ms
     * also counts as a small jank.
     */
    public static final long BIG_JANK_INTERVAL_MS = 125L;
    /**
     * Length of the ignore window after the first frame and of each later jank section; with 0 or
     * less, only the totals in slot 3 are kept.
     */
    public static long sJankMonitorSectionDurationMs = 0;

    // 帧率自适应
    public static boolean sAdaptFrameInterval = false;
    public static long sAdaptFrameTimeRange = DEFAULT_ADAPT_FRAME_TIME_RANGE_MS;
    /**
     * How far above expectGameFps the measured game rate must be for updateDynamicFps to post
     * error 107 instead of clamping to sMinCaptureFps.
     */
    public static int sStopCaptureThreshold = 3;
    /**
     * Limit on the rise in jank rate, scaled by 600, that makes shouldDowngradeFps fire; negative
     * values count as 0.
     */
    public static int sDynamicSmallJankCheckThreshold = 40;
    public static int sDynamicBigJankCheckThreshold = 40;
    public static float sDynamicSmallJankAdjustRate = 0.8f;
    public static float sDynamicBigJankAdjustRate = 0.8f;
    public static float sDynamicFpsAdjustRate = 0.8f;

    /**
     * Preset that supplies expectCaptureFPS, expectGameFps, upAmplitude and an optional preset
     * frame interval; the field is final and only read.
     */
    private final VFrameRate vFrameRate;
    private long statisticsIntervalMs;

    // 录制开始时间
    private long firstFrameTimeMs = 0;
    // 最近 5 帧时间戳环形缓冲
    private final long[] frameTimestamps = {0, 0, 0, 0, 0};
    // 帧计数
    private long frameCount = 0;
    /**
     * Frames accepted by tryCountCaptureHit over the whole run, while frameCount counts every
     * received frame; reportStatistics divides both by the run length.
     */
    private long captureHitCount = 0;

    private long lastReportTimeMs;
    /**
     * 0 means no frame has been accepted yet, which skips the interval gate for the first hit.
     */
    private long lastCaptureHitTimeMs;
    /**
     * Time of the previous received frame, whether it was captured or not.
     */
    private long lastFrameTimeMs;
    private long lastFpsSampleTimeMs;
    // 上一秒帧率
    private int lastGameFps = 0;
    private int windowGameFrames = 0;
    // 上一秒捕捉帧率
    private int lastCaptureFps = 0;
    private int windowCaptureHits = 0;
    /**
     * Minimum gap in ms between accepted frames; -1 before setup and 0 for the original-rate case
     * both let every frame through, because isFrameIntervalWithinLower passes anything when this
     * is not positive.
     */
    private double frameIntervalLower = -1;
    private double frameIntervalTimeout = -1;
    /**
     * Consecutive over-timeout frames since the last accepted frame.
     */
    private int timeoutFrameCount = 0;

    /**
     * Current target capture rate; it stays -1 until a rate other than the original one is set.
     */
    private int stableFps = -1;
    private final Map<String, Object> eventParams = new HashMap<>();


    /**
     * Field initializers run before this body, including the ring records built from the current
     * static time ranges, so parseJSON must run before construction for new ranges to take effect.
     */
    public FPSMonitor(VFrameRate vFrameRate) {
        this.vFrameRate = vFrameRate;
        updateExpectCaptureFps(vFrameRate.expectCaptureFPS);
        setStatisticsIntervalMs(SettingsManager.VideoStatisticsCbIntervalMs);
    }

    // 自适应帧率
    public boolean mAdaptFrameStable = true;

    // 未启用自适应或未稳定时返回 -1
    public int getStableFPS() {
        // stableFps is reported only while adaptation is enabled and its last step has settled.
        if (mAdaptFrameStable && sAdaptFrameInterval) {
            return stableFps;
        }
        return -1;
    }

    // 未启用自适应或未稳定时返回 -1
    public float getStableFrameIntervalLower() {
        if (mAdaptFrameStable && sAdaptFrameInterval) {
            return (float) frameIntervalLower;
        }
        return -1;
    }

    private void setStatisticsIntervalMs(long intervalMs) {
        if (PatchProxy.proxy(new Object[]{new Long(intervalMs)}, this, changeQuickRedirect, false, "792ff8ec1a2f5b5e531b60f412eafe8d") != null) {
            return;
        }
        // A negative value turns reports off, since now - lastReportTimeMs never reaches
        // Long.MAX_VALUE; 0 selects 5000 ms; positive values are raised to at least 1000 ms, so
        // 300 becomes 1000 and 2500 stays 2500.
        if (intervalMs < 0) {
            statisticsIntervalMs = Long.MAX_VALUE;
        } else if (intervalMs == 0) {
            statisticsIntervalMs = REPORT_INTERVAL_MS;
        } else {
            statisticsIntervalMs = Math.max(MIN_REPORT_INTERVAL_MS, intervalMs);
        }
    }

    /**
     * Tally of downgrade triggers, which shouldDowngradeFps packs into base-1000 digits and
     * reportStatistics splits apart.
     */
    private long tweakCaptureFpsScore = 0;

    private void updateExpectCaptureFps(int expectCaptureFps) {
        if (PatchProxy.proxy(new Object[]{new Integer(expectCaptureFps)}, this, changeQuickRedirect, false, "b42754adeb5da93fd5f20e088a17d49b") != null) {
            return;
        }
        // Matching the original-rate preset sets the gate to 0, so every frame passes; stableFps
        // is left unchanged, so the adapt step stays off while it is still -1.
        if (expectCaptureFps == VFrameRate.GAME_ORIGINAL.expectCaptureFPS) {
            // 直接关闭帧率自适应
            frameIntervalLower = 0;
        } else {
            // For example, a request for 10 with the default minimum becomes 15.
            expectCaptureFps = Math.max(expectCaptureFps, sMinCaptureFps);
            stableFps = expectCaptureFps;
            // With adaptation on and an earlier gate already set, the gate is kept even though
            // stableFps changed; adaptFrameInterval then moves it toward the new target.
            if (sAdaptFrameInterval && frameIntervalLower > 0) {
                // 允许帧率自适应，并且已经保存有上次修改值
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "lower = " + frameIntervalLower + " expect = " + expectCaptureFps);
                }
            } else {
                // 关闭帧率自适应，或者是第一次建立帧率
                if (vFrameRate.getExpectCaptureFrameInterval() > 0 && stableFps == vFrameRate.expectCaptureFPS) {
                    // 预设的帧率已经是最佳帧率，直接调用配置点
                    frameIntervalLower = vFrameRate.getExpectCaptureFrameInterval();
                } else {
                    // Leaves headroom of upAmplitude frames: with a target of 30 and an
                    // upAmplitude of 2, frames closer than 1000 / 32 = 31.25 ms to the last
                    // accepted one are rejected.
                    double lower = 1000.0f / (vFrameRate.upAmplitude + expectCaptureFps);
                    if (UlienLog.isDebug()) {
                        UlienLog.d(TAG, "lower = " + lower + " expect = " + expectCaptureFps);
                    }
                    frameIntervalLower = lower;
                }
            }
        }
    }

    private boolean isFrameIntervalWithinLower(double interval) {
        if (frameIntervalLower <= 0) {
            return true;
        } else {
            return interval >= frameIntervalLower;
        }
    }

    private boolean isOverTimeout(long interval) {
        // Requires a positive timeout, so -1 or a negative computed value turns the check off.
        return frameIntervalTimeout > 0 && interval > frameIntervalTimeout;
    }

    public boolean onFrameReceive() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "1546368f5fbfd0b2f283e15dc047d8de");
        if (result != null) {
            return (Boolean) result.result;
        }
        // One clock reading serves every step. The frame must be in the ring and in frameCount
        // before the jank and dynamic steps call isJank. The window roll comes before the hit, so
        // a hit on the rolling frame counts toward the new window.
        final long frameTimeMs = monotonicNowMs();
        recordFrameTime(frameTimeMs);
        updateJankCounters(frameTimeMs);
        updateDynamicFps(frameTimeMs);
        updateFpsWindow(frameTimeMs);
        // True means this frame should be captured.
        return tryCountCaptureHit(frameTimeMs);
    }

    private void recordFrameTime(long now) {
        if (PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "4b5d0d055ef693e23b6aa1fbbc569c3c") != null) {
            return;
        }
        if (firstFrameTimeMs <= 0) {
            firstFrameTimeMs = now;
        }
        frameCount++;
        // The store comes after the increment, so right after this call the slot at frameCount % 5
        // holds this frame.
        storeFrameTime(now);
    }

    private void updateFpsWindow(long now) {
        if (PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "2df06c3db3ab97204bfb7f97d743054b") != null) {
            return;
        }
        // The first call, or a repeat of the same timestamp, anchors the window start.
        if (lastFpsSampleTimeMs <= 0 || lastFpsSampleTimeMs == now) {
            lastFpsSampleTimeMs = now;
        }

        // Once at least a second has passed, the raw counts of the finished window become the last
        // game and capture rates, even if the window ran past 1000 ms, say to 1300.
        if (now - lastFpsSampleTimeMs >= 1000) {
            lastFpsSampleTimeMs = now;
            lastGameFps = windowGameFrames;
            lastCaptureFps = windowCaptureHits;
            windowGameFrames = 0;
            windowCaptureHits = 0;
            reportCaptureFps(now, lastGameFps, lastCaptureFps);
        }

        // This frame is counted in the window, which may have just been rolled.
        windowGameFrames++;
    }

    private long getOldestFrameTime() {
        // Reads the slot storeFrameTime wrote last, so after recordFrameTime this is the newest
        // frame's time.
        return frameTimestamps[(int) (frameCount % frameTimestamps.length)];
    }

    private void storeFrameTime(long now) {
        frameTimestamps[(int) (frameCount % frameTimestamps.length)] = now;
    }

    private boolean isJank(long now, long jankInterval) {
        // Five stored frames are needed before the method can look back four slots.
        if (frameCount < frameTimestamps.length) {
            return false;
        }
        // The current frame sits in slot frameCount, so slot frameCount - 1 holds the frame before
        // it.
        final long frameTime = frameTimestamps[(int) ((frameCount - 1) % frameTimestamps.length)];
        final long deltaTime = now - frameTime;

        // Slot frameCount - 4 is three frames earlier than frameTime, so the subtraction spans
        // three intervals. Example: frames at 0, 16, 33, 50, 66 and then 200 give deltaTime 134
        // against 66 - 16 = 50; 134 exceeds 84, 125 and 33.3, so the frame is both a small and a
        // big jank.
        final long prevFrameTime = frameTimestamps[(int) ((frameCount - 4) % frameTimestamps.length)];

        // 间隔需同时超过阈值，并超过之前三帧总间隔的 2/3
        return deltaTime > jankInterval && deltaTime > (frameTime - prevFrameTime) * 2.0f / 3.0f;
    }

    private boolean tryCountCaptureHit(long now) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "3505987eac8aa9b922e4e537ea9f7419");
        if (result != null) {
            return (Boolean) result.result;
        }
        // FRAME TIME
        final long lastFrameTimeTemp = lastFrameTimeMs;
        // Updated before any early return, so the next timeout check measures from the previous
        // received frame.
        lastFrameTimeMs = now;
        // CAPTURE HIT
        if (lastCaptureHitTimeMs > 0 && lastCaptureHitTimeMs != now) {
            // Skipped for the first hit and for a repeated timestamp; otherwise frames closer than
            // frameIntervalLower to the last hit are rejected, and timeoutFrameCount is left as it
            // was.
            final long captureDeltaTime = now - lastCaptureHitTimeMs;
            if (!isFrameIntervalWithinLower(captureDeltaTime)) {
                return false;
            }
        }
        // TIMEOUT
        if (lastFrameTimeTemp > 0 && (now > lastFrameTimeTemp)) {
            // A gap over frameIntervalTimeout since the previous frame rejects up to
            // sMaxTimeoutFrameCount frames in a row. The next one passes whether its own gap is
            // long or short.
            final long deltaTime = now - lastFrameTimeTemp;
            if (isOverTimeout(deltaTime)) {
                timeoutFrameCount++;
                if (timeoutFrameCount <= sMaxTimeoutFrameCount) {
                    return false;
                }
            }
        }
        // Only an accepted frame clears the timeout run.
        timeoutFrameCount = 0;
        // COUNTER
        lastCaptureHitTimeMs = now;
        windowCaptureHits++;
        captureHitCount++;

        // Feeds the capture-rate records that the dynamic and adapt steps read.
        captureFpsRecord.hit();
        adaptCaptureFpsRecord.hit();
        return true;
    }

    /**
     * Scale for jank rates: a per-second rate is multiplied by 600 in shouldDowngradeFps and
     * reportStatistics.
     */
    private static final float GAME_FLUSH_TIME_MS = 600.0f;
    /**
     * Built with the time ranges current at construction. The game and jank records and
     * adaptGameFpsRecord are fed in updateDynamicFps; the two capture records are fed in
     * tryCountCaptureHit.
     */
    private final FrameRingRatioRecord gameFpsRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord captureFpsRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord adaptGameFpsRecord = new FrameRingRatioRecord(sAdaptFrameTimeRange);
    private final FrameRingRatioRecord adaptCaptureFpsRecord = new FrameRingRatioRecord(sAdaptFrameTimeRange);
    private final FrameRingRatioRecord smallJankRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord bigJankRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);

    /**
     * Start of the current jank section; 0 until the first frame.
     */
    private long jankSectionStartMs = 0;

    // 顺序存储 jank
    // {final, jank_pre_2_section, jank_pre_section, total, current_count}
    private final long[] smallJankCounts = new long[5];
    /**
     * Same five-slot layout as smallJankCounts.
     */
    private final long[] bigJankCounts = new long[5];

    private void updateJankCounters(long now) {
        if (PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "b4c111d82c0dd921017c10143dccb7b6") != null) {
            return;
        }
        // The first call only anchors the section; isJank would return false anyway with fewer
        // than five frames.
        if (jankSectionStartMs <= 0) {
            // first frame, init section start
            jankSectionStartMs = now;
            return;
        }
        if (isJank(now, SMALL_JANK_INTERVAL_MS)) {
            // Slot 3 is the total count and slot 4 the count since the last section roll.
            smallJankCounts[3] += 1;
            smallJankCounts[4] += 1;
        }
        if (isJank(now, BIG_JANK_INTERVAL_MS)) {
            bigJankCounts[3] += 1;
            bigJankCounts[4] += 1;
        }
        // 统计数据需要排除游戏启动阶段导致的 jank
        if (sJankMonitorSectionDurationMs > 0) {
            // Inside the ignore window, slot 0 follows the total, so afterwards it stays fixed at
            // the janks seen during that window.
            if (now - firstFrameTimeMs <= sJankMonitorSectionDurationMs) {
                // 如果在忽略阶段内， final 与 total 保持相等
                smallJankCounts[0] = smallJankCounts[3];
                bigJankCounts[0] = bigJankCounts[3];
            } else if (now - jankSectionStartMs >= sJankMonitorSectionDurationMs) {
                // The first roll comes on the first frame past the ignore window, since the
                // section start is still the first frame's time. Total minus the current count is
                // the total at the previous roll. Example: total 12 with current 5 puts 7 in slot
                // 2, and slot 1 takes slot 2's old value.
                jankSectionStartMs = now;
                // 进入新时段，迭代更新各时段计数
                if (smallJankCounts[3] - smallJankCounts[4] >= 0) {
                    smallJankCounts[1] = smallJankCounts[2];
                    smallJankCounts[2] = smallJankCounts[3] - smallJankCounts[4];
                }
                if (bigJankCounts[3] - bigJankCounts[4] >= 0) {
                    bigJankCounts[1] = bigJankCounts[2];
                    bigJankCounts[2] = bigJankCounts[3] - bigJankCounts[4];
                }
                // 重置 current_count
                bigJankCounts[4] = 0;
                // Restarts the count for the new section.
                smallJankCounts[4] = 0;
            }
        }
    }

    private void updateDynamicFps(long now) {
        if (PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "81691eb5115ae39c7e5e39758dde9277") != null) {
            return;
        }
        if (!sDynamicRecordFps) {
            return;
        }
        // The non-short-circuit | makes all four records check their section on every frame; with
        // ||, a true from the first would skip rolling the others.
        boolean checkUpdate = gameFpsRecord.checkIfUpdateSection(now)
                | captureFpsRecord.checkIfUpdateSection(now)
                | smallJankRecord.checkIfUpdateSection(now)
                | bigJankRecord.checkIfUpdateSection(now);

        gameFpsRecord.hit();
        // adaptGameFpsRecord is fed only here, so adaptFrameInterval sees game frames only while
        // the dynamic switch is on.
        adaptGameFpsRecord.hit();

        // Repeats the isJank checks on the same frame, this time feeding rate records.
        if (isJank(now, SMALL_JANK_INTERVAL_MS)) {
            smallJankRecord.hit();
        }
        if (isJank(now, BIG_JANK_INTERVAL_MS)) {
            bigJankRecord.hit();
        }

        // Decides only when a section rolled, at least two past sections exist, and a one-second
        // window has produced a non-zero capture rate.
        if (checkUpdate && gameFpsRecord.getPastSectionsCount() >= 2 && lastCaptureFps > 0) {
            if (sDynamicTimeoutThreshold > 0) {
                // Example: a game rate of 60 with a threshold of 10 gives 1000 / 50 = 20 ms. At or
                // below the threshold, the result is infinite or negative, and no gap counts as a
                // timeout.
                frameIntervalTimeout = 1000.0f / (gameFpsRecord.getCountPerSecondIn(1) - sDynamicTimeoutThreshold);
            }
            if (shouldDowngradeFps()) {
                int targetFps = calculateTargetFps(true);
                // Below the floor, a game rate more than sStopCaptureThreshold above expectGameFps
                // posts error 107 with the record's text. Otherwise the target drops to the floor
                // if it is not there already.
                if (targetFps < sMinCaptureFps) {
                    if (vFrameRate.expectGameFps > 0 && gameFpsRecord.getCountPerSecondIn(1) - vFrameRate.expectGameFps > sStopCaptureThreshold) {
                        UlienCaptureError error = UlienCaptureError.create(107, gameFpsRecord.toString());
                        EventBus.getInstance().post(error);
                    } else if (stableFps > sMinCaptureFps) {
                        updateExpectCaptureFps(sMinCaptureFps);
                    }
                } else {
                    updateExpectCaptureFps(targetFps);
                }
            } else if (shouldUpgradeFps()) {
                updateExpectCaptureFps(calculateTargetFps(false));
            }
        }

        // Adaptation needs a positive target, which the original-rate preset never sets.
        if (sAdaptFrameInterval && stableFps > 0) {
            adaptFrameInterval(now);
        }
    }

    // 根据游戏帧率计算
    // 降帧
    //   假设 降帧幅度 3
    //   当前游戏帧率 13
    //   变化后帧率 10
    // 升帧
    //   假设 预期帧率 20，升帧幅度 3
    //   当前稳定帧率 18
    //   变化后帧率 20
    private int calculateTargetFps(boolean isDownGrade) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Byte(isDownGrade ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, "788516df0ed1dc487ca10fb15ae72dc7");
        if (result != null) {
            return (Integer) result.result;
        }
        // 默认方案：单次降幅为 sFpsDowngradeStep
        if (isDownGrade) {
            double realGameFps = gameFpsRecord.getCountPerSecondIn(1);
            // When the game runs below the target, the step starts from the game rate; otherwise
            // it starts from the target, so a target of 24 with a game rate of 40 gives 24 - 3 =
            // 21.
            if (stableFps > realGameFps && realGameFps > 0) {
                // 降帧率后
                return (int) realGameFps - sFpsDowngradeStep;
            }
            return stableFps - sFpsDowngradeStep;
        } else {
            // 单次升幅为 sFpsDowngradeStep，不超过预期帧率
            return Math.min(stableFps + sFpsDowngradeStep, vFrameRate.expectCaptureFPS);
        }
    }

    // true 表明帧率对游戏产生的影响正逐渐减小，可以提升捕捉帧率
    private boolean shouldUpgradeFps() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "01707c7c251d77bf2401a76f87a79e32");
        if (result != null) {
            return (Boolean) result.result;
        }
        // Upgrades need settled adaptation, a positive threshold, a set expectGameFps, a game rate
        // more than the threshold above it, and a target still below expectCaptureFPS. Example:
        // expected 30, threshold 5, measured 36 gives a diff of 6, which allows an upgrade.
        if (mAdaptFrameStable) {
            if (sDynamicExpectFpsUpgradeThreshold > 0) {
                final double cur = gameFpsRecord.getCountPerSecondIn(1);

                if (vFrameRate.expectGameFps > 0) {
                    final double diff = cur - vFrameRate.expectGameFps;
                    if (UlienLog.isDebug()) {
                        UlienLog.d(TAG, "diff =  " + diff);
                    }
                    if (diff > sDynamicExpectFpsUpgradeThreshold) {
                        if (UlienLog.isDebug()) {
                            UlienLog.d(TAG, "too high " + diff);
                        }
                        if (stableFps >= vFrameRate.expectCaptureFPS) {
                            if (UlienLog.isDebug()) {
                                UlienLog.d(TAG, "too high " + diff + " but unable to upgrade");
                            }
                        } else {
                            // fps check
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // true 表明帧率对游戏帧率产生了影响，需要适当降低捕捉帧率
    private boolean shouldDowngradeFps() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d3eaa3524578e82e3e243256efc72652");
        if (result != null) {
            return (Boolean) result.result;
        }
        // No downgrade while an adaptation step has not settled.
        if (!mAdaptFrameStable) {
            return false;
        }
        boolean ringCheckDanger = false;
        // Index 1 is read as the current rate and index 0 as the previous one.
        final double curFps = gameFpsRecord.getCountPerSecondIn(1);
        final double preFps = gameFpsRecord.getCountPerSecondIn(0);
        // fps check
        if (curFps > 0 && (preFps - curFps > Math.max(sDynamicRingFpsCheckThreshold, 0))) {
            // Set when the rate fell by more than the threshold, as 55 to 48 does against 5; it
            // only decides the result if the expectGameFps check below does not fire.
            ringCheckDanger = true;
        }
        // expect game fps check
        if (vFrameRate.expectGameFps > 0) {
            // Example: expected 60 and measured 55 give a diff of 5, which is over the default 3.
            final double diff = vFrameRate.expectGameFps - curFps;
            if (UlienLog.isDebug()) {
                UlienLog.d(TAG, "diff =  " + diff);
            }
            if (diff > sDynamicExpectFpsDowngradeThreshold) {
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "too low " + diff);
                }
                // 最高优先级
                tweakCaptureFpsScore += 1_000_000_000L;
                // Each trigger adds to its own base-1000 digit of the score: 1 for the rate drop,
                // 1000 for small jank, 1000000 for big jank and 1000000000 here. Only the first
                // matching check counts.
                return true;
            }
        }
        // fps danger
        if (ringCheckDanger) {
            tweakCaptureFpsScore += 1L;
            return true;
        }
        // small_jank check
        if ((double) (smallJankRecord.getCountPerSecondIn(1) * GAME_FLUSH_TIME_MS)
                - smallJankRecord.getCountPerSecondIn(0) * GAME_FLUSH_TIME_MS
                > Math.max(sDynamicSmallJankCheckThreshold, 0)) {
            // Example: a small-jank rate of 0.2 per second now against 0.1 before gives 120 - 60 =
            // 60, which is over 40.
            tweakCaptureFpsScore += 1_000L;
            return true;
        }
        // big_jank check
        if ((double) (bigJankRecord.getCountPerSecondIn(1) * GAME_FLUSH_TIME_MS)
                - bigJankRecord.getCountPerSecondIn(0) * GAME_FLUSH_TIME_MS
                > Math.max(sDynamicBigJankCheckThreshold, 0)) {
            tweakCaptureFpsScore += 1_000_000L;
            return true;
        }
        return false;
    }

    public boolean hasTweakCaptureFPS() {
        // True once any downgrade check has fired in this instance.
        return tweakCaptureFpsScore != 0;
    }

    private void reportCaptureFps(long now, long gameFps, long captureFps) {
        if (PatchProxy.proxy(new Object[]{new Long(now), new Long(gameFps), new Long(captureFps)}, this, changeQuickRedirect, false, "6bd4a31c63aac9da60f353d7f5281093") != null) {
            return;
        }
        // Throttled by statisticsIntervalMs; lastReportTimeMs starts at 0.
        if (now - lastReportTimeMs >= statisticsIntervalMs) {
            lastReportTimeMs = now;
            // Event type 9 carries the last one-second game and capture counts as JSON; each
            // report overwrites the same keys in the shared map.
            UlienCaptureEvent event = UlienCaptureEvent.create(9);
            eventParams.put("capture_fps", captureFps);
            eventParams.put("game_fps", gameFps);
            event.data = new JSONObject(eventParams).toString();
            EventBus.getInstance().post(event);
        }
    }

    // 调整捕捉帧率帧间隔
    private void adaptFrameInterval(long now) {
        if (PatchProxy.proxy(new Object[]{new Long(now)}, this, changeQuickRedirect, false, "381e2b2954d076f52f5d53d3b1d4b39f") != null) {
            return;
        }
        // Both records roll on every call, and either roll triggers one adjustment.
        boolean hasAdaptGameFpsUpdate = adaptGameFpsRecord.checkIfUpdateSection(now);
        boolean hasAdaptCaptureFpsUpdate = adaptCaptureFpsRecord.checkIfUpdateSection(now);
        if (hasAdaptGameFpsUpdate || hasAdaptCaptureFpsUpdate) {
            final float curCaptureFPS = adaptCaptureFpsRecord.getCountPerSecondIn(1);
            double diffCaptureFps = curCaptureFPS - stableFps;
            // A rate within 2 of the target counts as settled, for example 29 against 30.
            if (Math.abs(diffCaptureFps) < 2) {
                mAdaptFrameStable = true;
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "skip adapting, no need to adapt");
                }
                return;
            }
            // Game frame interval minus the gate. A positive value means game frames already
            // arrive farther apart than the gate, so lowering the gate cannot raise a low capture
            // rate.
            double curLower = 1000.0f / adaptGameFpsRecord.getCountPerSecondIn(1) - frameIntervalLower;
            if (curLower > 0 && diffCaptureFps < 0) {
                mAdaptFrameStable = true;
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "skip adapting, impossible to increase captureFPS");
                }
                return;
            }
            // Moves the gate a quarter of the interval gap per roll. Example: a target of 30 (33.3
            // ms) and a measured 24 (41.7 ms) give -2.1 ms, which lets more frames pass; a
            // measured 36 (27.8 ms) gives +1.4 ms.
            float exceptInterval = 1000.0f / stableFps;
            float currentInterval = 1000.0f / curCaptureFPS;
            double adaptFrameIntervalRange = exceptInterval - currentInterval;
            adaptFrameIntervalRange /= 4;
            if (UlienLog.isDebug()) {
                UlienLog.d(TAG, "adaptFrameIntervalRange = " + adaptFrameIntervalRange + "currentInterval " + currentInterval + "exceptInterval " + exceptInterval + " frameIntervalLower" + frameIntervalLower);
            }
            frameIntervalLower += adaptFrameIntervalRange;
            // While unsettled, getStableFPS returns -1 and both the upgrade and downgrade checks
            // return false, until a later roll settles.
            mAdaptFrameStable = false;
        }
    }

    private static long monotonicNowMs() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "f0da9fdf1d201b263a7ba1361d4516fc");
        if (result != null) {
            return (Long) result.result;
        }
        // System.nanoTime is monotonic, so gaps are not affected by wall-clock changes; only
        // differences between readings are meaningful.
        return System.nanoTime() / 1000000L;
    }

    public void reportStatistics() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "bc8e01169940c48c0b810bef375103fb") != null) {
            return;
        }
        // Seconds from the first frame to the newest stored frame. normalDuration runs from the
        // end of the ignore window to the latest section roll and is not positive before any roll.
        final double duration = (getOldestFrameTime() - firstFrameTimeMs) * 1.0f / 1000;
        // === 排除忽略时段后的录制时长 ===
        final double normalDuration = (jankSectionStartMs - firstFrameTimeMs - sJankMonitorSectionDurationMs) * 1.0f / 1000;

        // Score split example: 2_001_003 gives hit_0 = 3, hit_1 = 1 and hit_2 = 2, and each
        // expectGameFps trigger adds 1000 to hit_2. Jank rates scale totals by 600 per second of
        // run, so 3 janks over 60 s give 30.
        EventConstants.newMonitorEvent("ulien_video_capture_fps")
                .putBoolean("use_dynamic_fps", sDynamicRecordFps)
                .putBoolean("adapt_frame", sAdaptFrameInterval)
                // === 分字段记录数据 1/3 dynamic_fps_hit_check_score ===
                .put("dy_fps_hit_0", tweakCaptureFpsScore % 1_000)
                .put("dy_fps_hit_1", tweakCaptureFpsScore / 1_000 % 1_000)
                .put("dy_fps_hit_2", tweakCaptureFpsScore / 1_000_000)
                // === 录制时长 ===
                .put("duration", (duration > 0) ? duration : 0)
                // === 捕捉帧率 ====
                .put("capture_fps", (duration > 0) ? captureHitCount * 1.0f / duration : 0)
                // === 游戏帧率 ===
                .put("game_fps", (duration > 0) ? frameCount * 1.0f / duration : 0)
                // === smallJank 数据上报  ===
                .put("game_small_jank_0", smallJankCounts[0])
                .put("game_small_jank_1", smallJankCounts[1])
                .put("game_small_jank_2", smallJankCounts[2])
                .put("game_small_jank", smallJankCounts[3])
                // === bigJank 数据上报  ===
                .put("game_big_jank_0", bigJankCounts[0])
                .put("game_big_jank_1", bigJankCounts[1])
                .put("game_big_jank_2", bigJankCounts[2])
                .put("game_big_jank", bigJankCounts[3])
                // === 读取 jank 的准确平均值 ===
                .put("nor_game_small_jank", (duration > 0) ? smallJankCounts[3] * GAME_FLUSH_TIME_MS / duration : 0)
                .put("nor_game_small_jank_2", (normalDuration > 0) ? smallJankCounts[2] * GAME_FLUSH_TIME_MS / normalDuration : 0)
                // === nor big jank
                .put("nor_game_big_jank", (duration > 0) ? bigJankCounts[3] * GAME_FLUSH_TIME_MS / duration : 0)
                .put("nor_game_big_jank_2", (normalDuration > 0) ? bigJankCounts[2] * GAME_FLUSH_TIME_MS / normalDuration : 0)
                .put("game_ignore_section_duration_ms", sJankMonitorSectionDurationMs)
                .flush();
    }

    public static void parseJSON(JSONObject jsonObject) {
        if (PatchProxy.proxy(new Object[]{jsonObject}, null, changeQuickRedirect, true, "3996e5e557e394ca5579e8872402f42f") != null) {
            return;
        }
        // Every key falls back to the current value, so a missing key leaves its setting
        // unchanged. Switches count as on only when the value is exactly 1.
        try {
            sJankMonitorSectionDurationMs = jsonObject.optLong("jank_ignore_section_duration_ms", sJankMonitorSectionDurationMs);

            // ===== 动态帧率开关 =====
            sDynamicRecordFps = jsonObject.optInt("screen_record_dymanic_fps", sDynamicRecordFps ? 1 : 0) == 1;

            // Everything else, adapt_frame_interval included, is read only while the dynamic
            // switch is on.
            if (sDynamicRecordFps) {
                sMinCaptureFps = jsonObject.optInt("dymanic_min_capture_fps", sMinCaptureFps);
                sDynamicFpsCheckTimeRange = jsonObject.optLong("dymanic_fps_check_time_range", sDynamicFpsCheckTimeRange);
                sDynamicRingFpsCheckThreshold = jsonObject.optInt("dymanic_ring_fps_check_threshold", sDynamicRingFpsCheckThreshold);
                sDynamicExpectFpsDowngradeThreshold = jsonObject.optInt("dymanic_expect_fps_downgrade_threshold", sDynamicExpectFpsDowngradeThreshold);
                sDynamicExpectFpsUpgradeThreshold = jsonObject.optInt("dymanic_expect_fps_upgrade_threshold", sDynamicExpectFpsUpgradeThreshold);
                sDynamicTimeoutThreshold = jsonObject.optInt("dymanic_timeout_threshold", sDynamicTimeoutThreshold);
                sFpsDowngradeStep = jsonObject.optInt("fps_downgrade_step", sFpsDowngradeStep);
                sAdaptFrameTimeRange = jsonObject.optLong("adapt_frame_time_range", sAdaptFrameTimeRange);
                sStopCaptureThreshold = jsonObject.optInt("stop_capture_threshold", sStopCaptureThreshold);
                sDynamicBigJankCheckThreshold = jsonObject.optInt("dymanic_bigJank_check_threshold", sDynamicBigJankCheckThreshold);
                sDynamicSmallJankCheckThreshold = jsonObject.optInt("dymanic_smallJank_check_threshold", sDynamicSmallJankCheckThreshold);
                sDynamicSmallJankAdjustRate = (float) jsonObject.optDouble("dymanic_smallJank_adjust_rate", sDynamicSmallJankAdjustRate);
                sDynamicBigJankAdjustRate = (float) jsonObject.optDouble("dymanic_bigJank_adjust_rate", sDynamicBigJankAdjustRate);
                sDynamicFpsAdjustRate = (float) jsonObject.optDouble("dymanic_fps_adjust_rate", sDynamicFpsAdjustRate);
                sAdaptFrameInterval = jsonObject.optInt("adapt_frame_interval", sAdaptFrameInterval ? 1 : 0) == 1;
            }
            if (UlienLog.isDebug()) {
                UlienLog.d(TAG,
                        "sIgnoreJankSectionDurationMs:" + sJankMonitorSectionDurationMs + ", "
                                + "sDynamicRecordFps:" + sDynamicRecordFps + ", "
                                + "sMinCaptureFps:" + sMinCaptureFps + ", "
                                + "sDynamicFpsCheckTimeRange:" + sDynamicFpsCheckTimeRange + ", "
                                + "sDynamicRingFpsCheckThreshold:" + sDynamicRingFpsCheckThreshold + ", "
                                + "sDynamicExpectFpsDowngradeThreshold:" + sDynamicExpectFpsDowngradeThreshold + ", "
                                + "sDynamicExpectFpsUpgradeThreshold:" + sDynamicExpectFpsUpgradeThreshold + ", "
                                + "sFpsDowngradeStep:" + sFpsDowngradeStep + ", "
                                + "sAdaptFrameTimeRange:" + sAdaptFrameTimeRange + ", "
                                + "sStopCaptureThreshold:" + sStopCaptureThreshold + ", "
                                + "sDynamicBigJankCheckThreshold:" + sDynamicBigJankCheckThreshold + ", "
                                + "sDynamicSmallJankCheckThreshold:" + sDynamicSmallJankCheckThreshold + ", "
                                + "sDynamicSmallJankAdjustRate:" + sDynamicSmallJankAdjustRate + ", "
                                + "sDynamicBigJankAdjustRate:" + sDynamicBigJankAdjustRate + ", "
                                + "sDynamicFpsAdjustRate:" + sDynamicFpsAdjustRate + ", "
                                + "sAdaptFrameInterval:" + sAdaptFrameInterval + ", "
                                + "sDynamicTimeoutThreshold:" + sDynamicTimeoutThreshold);
            }
        } catch (Exception e) {
            // An exception is only logged, and fields assigned before it keep their new values.
            UlienLog.e(TAG, e.getMessage());
        }
    }

}
