/*
 * Feeds both decimators and FpsCounter frames at fixed intervals on Robolectric's clock, which
 * moves only when advanced, and counts how many frames each one keeps. decimates runs one scenario
 * against each decimator through method references, so the two must agree on every count.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.render.yuv.Decimator;
import com.netease.vcloud.video.render.yuv.FpsCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import static org.junit.Assert.*;

/** VideoDecimator (002) and Decimator (001) are one rule under two names; FpsCounter measures the same way. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecimatorTest {

    /** Frames kept of the last {@code counted} of {@code frames}, one every {@code stepMs}. */
    private static int kept(Runnable update, BooleanSupplier drop, int frames, int counted, int stepMs) {
        int kept = 0;
        for (int i = 0; i < frames; i++) {
            ShadowSystemClock.advanceBy(stepMs, TimeUnit.MILLISECONDS);
            update.run();
            // update runs for every frame so that the rate estimate sees all of them, but only the
            // last counted frames are tallied, after the estimate has settled.
            if (!drop.getAsBoolean() && i >= frames - counted) kept++;
        }
        return kept;
    }

    private static void decimates(IntConsumer target, Runnable update, BooleanSupplier drop, IntSupplier input, IntSupplier output) {
        target.accept(20);
        // At 33 ms a frame the input is about 30 fps, and with a 20 fps target the 90 counted
        // frames keep 60.
        assertEquals(60, kept(update, drop, 150, 90, 33)); // 30 fps in: two kept of three
        assertEquals(30, input.getAsInt());
        assertEquals(20, output.getAsInt());
        // At 25 ms a frame the input is 40 fps, so at the same target the 120 counted frames keep
        // 60.
        assertEquals(60, kept(update, drop, 200, 120, 25)); // 40 fps in: every other one
        target.accept(0);
        assertEquals(0, kept(update, drop, 10, 10, 25));
        // After more than two seconds without frames, the input rate reads 0.
        ShadowSystemClock.advanceBy(2001, TimeUnit.MILLISECONDS);
        assertEquals(0, input.getAsInt());
    }

    @Test
    public void bothDecimatorsDropDownToTheTarget() {
        VideoDecimator v = new VideoDecimator();
        decimates(v::setTargetFrameRate, v::updateIncomingFrame, v::dropFrame, v::getInputFrameRate, v::getDecimatedFrameRate);
        Decimator d = new Decimator();
        decimates(d::setTargetFrameRate, d::updateIncomingFrame, d::dropFrame, d::getInputFrameRate, d::getDecimatedFrameRate);
    }

    @Test
    public void fpsCounterMeasuresTheLastTwoSeconds() {
        FpsCounter counter = new FpsCounter();
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
            counter.tick();
        }
        // 30 ticks 100 ms apart span 3 s, and the last 2 s hold 20 of them, which is 10 a second.
        assertEquals(10, counter.getFps());
        ShadowSystemClock.advanceBy(2001, TimeUnit.MILLISECONDS);
        assertEquals(0, counter.getFps());
    }
}
