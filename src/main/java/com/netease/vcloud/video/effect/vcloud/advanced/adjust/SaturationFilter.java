/*
 * Mixes every pixel between its luminance and its own colour in a GPUImageFilter pass, with
 * weights 0.2125, 0.7154 and 0.0721 for red, green and blue. At 0.5, pure red (1, 0, 0) has a
 * luminance of 0.2125 and becomes (0.606, 0.106, 0.106); above 1.0 the mix moves past the original
 * colour. onInitialized sends the stored level again after init.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.adjust;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Mixes each pixel with its luminance: 0.0 (grey) to 2.0, 1.0 leaves the image as it is.
 */
public class SaturationFilter extends GPUImageFilter {

    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform lowp float saturation;\n\nconst mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n\nvoid main()\n{\n    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n    lowp vec3 greyScaleColor = vec3(luminance);\n    gl_FragColor = vec4(mix(greyScaleColor, textureColor.rgb, saturation), textureColor.w);\n}";

    private int saturationLocation = -1;
    /**
     * 1.0 is the default, at which mix returns the colour itself.
     */
    private float saturation = 1.0f;

    public SaturationFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        saturationLocation = GLES20.glGetUniformLocation(programId, "saturation");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setLevel(saturation);
    }

    /**
     * Only queues the uniform write; it runs on the GL thread in onDraw.
     */
    public void setLevel(float level) {
        saturation = level;
        setFloat(saturationLocation, saturation);
    }
}
