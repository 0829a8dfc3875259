/*
 * Replaces a few GLES20 calls under Robolectric so tests can see what the renderers did.
 * glReadPixels keeps its buffer in target, and glBindTexture notes external OES textures. The gen
 * and delete calls add and remove keys such as a kind name and id in live. Textures and frame
 * buffers take their ids from ShadowGLES20, while buffers take them from a counter here. All state
 * is static, so it carries over between tests in one JVM.
 */
package com.netease.vcloud.video.effect.vcloud.core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric's GLES20 shadow (named in robolectric.properties), which also keeps the buffer that
 * the last glReadPixels was given (it still reads nothing into it), the texture last bound as
 * external OES, and the textures, frame buffers and buffers made and not yet deleted.
 */
@Implements(GLES20.class)
public class RecordingGLShadow extends ShadowGLES20 {
    /**
     * Overwritten by every glReadPixels, so it holds only the last one.
     */
    public static Buffer target;
    public static int externalTexture;
    /**
     * Keys join kind and id, so a texture and a frame buffer with the same number stay distinct.
     */
    public static final Set<String> live = ConcurrentHashMap.newKeySet();
    /**
     * Buffer ids start at 1 and only grow, so no buffer id is handed out twice in one JVM.
     */
    private static final AtomicInteger bufferCount = new AtomicInteger();

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        target = pixels;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // Binding 0 unbinds and is skipped, so the last real external texture stays recorded.
        if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES && texture != 0) {
            externalTexture = texture;
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        ShadowGLES20.glGenTextures(n, textures, offset);
        made("texture ", textures, offset, n);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        // Only removes the ids from live. The superclass delete is not called.
        deleted("texture ", textures, offset, n);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        ShadowGLES20.glGenFramebuffers(n, framebuffers, offset);
        made("framebuffer ", framebuffers, offset, n);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        deleted("framebuffer ", framebuffers, offset, n);
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer buffers) {
        for (int i = 0; i < n; i++) {
            // Absolute put, so the IntBuffer's position does not move.
            buffers.put(i, bufferCount.incrementAndGet());
        }
        // array() needs a heap IntBuffer. Ids are read from index 0, matching the absolute puts
        // above.
        made("buffer ", buffers.array(), 0, n);
    }

    @Implementation
    protected static void glDeleteBuffers(int n, IntBuffer buffers) {
        deleted("buffer ", buffers.array(), 0, n);
    }

    private static void made(String kind, int[] ids, int offset, int n) {
        for (int i = offset; i < offset + n; i++) {
            live.add(kind + ids[i]);
        }
    }

    private static void deleted(String kind, int[] ids, int offset, int n) {
        for (int i = offset; i < offset + n; i++) {
            // Removing an id that was never recorded leaves live unchanged.
            live.remove(kind + ids[i]);
        }
    }
}
