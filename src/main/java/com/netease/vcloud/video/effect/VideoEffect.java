/*
 * Applies effects to video frames along two paths: a CPU path that turns a frame into a YUV buffer
 * with native routines and stamps a watermark, an animated watermark and graffiti into the bytes,
 * and a GL path that rotates, resizes and mirrors textures and draws bitmaps onto them through a
 * TextureEditor. init must run before the per-frame methods, because it allocates the two-slot
 * arrays that TOYUV420 and dealInTexture fill and return; unInit releases the native state, the
 * filter and the editor. Overlays are set from caller threads and read by the per-frame methods,
 * each under its own lock. Subclasses supply the filter and beauty operations.
 */
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.os.Build;

import com.netease.vcloud.video.effect.vcloud.texture.TextureEditor;

import java.nio.ByteBuffer;

public abstract class VideoEffect {
    /**
     * Each constant's ordinal is passed to the native TOYUV as the format code, so reordering or
     * inserting constants changes what the native side receives.
     */
    public enum DataFormat {
        YUV420, NV21, NV12, RGBA;
    }

    /**
     * Anchor for overlay placement: getBitmapXY measures the x and y offsets inward from this
     * corner, or from the frame centre.
     */
    public enum Rect {
        leftTop, rightTop, leftBottom, rightBottom, center
    }

    // 美颜滤镜类型
    public enum FilterType {
        none,
        brooklyn,
        calm,
        clean,
        fairytale,
        nature,
        healthy,
        pixar,
        tender,
        whiten;
    }

    /**
     * One YUV buffer with its size; TOYUV420 reuses the same instances from frame to frame, so a
     * returned buffer is overwritten by the next call.
     */
    public class YUVData {
        public byte[] data;
        public int width;
        public int height;
    }

    /**
     * A texture and its framebuffer produced by TextureEditor; data holds a YUV420 readback only
     * when the caller asked for YUV.
     */
    public static class TextureData {
        public int textureId;
        public int frameBuffer;
        public byte[] data;
        public int width;
        public int height;
    }

    /**
     * Keeps both a raw 4-bytes-per-pixel copy, for the CPU AddBitmap path, and the Bitmap itself,
     * for TextureEditor.drawBitmap; a null rect means offsets from the top-left corner.
     */
    private class BitmapData {
        public byte[] data;
        public int width;
        public int height;
        public int x;
        public int y;
        public Rect rect;
        public Bitmap bitmap;
    }

    /**
     * Each overlay has its own lock so that setting one overlay never blocks drawing of another;
     * mTextureEditorLock also guards the texture result array and the mirror buffer.
     */
    private final Object mWaterLock = new Object();
    private final Object mDynamicWaterLock = new Object();
    private final Object mGraffitiLock = new Object();
    private final Object mTextureEditorLock = new Object();
    private TextureEditor mTextureEditor;

    private BitmapData mWaterBitmap;
    private BitmapData[] mDynamicWaterBitmap;
    /**
     * Index of the animation frame being drawn; once it reaches the array length, nothing is drawn
     * until it is reset by looping or by a new watermark.
     */
    private int mDynamicIndex = 0;
    /**
     * Number of draws already done with the current animation frame.
     */
    private int mDynamicFpsIndex = 0;
    /**
     * Draws per animation frame, derived as total / interval when the animation is set.
     */
    private int mDynamicDrawCount = 0;
    private boolean mDynamicLooped = false;
    /**
     * Written without a lock and read only by the private CPU-path effectDynamicWater.
     */
    private boolean mIsDynamicClose = false;
    private BitmapData mGraffitiBitmap;

    private YUVData mYUVData;
    private YUVData[] mArrayData;
    private YUVData mYUVMirrorData;
    private boolean mUseFilter;
    private TextureData[] mTextureDataArray;
    /**
     * Reused between calls to hold the CPU-mirrored YUV of the processed texture; reallocated only
     * when the needed length changes.
     */
    private byte[] mTextureMirrorBuffer;

    public static native int TOARGB(byte[] src, int format, int width, int height, byte[] dst);
    public static native int glReadPixelsPBO(int x, int y, int w, int h, int fmt, int type);
    public static native int TOYUV(byte[] src, int format, int width, int height, int rotate, byte[] dst, int dstWidth, int dstHeight);
    public static native int AddBitmap(byte[] src, int width, int height, byte[] bitmap, int w, int h, int x, int y);
    public static native int YUVMirror(byte[] src, int width, int height, byte[] dst);
    public static native int YUVScale(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight);
    private static native int InitAll();
    private static native int UnInitAll();

