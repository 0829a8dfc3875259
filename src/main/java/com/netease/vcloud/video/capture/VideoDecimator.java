/*
 * Estimates the incoming frame rate and drops frames so the output moves toward a target rate. The
 * caller reports each arriving frame with updateIncomingFrame, which records its time and
 * refreshes the estimate, then asks dropFrame whether to discard it. Keep, drop and overshoot
 * counters carry state between frames, so those calls must come in frame order. Only the target
 * rate is atomic.
 */
package com.netease.vcloud.video.capture;

import android.os.SystemClock;

import com.netease.vcloud.video.AbstractLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频帧数据减帧
 */
public class VideoDecimator {

    private final static String TAG = "VideoDecimator_J";

    /**
     * Frame timestamps are kept newest first. The rate is measured over at most the last 2000 ms
     * and at most 88 earlier frames.
     */
    private final static int kFrameRateCountHistorySize = 90;
    private final static int kFrameRateHistoryWindowMs = 2000;
    private int mOvershootModifier = 0;
    private int mDropCount = 0;
    private int mKeepCount = 0;
    private AtomicInteger mTargetFrameRate = new AtomicInteger(20);
    private float mIncomingFrameRate = 0.0F;
    private long[] mIncomingFrameTimes = new long[kFrameRateCountHistorySize];

    public void setTargetFrameRate(int targetFrameRate) {
        AbstractLog.i(TAG, "set target frame rate:" + targetFrameRate);
        this.mTargetFrameRate.set(targetFrameRate);
    }

    public void updateIncomingFrame() {
        long nowMs = SystemClock.elapsedRealtime();
        // Nothing is shifted while slot 0 is still 0, so the first frame simply takes slot 0.
        if(this.mIncomingFrameTimes[0] != 0L) {
            for(int removeEntry = kFrameRateCountHistorySize - 2; removeEntry >= 0; --removeEntry) {
                this.mIncomingFrameTimes[removeEntry + 1] = this.mIncomingFrameTimes[removeEntry];
            }
        }

        this.mIncomingFrameTimes[0] = nowMs;
        this.processIncomingFrame(nowMs);
    }

    private void processIncomingFrame(long now) {
        int i;
        int numberOfFrames = 0;

        // Counts the earlier frames that are nonzero and within the window, starting at slot 1.
        // Example: frames every 50 ms put slots 1 to 40 within 2000 ms, so i ends at 41. The time
        // span is now minus slot 40, which is 2000 ms, giving 40*1000/2000 = 20 fps.
        for(i = 1; i < kFrameRateCountHistorySize - 1 && this.mIncomingFrameTimes[i] > 0L && now - this.mIncomingFrameTimes[i] <= kFrameRateHistoryWindowMs; ++i) {
            ++numberOfFrames;
        }

        if(i > 1) {
            long time = now - this.mIncomingFrameTimes[i - 1];
            this.mIncomingFrameRate = 1.0F;
            if(time > 0L) {
                this.mIncomingFrameRate = numberOfFrames * 1000.0F / time;
            }
        } else {
            // No earlier frame lies in the window, so the rate becomes 0 and dropFrame keeps every
            // frame.
            this.mIncomingFrameRate = numberOfFrames;
        }

    }

    /**
     * The rate is rounded to the nearest whole number, and a target of 0 drops everything.
     * Dropping happens only while the rounded rate is above the target. A small overshoot keeps a
     * run of frames, then drops one. A large overshoot drops a run, then keeps one. The remainder
     * of each division carries into the next overshoot through mOvershootModifier.
     */
    public boolean dropFrame() {
        if(this.mIncomingFrameRate <= 0.0F) {
            return false;
        } else {
            int truncFrameRate = (int)(this.mIncomingFrameRate + 0.5F);
            if(this.mTargetFrameRate.get() == 0) {
                return true;
            } else {
                boolean dropNext = false;
                if(truncFrameRate > this.mTargetFrameRate.get()) {
                    int overshoot = truncFrameRate - this.mTargetFrameRate.get() + this.mOvershootModifier;
                    if(overshoot < 0) {
                        overshoot = 0;
                        this.mOvershootModifier = 0;
                    }

                    // Example: an incoming rate of 30 with a target of 20 gives an overshoot of
                    // 10. Since 20 < 30, keepInterval is 3: three frames are kept, the fourth is
                    // dropped, and mKeepCount restarts at 1. After that, one frame in three is
                    // dropped.
                    if(overshoot != 0 && 2 * overshoot < truncFrameRate) {
                        if(this.mDropCount != 0) {
                            this.mDropCount = 0;
                            return true;
                        }

                        int keepInterval = truncFrameRate / overshoot;
                        if(this.mKeepCount >= keepInterval) {
                            dropNext = true;
                            this.mOvershootModifier = -(truncFrameRate % overshoot) / 3;
                            this.mKeepCount = 1;
                        } else {
                            dropNext = false;
                            ++this.mKeepCount;
                        }
                    } else {
                        this.mKeepCount = 0;
                        // Example: an incoming rate of 30 with a target of 10 gives an overshoot
                        // of 20, and dropLimit is 2. Two frames are dropped, one is kept, and 20 %
                        // 10 = 0 carries over.
                        int dropLimit = overshoot / this.mTargetFrameRate.get();
                        if(this.mDropCount < dropLimit) {
                            dropNext = true;
                            ++this.mDropCount;
                        } else {
                            dropNext = false;
                            this.mOvershootModifier = overshoot % this.mTargetFrameRate.get();
                            this.mDropCount = 0;
                        }
                    }
                }

                return dropNext;
            }
        }
    }

    /**
     * The estimate is refreshed first, so the rate reaches 0 once no frame has arrived within the
     * window.
     */
    public int getDecimatedFrameRate() {
        this.processIncomingFrame(SystemClock.elapsedRealtime());
        return Math.min(this.mTargetFrameRate.get(), (int)(this.mIncomingFrameRate + 0.5F));
    }

    public int getInputFrameRate() {
        this.processIncomingFrame(SystemClock.elapsedRealtime());
        return (int)(this.mIncomingFrameRate + 0.5F);
    }
}
