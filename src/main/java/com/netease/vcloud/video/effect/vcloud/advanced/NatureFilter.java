/*
 * A GPUImage colour lookup filter. The fragment shader maps each pixel through a lookup image
 * loaded from imagePath, then blends the result with the original by strength. onInit finds the
 * uniform locations. onInitialized applies the stored intensity and queues the texture load with
 * runOnDraw. beforeDraw and afterDraw bind and unbind that texture on unit 3 around each draw.
 */
package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageTextureLoader;

public class NatureFilter extends GPUImageFilter {

    protected String imagePath;
    public NatureFilter(Context context) {
        // The fragment shader multiplies blue by 15 to pick two of 16 tiles laid out 4x4 in the
        // lookup image, uses red and green as the position inside each tile, and mixes the two
        // samples by the fractional part of blue. For example, blue 0.5 gives 7.5, so tiles 7 (x
        // 3, y 1) and 8 (x 0, y 2) are mixed half and half. disableEffect 1 passes the input
        // through unchanged and 2 outputs black.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "precision lowp float;\n\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\nuniform int disableEffect;\nuniform float strength;\n\nvoid main()\n{\n\n     if (disableEffect == 2) {\n         gl_FragColor = vec4(0, 0, 0, 1.0);\n         return;\n     }\n\n     if (disableEffect == 1) {\n         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n         return;\n     }\n\nhighp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n\nhighp float blueColor = textureColor.b * 15.0;\n\nhighp vec2 quad1;\nquad1.y = floor(floor(blueColor) / 4.0);\nquad1.x = floor(blueColor) - (quad1.y * 4.0);\n\nhighp vec2 quad2;\nquad2.y = floor(ceil(blueColor) / 4.0);\nquad2.x = ceil(blueColor) - (quad2.y * 4.0);\n\nhighp vec2 texPos1;\ntexPos1.x = (quad1.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\ntexPos1.y = (quad1.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n\nhighp vec2 texPos2;\ntexPos2.x = (quad2.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\ntexPos2.y = (quad2.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n\nlowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\nlowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n\nlowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\ngl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), strength);\n\n}",
                context);
        imagePath = "filter/nature.png";
    }

    private int lutTexture = -1;
    private int textureUniform;
    /**
     * Kept so that a value set before onInit is applied once the program exists. Strength 0 leaves
     * the frame unchanged and 1 uses the lookup colour alone.
     */
    private float intensity = 0.50f;

    @Override
    protected void onInit() {
        super.onInit();
        textureUniform = GLES20.glGetUniformLocation(
                getProgram(), "inputImageTexture2");
        // strengthLocation is an inherited field, -1 before onInit; onInitialized applies the
        // intensity set before it.
        strengthLocation = GLES20.glGetUniformLocation(programId, "strength");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Strength starts at 0.5 unless setIntensity was called.
        setFloat(strengthLocation, intensity);
        // Loading is deferred to the draw path, so until it runs lutTexture stays -1 and
        // beforeDraw binds nothing.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                lutTexture = GPUImageTextureLoader.loadTexture(context, imagePath);
            }
        });

    }

    @Override
    public void setIntensity(final float newIntensity) {
        intensity = newIntensity;
        setFloat(strengthLocation, newIntensity);
    }

    @Override
    protected void onDestroy() {
        context = null;
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{lutTexture}, 0);
        lutTexture = -1;
    }

    @Override
    protected void afterDraw() {
        // Unbinds unit 3 and makes unit 0 active again, leaving later GL calls with the default
        // active unit.
        if (lutTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void beforeDraw() {
        // Bind the lookup texture to unit 3
        if (lutTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
            // Pass the lookup texture unit index to the shader
            GLES20.glUniform1i(textureUniform, 3);
        }

    }

}