    static {
        // Loads the native library when the class is first initialised, before any native method
        // can be called.
        System.loadLibrary("videoeffect");
    }

    @Deprecated
    public void addWaterMark(final Bitmap image, int x, int y) {
        synchronized (mWaterLock) {
            if (image == null) {
                mWaterBitmap = null;
            } else {
                if (mWaterBitmap == null) {
                    mWaterBitmap = getBitmapData(image, x, y);
                }
            }
        }
    }

    /**
     * Same install-once rule as the overload without a Rect; null clears the watermark.
     */
    public void addWaterMark(final Bitmap image, final Rect rect, int x, int y) {
        synchronized (mWaterLock) {
            if (image == null) {
                mWaterBitmap = null;
            } else {
                if (mWaterBitmap == null) {
                    mWaterBitmap = getBitmapData(image, x, y);
                    mWaterBitmap.rect = rect;
                }
            }
        }
    }

    @Deprecated
    // 已过期，请使用带位置参数的接口
    public void addDynamicWaterMark(final Bitmap[] array, int x, int y, int interval, int total, boolean loop) {
        synchronized (mDynamicWaterLock) {
            if (array == null) {
                mDynamicWaterBitmap = null;
            } else {
                if (mDynamicWaterBitmap == null) {
                    mDynamicWaterBitmap = new BitmapData[array.length];
                    for (int i = 0; i < array.length; i++) {
                        mDynamicWaterBitmap[i] = getBitmapData(array[i], x, y);
                    }
                    mDynamicIndex = 0;
                    mDynamicFpsIndex = 0;
                    mDynamicDrawCount = total / interval;
                    if (mDynamicDrawCount == 0) {
                        mDynamicDrawCount = 1;
                    }
                    mDynamicLooped = loop;
                }
            }
        }
    }

    /**
     * Like the deprecated overload, but every animation frame carries the same anchor; null clears
     * the animation, and a second call with a non-null array is ignored while one is set.
     */
    public void addDynamicWaterMark(final Bitmap[] array, final Rect rect, int x, int y, int interval, int total, boolean loop) {
        synchronized (mDynamicWaterLock) {
            if (array == null) {
                mDynamicWaterBitmap = null;
            } else {
                if (mDynamicWaterBitmap == null) {
                    mDynamicWaterBitmap = new BitmapData[array.length];
                    for (int i = 0; i < array.length; i++) {
                        mDynamicWaterBitmap[i] = getBitmapData(array[i], x, y);
                        mDynamicWaterBitmap[i].rect = rect;
                    }
                    mDynamicIndex = 0;
                    mDynamicFpsIndex = 0;
                    mDynamicDrawCount = total / interval;
                    if (mDynamicDrawCount == 0) {
                        mDynamicDrawCount = 1;
                    }
                    mDynamicLooped = loop;
                }
            }
        }
    }

    /**
     * Only the TOYUV420 path consults this flag; the public YUVData and TextureData overloads of
     * effectDynamicWater keep drawing.
     */
    public void closeDynamicWaterMark(boolean close) {
        mIsDynamicClose = close;
    }

    /**
     * Unlike the watermarks, each call replaces the previous graffiti, and x and y are always
     * taken from the top-left corner with no anchor.
     */
    public void addGraffiti(final Bitmap image, int x, int y) {
        synchronized (mGraffitiLock) {
            mGraffitiBitmap = getBitmapData(image, x, y);
        }
    }

    /**
     * Copies the pixels into a buffer sized at 4 bytes per pixel (a 100x50 bitmap needs 20000
     * bytes), which matches a 32-bit bitmap config; the Bitmap reference is kept for the texture
     * path.
     */
    private BitmapData getBitmapData(Bitmap bitmap, int x, int y) {
        BitmapData bitmapData = new BitmapData();
        bitmapData.width = bitmap.getWidth();
        bitmapData.height = bitmap.getHeight();
        bitmapData.x = x;
        bitmapData.y = y;
        ByteBuffer buffer = ByteBuffer.allocate(bitmapData.width * bitmapData.height * 4);
        bitmap.copyPixelsToBuffer(buffer);
        bitmapData.data = buffer.array();
        bitmapData.bitmap = bitmap;

        return bitmapData;
    }

