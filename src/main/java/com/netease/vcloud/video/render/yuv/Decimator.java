/*
 * Estimates the incoming frame rate from recent frame timestamps and decides, frame by frame,
 * whether to drop one so the output approaches a target rate that starts at 20.
 * updateIncomingFrame stores the current time in a newest-first history and recomputes the rate
 * from frames within the last 2000 ms. getInputFrameRate and getDecimatedFrameRate redo that
 * computation against the current time before reporting. dropFrame uses the last computed rate and
 * counters kept across calls to spread drops evenly.
 */
package com.netease.vcloud.video.render.yuv;

import android.os.SystemClock;

import com.netease.vcloud.video.AbstractLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Measures the incoming frame rate and decides which frames to drop
 * so that the output approaches the target frame rate.
 * */
public class Decimator {
    private static final String TAG = "Decimator";
    private static final int kFrameRateCountHistorySize = 90;
    private static final int kFrameRateHistoryWindowMs = 2000;
    private int mOvershootModifier = 0;
    private int mDropCount = 0;
    private int mKeepCount = 0;

    private AtomicInteger mTargetFrameRate = new AtomicInteger(20);
    private float mIncomingFrameRate = 0;
    /**
     * Zero marks an unused slot; the rate scan stops at the first zero.
     */
    private long[] mIncomingFrameTimes = new long[kFrameRateCountHistorySize];

    public void setTargetFrameRate(int targetFrameRate) {
        AbstractLog.i(TAG, "set target frame rate:" + targetFrameRate );
        mTargetFrameRate.set(targetFrameRate);
    }

    //Only call this method when new frame arrived
    public synchronized void updateIncomingFrame(){
        long nowMs = SystemClock.elapsedRealtime();
        // On the first frame slot 0 is still zero, so nothing is shifted.
        if (mIncomingFrameTimes[0] != 0) {
            for (int i = kFrameRateCountHistorySize - 2; i >= 0; i--)
                mIncomingFrameTimes[i+1] = mIncomingFrameTimes[i];
        }
        mIncomingFrameTimes[0] = nowMs;
        processIncomingFrame(nowMs);
    }

    private void processIncomingFrame(long nowMs) {
        int num = 0;
        int nrOfFrames = 0;
        // Counts frames at indices 1 to 88 newer than 2000 ms; num stops at the first rejected
        // index.
        for (num = 1; num < (kFrameRateCountHistorySize -1); ++num) {
            if (mIncomingFrameTimes[num] <= 0 ||
                    (nowMs - mIncomingFrameTimes[num]) > kFrameRateHistoryWindowMs) {
                // don't use data older than 2sec
                break;
            }
            else {
                ++nrOfFrames;
            }
        }
        if (num > 1) {
            // Frames counted over the time back to the oldest counted one: 10 frames whose oldest
            // is 1000 ms old give 10 * 1000 / 1000 = 10 fps.
            long diff = (nowMs - mIncomingFrameTimes[num-1]);
            mIncomingFrameRate = 1;
            if (diff > 0) {
                mIncomingFrameRate = nrOfFrames * 1000.0f / diff;
            }
        }
        else {
            // With no earlier frame in the window, nrOfFrames is 0, the rate becomes 0, and
            // dropFrame then keeps every frame.
            mIncomingFrameRate = nrOfFrames;
        }
    }

    //When new frame arrived,call this method first
    public boolean dropFrame() {
        int incomingFrameRate;
        boolean drop;
        if (mIncomingFrameRate <= 0){
            return false;
        }
        incomingFrameRate = (int)(mIncomingFrameRate + 0.5f);

        // A target of zero drops every frame once a rate is known.
        if (mTargetFrameRate.get() == 0){
            return true;
        }
        drop = false;
        if (incomingFrameRate > mTargetFrameRate.get())  {
            int overshoot = mOvershootModifier + (incomingFrameRate -
                    mTargetFrameRate.get());
            if (overshoot < 0)   {
                overshoot = 0;
                mOvershootModifier = 0;
            }
            // Small overshoot: keep dropVar frames, then drop one. Incoming 25, target 20:
            // overshoot 5, dropVar 25 / 5 = 5, so about one frame in five goes, leaving 20.
            if (overshoot != 0 && 2 * overshoot < incomingFrameRate) {
                // A count left by the large-overshoot branch forces one immediate drop and resets
                // it.
                if (mDropCount != 0) {
                    mDropCount = 0;
                    return true;
                }
                int dropVar = incomingFrameRate / overshoot;
                if (mKeepCount >= dropVar) {
                    drop = true;
                    mOvershootModifier = -(incomingFrameRate % overshoot) / 3;
                    mKeepCount = 1;
                }
                else {
                    mKeepCount++;
                }
            }
            else {
                // Large overshoot: drop dropVar frames in a row, then keep one. Incoming 60,
                // target 20: overshoot 40, dropVar 2, so drop, drop, keep, leaving 20 of 60.
                mKeepCount = 0;
                int dropVar = overshoot / mTargetFrameRate.get();
                if (mDropCount < dropVar) {
                    drop = true;
                    mDropCount++;
                }
                else {
                    // The remainder is carried into the next overshoot so a fractional excess
                    // accumulates instead of being lost.
                    mOvershootModifier = overshoot % mTargetFrameRate.get();
                    drop = false;
                    mDropCount = 0;
                }
            }
        }
        return drop;
    }

    public synchronized int getDecimatedFrameRate(){
        long nowMs = SystemClock.elapsedRealtime();
        processIncomingFrame(nowMs);
        // Reports whichever is lower, the target or the measured rate rounded to the nearest
        // integer.
        return Math.min(mTargetFrameRate.get(), (int)(mIncomingFrameRate + 0.5f));
    }

    public synchronized int getInputFrameRate(){
        long nowMs = SystemClock.elapsedRealtime();
        processIncomingFrame(nowMs);
        return (int) (mIncomingFrameRate + 0.5f);
    }
}
