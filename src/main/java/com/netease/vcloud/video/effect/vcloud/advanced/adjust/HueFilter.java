/*
 * Rotates each pixel's chroma in YIQ space by the level in degrees within a GPUImageFilter pass.
 * The shader subtracts the angle from atan(q, i) and keeps Y' and the chroma length. onInit finds
 * the uniform, and onInitialized sends the stored level again, so a level set before init is
 * applied at the next draw.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.adjust;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Turns the hue by the level in degrees, in YIQ space so the brightness stays; 0 leaves the image
 * as it is.
 */
public class HueFilter extends GPUImageFilter {

    private static final String FRAGMENT_SHADER = "precision highp float;\n\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform mediump float hueAdjust;\n\nconst highp vec4 kRGBToYPrime = vec4(0.299, 0.587, 0.114, 0.0);\nconst highp vec4 kRGBToI = vec4(0.595716, -0.274453, -0.321263, 0.0);\nconst highp vec4 kRGBToQ = vec4(0.211456, -0.522591, 0.31135, 0.0);\n\nconst highp vec4 kYIQToR = vec4(1.0, 0.9563, 0.6210, 0.0);\nconst highp vec4 kYIQToG = vec4(1.0, -0.2721, -0.6474, 0.0);\nconst highp vec4 kYIQToB = vec4(1.0, -1.1070, 1.7046, 0.0);\n\nvoid main()\n{\n    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    highp float yPrime = dot(color, kRGBToYPrime);\n    highp float i = dot(color, kRGBToI);\n    highp float q = dot(color, kRGBToQ);\n    highp float hue = atan(q, i) - hueAdjust;\n    highp float chroma = sqrt(i * i + q * q);\n    highp vec4 yIQ = vec4(yPrime, chroma * cos(hue), chroma * sin(hue), 0.0);\n    gl_FragColor = vec4(dot(yIQ, kYIQToR), dot(yIQ, kYIQToG), dot(yIQ, kYIQToB), color.a);\n}";

    private int hueAdjustLocation = -1;
    /**
     * Kept in degrees and unreduced; setLevel converts it for the shader.
     */
    private float hue = 0.0f;

    public HueFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        hueAdjustLocation = GLES20.glGetUniformLocation(programId, "hueAdjust");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setLevel(hue);
    }

    public void setLevel(float level) {
        hue = level;
        // Java's % keeps the sign, so 400 gives 40° ≈ 0.698 rad and -450 gives -90° ≈ -1.571 rad.
        // The shader receives radians within one turn either way.
        setFloat(hueAdjustLocation, (float) Math.toRadians(hue % 360.0f));
    }
}
