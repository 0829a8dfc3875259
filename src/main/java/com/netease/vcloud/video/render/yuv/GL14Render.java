package com.netease.vcloud.video.render.yuv;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Build;
import android.view.Surface;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.render.texture.EglCore;
import com.netease.vcloud.video.render.texture.WindowSurface;

/**
 * YuvRenderer whose render thread sets up, swaps and tears down its EGL through EGL14 (EglCore
 * and WindowSurface) instead of EGL10. The drawing is YuvRenderer's own.
 */
public class GL14Render extends YuvRenderer {
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;

    /**
     * EGL14 exists from API 17 (Android 4.2).
     */
    public static boolean isGL14Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    @Override
    protected boolean useEgl14() {
        return true;
    }

    @Override
    protected void initEgl14(Object surface) {
        AbstractLog.i("GL14Render", "initGLES");
        mEglCore = new EglCore(EGL14.EGL_NO_CONTEXT, 0);
        // The Surface is not released here: YuvRenderer releases it after the EGL teardown when
        // asked to.
        if (surface instanceof Surface) {
            mWindowSurface = new WindowSurface(mEglCore, (Surface) surface, false);
        } else {
            mWindowSurface = new WindowSurface(mEglCore, (SurfaceTexture) surface);
        }
        mWindowSurface.makeCurrent();
    }

    @Override
    protected boolean swapEgl14() {
        return mWindowSurface.swapBuffers();
    }

    @Override
    protected void releaseEgl14() {
        mWindowSurface.release();
        mWindowSurface = null;
        mEglCore.release();
        mEglCore = null;
        AbstractLog.i("GL14Render", "releaseGLES");
    }
}
