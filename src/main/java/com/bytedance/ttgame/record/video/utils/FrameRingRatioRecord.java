package com.bytedance.ttgame.record.video.utils;

/**
 * Counts hits in consecutive sections of a fixed length and keeps the rate of the last two
 * finished sections: index 1 is the latest, index 0 the one before. Used on one thread.
 */
public class FrameRingRatioRecord {
    private static final int SECTIONS = 2;

    private final long timeRangeMs;
    private final float[] countPerSecond = new float[SECTIONS];
    private long sectionStartMs = -1;
    private int currentCount = 0;
    private int pastSectionsCount = 0;

    public FrameRingRatioRecord(long timeRangeMs) {
        this.timeRangeMs = Math.max(timeRangeMs, 1);
    }

    public void hit() {
        currentCount++;
    }

    /**
     * Closes the running section once it has lasted the time range: its rate (hits per second over
     * its real length) becomes index 1 and the old index 1 moves to index 0. The first call only
     * starts the first section.
     *
     * @return true if a section was closed
     */
    public boolean checkIfUpdateSection(long nowMs) {
        if (sectionStartMs < 0) {
            sectionStartMs = nowMs;
            return false;
        }
        long lengthMs = nowMs - sectionStartMs;
        if (lengthMs < timeRangeMs) {
            return false;
        }
        System.arraycopy(countPerSecond, 1, countPerSecond, 0, SECTIONS - 1);
        countPerSecond[SECTIONS - 1] = currentCount * 1000f / lengthMs;
        currentCount = 0;
        sectionStartMs = nowMs;
        pastSectionsCount++;
        return true;
    }

    /** Hits per second in a finished section (1 latest, 0 the one before); 0 if there is none. */
    public float getCountPerSecondIn(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= SECTIONS) {
            return 0f;
        }
        return countPerSecond[sectionIndex];
    }

    /** Number of sections finished so far. */
    public int getPastSectionsCount() {
        return pastSectionsCount;
    }

    @Override
    public String toString() {
        return "FrameRingRatioRecord{range=" + timeRangeMs + "ms, pre=" + countPerSecond[0]
                + "/s, cur=" + countPerSecond[1] + "/s, sections=" + pastSectionsCount
                + ", running=" + currentCount + "}";
    }
}
