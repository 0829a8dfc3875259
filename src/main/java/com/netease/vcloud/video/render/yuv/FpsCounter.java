/*
 * Estimates frames per second from the times of recent ticks. tick pushes the current
 * elapsed-realtime milliseconds onto the front of a 90-slot history and recomputes fps; getFps
 * recomputes against the current time, so the rate falls once ticks stop, and rounds it. Both are
 * synchronized, so ticks and reads may come from different threads.
 */
package com.netease.vcloud.video.render.yuv;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public class FpsCounter {

    private int frameCount = 0;
    private int droppedCount = 0;
    private int lastCount = 0;
    private AtomicInteger sampleWindow = new AtomicInteger(20);
    private float fps = 0;
    private long[] frameTimes = new long[90];

    public FpsCounter() {
    }

    public synchronized void tick() {
        long now = SystemClock.elapsedRealtime();
        // 右移
        if (frameTimes[0] != 0) {
            for (int i = frameTimes.length - 2; i >= 0; i--) {
                frameTimes[i + 1] = frameTimes[i];
            }
        }
        frameTimes[0] = now;
        computeFps(now);
    }

    private void computeFps(long now) {
        int count = 0;
        int i = 1;
        // Counts earlier ticks within 2000 ms, skipping slot 0 and stopping at an empty (0) slot;
        // ticks every 100 ms fill 20 slots, the oldest 2000 ms back, giving 20 * 1000 / 2000 = 10
        // fps.
        for (; i < frameTimes.length - 1 && frameTimes[i] > 0 && now - frameTimes[i] <= 2000; i++) {
            count++;
        }
        if (i > 1) {
            long duration = now - frameTimes[i - 1];
            if (duration > 0) {
                fps = (count * 1000.0f) / duration;
            } else {
                fps = 1;
            }
        } else {
            // No earlier tick in the window gives 0.
            fps = count;
        }
    }

    public synchronized int getFps() {
        computeFps(SystemClock.elapsedRealtime());
        return (int) (fps + 0.5f);
    }
}