    public abstract boolean filterInit(Context context);

    public abstract boolean filterInitWithoutGLContext(Context context);

    public abstract void filterUnInit();

    public abstract void setFilterType(FilterType filterType);

    public abstract void setFilterLevel(float level);

    public abstract void setBeautyLevel(int level);

    public abstract void setBrightness(float brightness);

    public abstract void setContrast(float contrast);

    public abstract void setSaturation(float saturation);

    public abstract void setHue(float hue);

    public abstract void setSharpen(float sharpen);

    public abstract byte[] filterBufferToRGBA(DataFormat dataFormat, byte[] data, int width, int height);

    public abstract byte[] filterTextureToRGBA(int textureId, int width, int height);

    public abstract int filterTexture(int textureId, int width, int height);

    public abstract int filterBitmapToTexture(Bitmap bitmap, int width, int height);

    public abstract byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height);

    public abstract void cameraSwitchDown();

    /**
     * Native setup runs first; the filter is initialised only when requested, either for the
     * current GL context or without one, and the two-slot result arrays are allocated for TOYUV420
     * and dealInTexture.
     */
    public void init(Context context, boolean useFilter, boolean useGLContext) {
        InitAll();
        mUseFilter = useFilter;
        if (mUseFilter) {
            if (useGLContext) {
                filterInit(context);
            } else {
                filterInitWithoutGLContext(context);
            }
        }
        mArrayData = new YUVData[2];
        mTextureDataArray = new TextureData[2];
    }

    /**
     * Texture state is torn down under mTextureEditorLock, so a concurrent dealInTexture either
     * finishes first or then finds the array null and returns null; the overlay fields are cleared
     * without their locks.
     */
    public void unInit() {
        UnInitAll();
        if (mUseFilter) {
            filterUnInit();
            mUseFilter = false;
        }
        mYUVData = null;
        mYUVMirrorData = null;
        mArrayData = null;
        mWaterBitmap = null;
        mDynamicWaterBitmap = null;
        mGraffitiBitmap = null;
        synchronized (mTextureEditorLock) {
            mTextureDataArray = null;
            mTextureMirrorBuffer = null;
            if (mTextureEditor != null) {
                mTextureEditor.release();
                mTextureEditor = null;
            }
        }
    }

    /**
     * Runs the steps in order: rotate, resize, mirror, then optional YUV readback. Returns a
     * shared array whose slot 0 is the last processed texture and slot 1 the mirrored one. Either
     * slot is null when that step did not run, so with no rotation and no size change slot 0 is
     * null and the input texture is still the one to use.
     */
    public TextureData[] dealInTexture(int textureTarget, int inTextureId, int width, int height,
                                       int cameraRotation, int nowRotation, int targetWidth, int targetHeight,
                                       boolean needYuv, boolean needMirror) {
        synchronized (mTextureEditorLock) {
            if (mTextureDataArray == null) {
                return null;
            }

            if (mTextureEditor == null) {
                mTextureEditor = new TextureEditor();
            }

            // 90 takes the camera rotation; on Nexus 6 a rotation of 270 is treated as 90
            if (nowRotation == 90) {
                nowRotation = cameraRotation;
            } else {
                if (nowRotation == 270 && Build.MODEL.contains("Nexus 6")) {
                    nowRotation = 90;
                }
            }

            TextureData textureData = null;
            TextureData mirrorTextureData = null;

            // A rotated result is a GL_TEXTURE_2D, which is why later steps pass GL_TEXTURE_2D for
            // textureData but the caller's textureTarget when they read the input texture
            // directly.
            if (nowRotation != 0) {
                textureData = mTextureEditor.rotate(textureTarget, inTextureId, width, height, nowRotation);
            }

            // Input and target sizes are compared before rotation: with a 1280x720 input, a
            // 640x360 target and rotation 90, a resize runs and the target is swapped to 360x640
            // so that it fits the rotated orientation; a 1280x720 target skips the resize.
            boolean needSize = (width != targetWidth) || (height != targetHeight);
            if (needSize && targetWidth != 0 && targetHeight != 0) {
                if (nowRotation == 90 || nowRotation == 270) {
                    int temp = targetWidth;
                    targetWidth = targetHeight;
                    targetHeight = temp;
                }

                if (textureData != null) {
                    textureData = mTextureEditor.resize(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height, targetWidth, targetHeight, 1);
                } else {
                    textureData = mTextureEditor.resize(textureTarget, inTextureId, width, height, targetWidth, targetHeight, 1);
                }
            }

            // Mirroring works on the newest texture available, rotated or resized if those steps
            // ran, otherwise the input.
            if (needMirror) {
                if (textureData != null) {
                    mirrorTextureData = mTextureEditor.mirror(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height);
                } else {
                    mirrorTextureData = mTextureEditor.mirror(textureTarget, inTextureId, width, height);
                }
            }

            if (needYuv) {
                if (textureData != null) {
                    textureData.data = mTextureEditor.readBuffer(textureData.frameBuffer, textureData.width, textureData.height, DataFormat.YUV420);
                }

                if (mirrorTextureData != null) {
                    // When a processed texture was read back, its YUV bytes are mirrored on the
                    // CPU instead of doing a second GPU readback; otherwise the mirror texture
                    // itself is read.
                    if (textureData != null) {
                        if (mTextureMirrorBuffer == null || mTextureMirrorBuffer.length != textureData.data.length) {
                            mTextureMirrorBuffer = new byte[textureData.data.length];
                        }
                        YUVMirror(textureData.data, textureData.width, textureData.height, mTextureMirrorBuffer);
                        mirrorTextureData.data = mTextureMirrorBuffer;
                    } else {
                        mirrorTextureData.data = mTextureEditor.readBuffer(mirrorTextureData.frameBuffer, mirrorTextureData.width, mirrorTextureData.height, DataFormat.YUV420);
                    }
                }
            }

            mTextureDataArray[0] = textureData;
            mTextureDataArray[1] = mirrorTextureData;
            return mTextureDataArray;
        }
    }

    /**
     * Converts a frame of the given format into mYUVData with rotation and scaling, then
     * optionally mirrors it and draws the overlays. Slot 1 of the result is mYUVMirrorData, which
     * is refreshed only when mirror is true, so on other calls it holds whatever an earlier
     * mirrored frame left, or null.
     */
    public YUVData[] TOYUV420(byte[] argb, DataFormat argbType, int originWidth, int originHeight,
                              int cameraRotation, int nowRotation, int targetWidth, int targetHeight, boolean mirror, boolean effect) {
        // 90 takes the camera rotation; on Nexus 6 a rotation of 270 is treated as 90
        if (nowRotation == 90) {
            nowRotation = cameraRotation;
        } else {
            if (nowRotation == 270 && Build.MODEL.contains("Nexus 6")) {
                nowRotation = 90;
            }
        }

        // After a rotated frame mYUVData stores swapped sizes, so the comparison is swapped too: a
        // 640x360 target at rotation 90 leaves a 360x640 buffer, and the next call matches 360
        // against targetHeight and 640 against targetWidth without reallocating.
        if (mYUVData == null) {
            initYUVData(targetWidth, targetHeight);
        } else if (nowRotation == 90 || nowRotation == 270) {
            if (mYUVData.width != targetHeight || mYUVData.height != targetWidth) {
                initYUVData(targetWidth, targetHeight);
            }
        } else {
            if (mYUVData.width != targetWidth || mYUVData.height != targetHeight) {
                initYUVData(targetWidth, targetHeight);
            }
        }
        // TOYUV is given the unrotated target size; the swap just after then records the size the
        // rotated output really has, which mirroring and overlay placement rely on.
        mYUVData.width = targetWidth;
        mYUVData.height = targetHeight;
        TOYUV(argb, argbType.ordinal(), originWidth, originHeight, nowRotation, mYUVData.data, mYUVData.width, mYUVData.height);

        if (nowRotation == 90 || nowRotation == 270) {
            mYUVData.width = targetHeight;
            mYUVData.height = targetWidth;
        }

        if (mirror) {
            yuvMirror(mYUVData.data, mYUVData.width, mYUVData.height);
        }

        // Overlays are drawn after mirroring, at the same position on both buffers, so the
        // watermark does not appear reversed in the mirrored copy.
        if (effect) {
            effectWater(mirror);
            effectDynamicWater(mirror);
            effectGraffiti(mirror);
        }

        mArrayData[0] = mYUVData;
        mArrayData[1] = mYUVMirrorData;
        return mArrayData;
    }

    public void toI420(byte[] data, DataFormat dataType, int width, int height, byte[] yuvdata) {
        // No rotation or resize; the output buffer must hold a whole I420 frame: width * height
        // bytes plus two (width + 1) / 2 x (height + 1) / 2 chroma planes (width * height * 3 / 2
        // for even sizes). A shorter buffer is left untouched.
        TOYUV(data, dataType.ordinal(), width, height, 0, yuvdata, width, height);
    }

    /**
     * Returns false for a null buffer or bitmap, otherwise resolves the anchor, clamps the
     * position into the frame and reports whether AddBitmap returned 0. In a 640-wide frame with a
     * 100-wide bitmap, rightTop with x = 10 gives 530, and x = -20 gives 560, which is clamped to
     * 540.
     */
    public boolean addBitmapToI420(byte[] yuv_data, int width, int height, byte[] bitmap, int bitmap_width, int bitmap_height, Rect rect, int x, int y) {
        if (yuv_data == null || bitmap == null) {
            return false;
        }

        int position[] = getBitmapXY(width, height, bitmap_width, bitmap_height, rect, x, y);
        x = position[0];
        y = position[1];

        if (x < 0) {
            x = 0;
        } else if (x + bitmap_width > width) {
            x = width - bitmap_width;
        }

        if (y < 0) {
            y = 0;
        } else if (y + bitmap_height > height) {
            y = height - bitmap_height;
        }

        int error = AddBitmap(yuv_data, width, height, bitmap, bitmap_width, bitmap_height, x, y);
        return error == 0;
    }

    /**
     * Turns offsets from an anchor into a top-left position: in a 640x360 frame with a 100x50
     * bitmap and offsets 10 and 20, rightBottom gives 530 and 290, and center gives 260 and 135; a
     * null rect or leftTop leaves the offsets unchanged.
     */
    private int[] getBitmapXY(int width, int height, int bitmap_width, int bitmap_height, Rect rect, int x, int y) {
        int position[] = new int[] {x, y};
        if (rect != null) {
            switch (rect) {
                case leftTop:
                    break;
                case leftBottom:
                    y = height - bitmap_height - y;
                    break;
                case rightBottom:
                    x = width - bitmap_width - x;
                    y = height - bitmap_height - y;
                    break;
                case rightTop:
                    x = width - bitmap_width - x;
                    break;
                case center:
                    x = (width - bitmap_width) / 2 - x;
                    y = (height - bitmap_height) / 2 - y;
                    break;
            }
        }

        position[0] = x;
        position[1] = y;
        return position;
    }

    private void initYUVData(int width, int height) {
        mYUVData = new YUVData();
        mYUVData.width = width;
        mYUVData.height = height;
        // NV21 uses 12 bits per pixel, so the buffer holds 1.5 bytes per pixel: 640x360 gives
        // 345600 bytes.
        mYUVData.data = new byte[mYUVData.width * mYUVData.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
    }

    private void effectWater(boolean mirror) {
        // The check before the lock skips locking when there is no watermark; the check repeats
        // inside because another thread may clear it in between.
        if (mWaterBitmap != null) {
            synchronized (mWaterLock) {
                if (mWaterBitmap != null) {
                    int position[] = getBitmapXY(mYUVData.width, mYUVData.height, mWaterBitmap.width, mWaterBitmap.height, mWaterBitmap.rect, mWaterBitmap.x, mWaterBitmap.y);
                    int x = position[0];
                    int y = position[1];
                    addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mWaterBitmap.data, mWaterBitmap.width, mWaterBitmap.height, x, y);
                    if (mirror) {
                        addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mWaterBitmap.data, mWaterBitmap.width, mWaterBitmap.height, x, y);
                    }
                }
            }
        }
    }

    /**
     * Each call draws the current frame and counts the draw; after mDynamicDrawCount draws it
     * moves to the next frame. With 3 frames and 2 draws each, calls draw 0,0,1,1,2,2; the next
     * call draws nothing and, if looping, resets to frame 0 so drawing resumes on the call after.
     */
    private void effectDynamicWater(boolean mirror) {
        if (mDynamicWaterBitmap != null) {
            synchronized (mDynamicWaterLock) {
                if (mDynamicWaterBitmap != null && !mIsDynamicClose) {
                    if (mDynamicIndex < mDynamicWaterBitmap.length) {
                        int position[] = getBitmapXY(mYUVData.width, mYUVData.height,
                                mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height,
                                mDynamicWaterBitmap[mDynamicIndex].rect,
                                mDynamicWaterBitmap[mDynamicIndex].x, mDynamicWaterBitmap[mDynamicIndex].y);
                        int x = position[0];
                        int y = position[1];
                        addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mDynamicWaterBitmap[mDynamicIndex].data,
                                mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, x, y);
                        if (mirror) {
                            addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mDynamicWaterBitmap[mDynamicIndex].data,
                                    mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, x, y);
                        }

                        mDynamicFpsIndex++;
                        if (mDynamicFpsIndex == mDynamicDrawCount) {
                            mDynamicIndex++;
                            mDynamicFpsIndex = 0;
                        }
                    } else {
                        if (mDynamicLooped) {
                            mDynamicIndex = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the static watermark into a caller's buffer, placed from that buffer's own size.
     */
    public void effectWater(YUVData data) {
        if (mWaterBitmap != null) {
            synchronized (mWaterLock) {
                if (mWaterBitmap != null) {
                    int position[] = getBitmapXY(data.width, data.height, mWaterBitmap.width, mWaterBitmap.height,
                            mWaterBitmap.rect, mWaterBitmap.x, mWaterBitmap.y);
                    int x = position[0];
                    int y = position[1];
                    addBitmap(data.data, data.width, data.height, mWaterBitmap.data, mWaterBitmap.width, mWaterBitmap.height, x, y);
                }
            }
        }
    }

    /**
     * Draws on the GPU with the original Bitmap and returns the input unchanged when no watermark
     * is set; it uses mTextureEditor, which dealInTexture creates, and treats the input as
     * GL_TEXTURE_2D.
     */
    public TextureData effectWater(TextureData textureData, boolean needYuv) {
        TextureData waterTextureData = textureData;
        if (mWaterBitmap != null) {
            synchronized (mWaterLock) {
                if (mWaterBitmap != null) {
                    int position[] = getBitmapXY(textureData.width, textureData.height,
                            mWaterBitmap.width, mWaterBitmap.height, mWaterBitmap.rect,
                            mWaterBitmap.x, mWaterBitmap.y);
                    int x = position[0];
                    int y = position[1];
                    waterTextureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height, mWaterBitmap.bitmap, x, y);
                    if (needYuv && waterTextureData != null) {
                        waterTextureData.data = mTextureEditor.readBuffer(waterTextureData.frameBuffer, waterTextureData.width, waterTextureData.height, DataFormat.YUV420);
                    }
                }
            }
        }

        return waterTextureData;
    }

    /**
     * updateIndex lets a caller draw the same animation frame onto several outputs and advance the
     * animation only once per video frame.
     */
    public TextureData effectDynamicWater(TextureData textureData, boolean updateIndex, boolean needYuv) {
        TextureData waterTextureData = textureData;
        if (mDynamicWaterBitmap != null) {
            synchronized (mDynamicWaterLock) {
                if (mDynamicWaterBitmap != null) {
                    if (mDynamicIndex < mDynamicWaterBitmap.length) {
                        int position[] = getBitmapXY(textureData.width, textureData.height,
                                mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height,
                                mDynamicWaterBitmap[mDynamicIndex].rect,
                                mDynamicWaterBitmap[mDynamicIndex].x, mDynamicWaterBitmap[mDynamicIndex].y);
                        int x = position[0];
                        int y = position[1];
                        waterTextureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height, mDynamicWaterBitmap[mDynamicIndex].bitmap, x, y);
                        if (needYuv && waterTextureData != null) {
                            waterTextureData.data = mTextureEditor.readBuffer(waterTextureData.frameBuffer, waterTextureData.width, waterTextureData.height, DataFormat.YUV420);
                        }

                        if (updateIndex) {
                            mDynamicFpsIndex++;
                            if (mDynamicFpsIndex == mDynamicDrawCount) {
                                mDynamicIndex++;
                                mDynamicFpsIndex = 0;
                            }
                        }
                    } else {
                        if (mDynamicLooped) {
                            mDynamicIndex = 0;
                        }
                    }
                }
            }
        }

        return waterTextureData;
    }

    /**
     * CPU counterpart of the texture overload: the same frame stepping, drawn into the caller's
     * YUV buffer with AddBitmap.
     */
    public void effectDynamicWater(YUVData data, boolean updateIndex) {
        if (mDynamicWaterBitmap != null) {
            synchronized (mDynamicWaterLock) {
                if (mDynamicWaterBitmap != null) {
                    if (mDynamicIndex < mDynamicWaterBitmap.length) {
                        int position[] = getBitmapXY(data.width, data.height,
                                mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height,
                                mDynamicWaterBitmap[mDynamicIndex].rect,
                                mDynamicWaterBitmap[mDynamicIndex].x, mDynamicWaterBitmap[mDynamicIndex].y);
                        int x = position[0];
                        int y = position[1];
                        addBitmap(data.data, data.width, data.height, mDynamicWaterBitmap[mDynamicIndex].data,
                                mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, x, y);

                        if (updateIndex) {
                            mDynamicFpsIndex++;
                            if (mDynamicFpsIndex == mDynamicDrawCount) {
                                mDynamicIndex++;
                                mDynamicFpsIndex = 0;
                            }
                        }
                    } else {
                        if (mDynamicLooped) {
                            mDynamicIndex = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Graffiti uses its raw x and y from the top-left, clamped into the frame by addBitmap, on the
     * main buffer and, when mirroring, on the mirror buffer at the same spot.
     */
    private void effectGraffiti(boolean mirror) {
        if (mGraffitiBitmap != null) {
            synchronized (mGraffitiLock) {
                if (mGraffitiBitmap != null) {
                    addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mGraffitiBitmap.data, mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
                    if (mirror) {
                        addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mGraffitiBitmap.data, mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
                    }
                }
            }
        }
    }

    public void effectGraffiti(YUVData data) {
        if (mGraffitiBitmap != null) {
            synchronized (mGraffitiLock) {
                if (mGraffitiBitmap != null) {
                    addBitmap(data.data, data.width, data.height, mGraffitiBitmap.data, mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
                }
            }
        }
    }

    /**
     * The graffiti position goes to drawBitmap unchanged, without the clamping the CPU path
     * applies.
     */
    public TextureData effectGraffiti(TextureData textureData, boolean needYuv) {
        TextureData waterTextureData = textureData;
        if (mGraffitiBitmap != null) {
            synchronized (mGraffitiLock) {
                if (mGraffitiBitmap != null) {
                    waterTextureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height, mGraffitiBitmap.bitmap, mGraffitiBitmap.x, mGraffitiBitmap.y);
                    if (needYuv && waterTextureData != null) {
                        waterTextureData.data = mTextureEditor.readBuffer(waterTextureData.frameBuffer, waterTextureData.width, waterTextureData.height, DataFormat.YUV420);
                    }
                }
            }
        }

        return waterTextureData;
    }

    /**
     * The mirror buffer is reallocated only when the frame size changes, at the same 1.5 bytes per
     * pixel as mYUVData.
     */
    private void yuvMirror(byte[] data, int width, int height) {
        if (mYUVMirrorData == null || mYUVMirrorData.width != width || mYUVMirrorData.height != height) {
            mYUVMirrorData = new YUVData();
            mYUVMirrorData.width = width;
            mYUVMirrorData.height = height;
            mYUVMirrorData.data = new byte[mYUVMirrorData.width * mYUVMirrorData.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        }

        YUVMirror(data, width, height, mYUVMirrorData.data);
    }

    /**
     * Shifts the position so the bitmap ends inside the frame, then draws it; unlike
     * addBitmapToI420, the native result is ignored.
     */
    private void addBitmap(byte[] yuv_data, int width, int height, byte[] bitmap, int bitmap_width, int bitmap_height, int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x + bitmap_width > width) {
            x = width - bitmap_width;
        }

        if (y < 0) {
            y = 0;
        } else if (y + bitmap_height > height) {
            y = height - bitmap_height;
        }

        AddBitmap(yuv_data, width, height, bitmap, bitmap_width, bitmap_height, x, y);
    }
}
