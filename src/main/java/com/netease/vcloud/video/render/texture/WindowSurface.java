package com.netease.vcloud.video.render.texture;

import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.netease.vcloud.video.AbstractLog;

/**
 * An EGL window surface of an EglCore on a Surface or a SurfaceTexture.
 */
public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * With releaseSurface true, release() also releases the Surface.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * The SurfaceTexture stays the caller's to release.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Returns false, after logging it, when EGL could not post the frame.
     */
    public boolean swapBuffers() {
        boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            AbstractLog.w("WindowSurface", "swapBuffers failed");
        }
        return result;
    }

    /**
     * Destroys the EGL surface; call it before the EglCore is released. A second call does nothing.
     */
    public void release() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
