package com.netease.vcloud.video.effect.vcloud.core;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;

/**
 * Robolectric's GLES20 shadow (named in robolectric.properties), which also keeps the buffer that
 * the last glReadPixels was given; it still reads nothing into it.
 */
@Implements(GLES20.class)
public class ReadPixelsShadow extends ShadowGLES20 {
    public static Buffer target;

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        target = pixels;
    }
}
