/*
 * Reads an image from the app's assets and uploads it as a 2D texture on the current GL context.
 * The texture is made by GLHelper.newTexture, linear and edge-clamped, and comes back unbound. The
 * stream is closed whether decoding succeeds or fails. The bitmap is recycled after the upload,
 * since GL keeps its own copy.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.effect.vcloud.core.GLHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the assets into GL textures. Must be called on the GL thread.
 */
public class GPUImageTextureLoader {

    private static final String TAG = "GPUImageTextureLoader";

    /**
     * @return the texture id, or -1 when the asset cannot be read or decoded
     */
    public static int loadTexture(Context context, String assetPath) {
        Bitmap bitmap;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AbstractLog.e(TAG, "can not read " + assetPath, e);
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // decodeStream returns null rather than throwing when the data is not an image it can
        // decode.
        if (bitmap == null) {
            AbstractLog.e(TAG, "can not decode " + assetPath);
            return -1;
        }
        // newTexture leaves the new texture bound, which is what lets texImage2D on the next line
        // write into it.
        int texture = GLHelper.newTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        return texture;
    }
}
