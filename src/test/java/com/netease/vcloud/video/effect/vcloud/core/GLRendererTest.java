/*
 * Records, through Recorder and a shared log string, the order in which GLRenderer and CoreFilter
 * call setSize, draw and destroy on the filter they hold. The calls span YUV frames of two sizes,
 * a bitmap, a surface texture and a filter swap. A second test counts the textures, frame buffers
 * and buffers made through RecordingGLShadow.live and expects none left after each renderer is
 * torn down.
 */
package com.netease.vcloud.video.effect.vcloud.core;

import android.graphics.Bitmap;

import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.filter.GroupFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * GLRenderer and CoreFilter size, draw and destroy the filter they are given at the right times.
 */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

    /**
     * Static and never cleared. Only the first test writes to it, and both renderers append in
     * turn, which is why the expected string is doubled.
     */
    private static final StringBuilder log = new StringBuilder();

    private static class Recorder extends GLFilter {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void setSize(int width, int height) {
            super.setSize(width, height);
            log.append(name).append(" size ").append(width).append('x').append(height).append(", ");
        }

        @Override
        public void draw(int textureId, int targetFrameBufferId, FloatBuffer cube, FloatBuffer texture) {
            // Writes draw only when both the texture and target frame buffer ids are positive. The
            // expected log has no draw nothing, so each renderer must draw into a real frame
            // buffer.
            log.append(name).append(textureId > 0 && targetFrameBufferId > 0 ? " draw, " : " draw nothing, ");
        }

        @Override
        public void destroy() {
            log.append(name).append(" destroy, ");
        }
    }

    @Test
    public void renderersSizeDrawAndDestroyTheirFilter() {
        Bitmap bitmap = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
        GLRenderer renderer = new GLRenderer(null);
        renderer.setFilter(new Recorder("a"));
        renderer.renderTextureALL(DataFormat.YUV420, new byte[16 * 8 * 3 / 2], 16, 8);
        // A new size makes the renderer size the filter again before drawing: a size 12x6.
        renderer.renderTextureALL(DataFormat.YUV420, new byte[12 * 6 * 3 / 2], 12, 6);
        renderer.renderBitmap(bitmap, 10, 5);
        renderer.renderSurfaceTexture(4, 8, 4);
        // Swapping filters destroys a before b is sized, as the expected log shows with a destroy,
        // b size 8x4.
        renderer.setFilter(new Recorder("b"));
        renderer.renderSurfaceTextureALL(4, 8, 4);
        // Uninitialising destroys the filter still held, b.
        renderer.uninitialize();

        CoreFilter core = new CoreFilter(null);
        core.setVideoFilter(new Recorder("a"));
        core.filter(DataFormat.YUV420, new byte[16 * 8 * 3 / 2], 16, 8);
        core.filter(DataFormat.YUV420, new byte[12 * 6 * 3 / 2], 12, 6);
        core.filterBitmapToTexture(bitmap, 10, 5);
        core.filterTexture(4, 8, 4);
        core.setVideoFilter(new Recorder("b"));
        core.filter(4, 8, 4);
        core.destroy();

        String expected = "a size 16x8, a draw, a size 12x6, a draw, a size 10x5, a draw, a size 8x4, a draw, "
                + "a destroy, b size 8x4, b draw, b destroy, ";
        assertEquals(expected + expected, log.toString());
    }

    @Test
    public void renderersDeleteTheGLObjectsOfEverySizeAtTheEnd() {
        // live is static and filled by earlier tests, so it is emptied before counting.
        RecordingGLShadow.live.clear();
        GLRenderer renderer = new GLRenderer(null);
        // A two-filter group, so the group's own GL objects are counted along with the renderer's
        // at each of the three sizes.
        renderer.setFilter(new GroupFilter(Arrays.asList(new GLFilter(), new GLFilter())));
        renderer.renderTextureALL(DataFormat.YUV420, new byte[16 * 8 * 3 / 2], 16, 8);
        renderer.renderTextureALL(DataFormat.YUV420, new byte[12 * 6 * 3 / 2], 12, 6);
        renderer.renderSurfaceTextureALL(4, 8, 4);
        renderer.uninitialize();

        CoreFilter core = new CoreFilter(null);
        core.setVideoFilter(new GroupFilter(Arrays.asList(new GLFilter(), new GLFilter())));
        core.filter(DataFormat.YUV420, new byte[16 * 8 * 3 / 2], 16, 8);
        core.filter(DataFormat.YUV420, new byte[12 * 6 * 3 / 2], 12, 6);
        core.filter(4, 8, 4);
        core.destroy();
        // Every texture, frame buffer and buffer made at 16x8, 12x6 and 8x4 must have been
        // deleted.
        assertEquals(Collections.emptySet(), RecordingGLShadow.live);
    }
}
