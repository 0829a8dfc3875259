/*
 * Draws a GL texture produced elsewhere onto an Android Surface or SurfaceTexture from a dedicated
 * render thread whose EGL context is created with the context passed to the constructor. create()
 * checks the surface type and starts that thread. rendering(textureId, matrix) hands the latest
 * texture and transform to the thread, which draws it full-screen, swaps buffers and counts the
 * frame for getFps(). destroy() stops the thread and waits until it has released its EGL objects.
 * The byte-array rendering path and mirroring do nothing here.
 */
package com.netease.vcloud.video.render.texture;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.view.Surface;

import com.netease.vcloud.video.render.IRender;
import com.netease.vcloud.video.render.yuv.Decimator;

public class TextureRender implements IRender {
    private RenderThread mRenderThread;
    private EGLContext mEGLContext;
    private final Object syncRenderThread = new Object();

    public TextureRender(EGLContext sharedCtx) {
        mEGLContext = sharedCtx;
    }

    @Override
    public void create(Object surface,
                       int inWidth, int inHeight,
                       int outWidth, int outHeight) {
        // Only these two types can back a window surface, and init() casts to one of them without
        // further checks, so anything else is rejected before a thread exists.
        if (!(surface instanceof Surface)
                && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface
                    + " surface must android.view.Surface or android.graphics.SurfaceTexture");
        }

        synchronized (syncRenderThread) {
            // outWidth and outHeight become the initial viewport; inWidth and inHeight are not
            // used by this renderer.
            mRenderThread = new RenderThread(mEGLContext,
                    surface, outWidth, outHeight);
            mRenderThread.start();
        }
    }

    @Override
    public void updateOutSize(int visualWidth, int visualHeight) {
        synchronized (syncRenderThread) {
            if(mRenderThread != null) {
                mRenderThread.updateVisualWH(visualWidth, visualHeight);
            }
        }
    }

    @Override
    public void setMirror(boolean needMirror) {

    }

    @Override
    public void rendering(byte[] pixel, int width, int height) {
        //do nothing
    }

    @Override
    public void rendering(final int textureId, final float[] textureMatrix,
                          int texWidth, int texHeight) {
        synchronized (syncRenderThread) {
            // Only records the texture and wakes the thread; the GL draw itself happens later on
            // the render thread, where the EGL context is current.
            mRenderThread.draw(textureId, textureMatrix);
        }
    }

    @Override
    public float getFps() {
        // Before create() there is no thread, so the rate reads as zero.
        if(mRenderThread != null) {
            return mRenderThread.getFps();
        } else {
            return 0.0f;
        }
    }

    @Override
    public void destroy(boolean releaseSurface) {
        synchronized (syncRenderThread) {
            // quit() wakes the loop; join() then blocks the caller until run() has called
            // release(), so the surface and EGL context are gone when destroy returns.
            // releaseSurface is not consulted.
            mRenderThread.quit();
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                //ignore
            }
        }
    }

    /**
     * thread for render surface
     */
    private static class RenderThread extends Thread {
        private EglCore mEglCore;
        private WindowSurface mWindowSurface;
        private FullFrameRect mFullScreen;

        /**
         * -1 means no texture has been handed over yet; until draw() is called, the loop swaps
         * buffers without drawing anything.
         */
        private int mTextureId = -1;
        private float[] mTransform;
        /**
         * Read on every drawn frame to set the viewport, so a size passed to updateOutSize takes
         * effect on the next frame drawn.
         */
        int mVisualWidth;   //current visual surface width
        int mVisualHeight;  //current visual surface height
        private Decimator fpsMeter;

        private boolean quit = false;
        /**
         * Set by draw() under syncThread, so a texture handed over while this thread draws is
         * drawn at once instead of at the next wakeup.
         */
        private boolean frameAvailable = false;

        /**
         * syncThread guards quit, frameAvailable and the wait/notify handshake; syncTexture keeps
         * the texture id and its transform paired, so the loop never draws one frame's id with
         * another frame's matrix.
         */
        private final Object syncThread = new Object();
        private final Object syncTexture = new Object();

        private EGLContext mEGLContext;
        private Object mSurface;

        RenderThread(EGLContext sharedCtx, Object surface, int visualWidth, int visualHeight) {
            mEGLContext = sharedCtx;
            mSurface = surface;
            mVisualWidth = visualWidth;
            mVisualHeight = visualHeight;
        }

        @Override
        public void run() {
            // The EGL objects are built here because makeCurrent binds the context to the calling
            // thread, which must be the one that draws.
            init();

            // Each pass draws the latest texture, if any, presents it, counts it, then sleeps
            // until draw() or quit() signals; a wakeup without a new id redraws the previous
            // texture.
            while (!quit) {
                synchronized (syncTexture) {
                    if (mTextureId != -1) {
                        GLES20.glViewport(0, 0, mVisualWidth, mVisualHeight);
                        mFullScreen.drawFrame(mTextureId, mTransform);
                    }
                }

                mWindowSurface.swapBuffers();
                fpsMeter.updateIncomingFrame();

                synchronized (syncThread) {
                    try {
                        // quit() and draw() set their flags under this same lock, so a quit or a
                        // texture arriving after the loop test is seen here rather than waited
                        // through.
                        if (!quit && !frameAvailable) {
                            syncThread.wait();
                        }
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    // Cleared after waking, so the next pass waits again; several draw() calls
                    // made during one pass produce only one extra frame.
                    frameAvailable = false;
                }
            }

            // Runs on this thread so GL and EGL objects are freed while their context is still
            // current here.
            release();
        }

        public void draw(int textureId, float[] transform) {
            synchronized (syncTexture) {
                this.mTextureId = textureId;
                this.mTransform = transform;
            }

            synchronized (syncThread) {
                frameAvailable = true;
                syncThread.notify();
            }
        }

        void updateVisualWH(int visualWidth, int visualHeight) {
            this.mVisualWidth  = visualWidth;
            this.mVisualHeight = visualHeight;
        }

        public float getFps() {
            // Read once into a local because release() sets fpsMeter to null on the render thread
            // between a check and a call.
            Decimator meter = fpsMeter;
            if (meter != null) {
                return meter.getInputFrameRate();
            } else {
                return 0.0f;
            }
        }

        public void quit() {
            synchronized (syncThread) {
                quit = true;
                syncThread.notify();
            }
        }

        private void init() {
            mEglCore = new EglCore(mEGLContext, 1);
            if (mSurface instanceof Surface) {
                mWindowSurface = new WindowSurface(mEglCore, (Surface)mSurface, false);
            } else {
                mWindowSurface = new WindowSurface(mEglCore, (SurfaceTexture) mSurface);
            }
            mWindowSurface.makeCurrent();

            mFullScreen = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            fpsMeter = new Decimator();
        }

        /**
         * Each reference is set to null after release, so a repeated call skips what is already
         * freed.
         */
        private void release() {
            if(mWindowSurface != null) {
                mWindowSurface.release();
                mWindowSurface = null;
            }

            if(mFullScreen != null) {
                mFullScreen.release(false);
                mFullScreen = null;
            }

            if(mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }

            fpsMeter = null;
        }
    }
}
