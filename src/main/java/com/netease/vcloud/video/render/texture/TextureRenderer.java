/*
 * Draws frames supplied as GL texture ids onto an Android Surface or SurfaceTexture from a
 * dedicated render thread. create checks the target and starts a RenderThread whose EglCore is
 * built with the context given to the constructor. rendering(int, float[], ...) then hands each
 * texture and matrix to that thread. The thread draws the latest texture, swaps, ticks an
 * FpsCounter and sleeps until the next frame or a stop request. destroy stops the thread and waits
 * for it to release its EGL objects, and the outer lock keeps create, resizing, frame hand-off and
 * destroy from interleaving.
 */
package com.netease.vcloud.video.render.texture;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.view.Surface;

import com.netease.vcloud.video.render.IRender;
import com.netease.vcloud.video.render.yuv.FpsCounter;

public class TextureRenderer implements IRender {

    private RenderThread renderThread;
    private EGLContext sharedContext;

    /**
     * Guards the renderThread reference across create, updateOutSize, rendering and destroy;
     * getFps reads the field without it.
     */
    private final Object lock = new Object();

    public TextureRenderer(EGLContext eglContext) {
        sharedContext = eglContext;
    }

    @Override
    public void create(Object surface, int width, int height, int visibleWidth, int visibleHeight) {
        if (surface instanceof Surface || surface instanceof SurfaceTexture) {
            synchronized (lock) {
                // The viewport starts at the visible size; width and height are not passed to the
                // thread.
                renderThread = new RenderThread(sharedContext, surface, visibleWidth, visibleHeight);
                renderThread.start();
            }
        } else {
            throw new RuntimeException("invalid surface: " + surface +
                    " surface must android.view.Surface or android.graphics.SurfaceTexture");
        }
    }

    @Override
    public void updateOutSize(int width, int height) {
        synchronized (lock) {
            if (renderThread != null) {
                // The next draw reads the new size; nothing here wakes the thread, so the change
                // shows once a frame arrives.
                renderThread.setSize(width, height);
            }
        }
    }

    @Override
    public void setMirror(boolean mirror) {

    }

    @Override
    public void rendering(byte[] byteArray, int width, int height) {

    }

    @Override
    public void rendering(int glTextureId, float[] texMatrix, int width, int height) {
        synchronized (lock) {
            // Returns as soon as the frame is handed over; the draw happens later on the render
            // thread.
            renderThread.setFrame(glTextureId, texMatrix);
        }
    }

    @Override
    public float getFps() {
        if (renderThread != null) {
            return renderThread.getFps();
        }
        return 0;
    }

    @Override
    public void destroy(boolean releaseSurface) {
        synchronized (lock) {
            // requestStop wakes the thread and join waits until run has left its loop and released
            // EGL; holding lock meanwhile blocks the other calls until teardown ends.
            renderThread.requestStop();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Owns the EGL surface for one target: run makes it current on this thread, so every GL call
     * stays here, while other threads only set fields under dataLock or frameLock.
     */
    private static class RenderThread extends Thread {
        private EGLContext sharedContext;
        private EglCore eglCore;
        private WindowSurface windowSurface;
        private FullFrameRect frameRect;
        private Object surface;
        private FpsCounter fpsCounter;

        /**
         * -1 means no frame yet; until setFrame runs, each pass swaps without drawing.
         */
        private int textureId = -1;
        /**
         * Kept by reference from setFrame, so later writes by the caller to that array show in the
         * next draw.
         */
        private float[] transformMatrix;

        private boolean stopped = false;
        /**
         * Set by setFrame under frameLock, so a frame handed over while this thread draws is not
         * slept through.
         */
        private boolean frameReady = false;

        private final Object frameLock = new Object();
        /**
         * Keeps textureId and transformMatrix consistent as a pair while a draw reads them.
         */
        private final Object dataLock = new Object();
        /**
         * Viewport size, written by setSize without a lock and read before each draw.
         */
        int width;
        int height;

        RenderThread(EGLContext context, Object surface, int width, int height) {
            this.sharedContext = context;
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // Must run on this thread: it makes the window surface current here, and every later
            // GL call needs that.
            initEgl();

            while (!stopped) {
                synchronized (dataLock) {
                    if (textureId != -1) {
                        GLES20.glViewport(0, 0, width, height);
                        frameRect.drawFrame(textureId, transformMatrix);
                    }
                }

                // Swaps even when nothing was drawn, as on the first pass before any frame.
                windowSurface.swapBuffers();
                fpsCounter.tick();
                // stopped and frameReady are checked under frameLock, the lock requestStop and
                // setFrame set them under, so a stop or frame issued before the wait is not slept
                // through.
                synchronized (frameLock) {
                    try {
                        if (!stopped && !frameReady) {
                            frameLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    // Clearing after the wait collapses several setFrame calls between two checks
                    // into one draw of the latest texture; three frames handed over during one
                    // draw give one more pass, not three.
                    frameReady = false;
                }
            }

            releaseEgl();
        }

        /**
         * The texture is stored under dataLock before the flag is set, so the woken thread never
         * sees the flag without the data.
         */
        public void setFrame(int textureId, float[] transformMatrix) {
            synchronized (dataLock) {
                this.textureId = textureId;
                this.transformMatrix = transformMatrix;
            }

            synchronized (frameLock) {
                frameReady = true;
                frameLock.notify();
            }
        }

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public float getFps() {
            // Copied to a local because releaseEgl nulls the field on the render thread; the
            // result is 0 before initEgl has run and after teardown.
            FpsCounter counter = fpsCounter;
            if (counter != null) {
                return counter.getFps();
            }
            return 0;
        }

        public void requestStop() {
            synchronized (frameLock) {
                stopped = true;
                frameLock.notify();
            }
        }

        private void initEgl() {
            eglCore = new EglCore(sharedContext, 1);
            if (surface instanceof Surface) {
                windowSurface = new WindowSurface(eglCore, (Surface) surface, false);
            } else {
                windowSurface = new WindowSurface(eglCore, (SurfaceTexture) surface);
            }
            // The context must be current before FullFrameRect builds its shader program.
            windowSurface.makeCurrent();
            frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            fpsCounter = new FpsCounter();
        }

        /**
         * Releases the window surface and the program before the EglCore they were built on;
         * fields are nulled so a later call does nothing.
         */
        private void releaseEgl() {
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (frameRect != null) {
                frameRect.release(false);
                frameRect = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            fpsCounter = null;
        }
    }
}
