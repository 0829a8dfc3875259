package com.netease.vcloud.video.effect.vcloud.advanced.gpuimage;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.core.GLHelper;
import com.netease.vcloud.video.render.yuv.OpenGlUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

/**
 * A single-pass filter: one program drawn from an input texture. The shaders use the attributes
 * position and inputTextureCoordinate and the sampler inputImageTexture. GL work is done only on
 * the GL thread: setters queue it with runOnDraw and it runs at the next draw.
 */
public class GPUImageFilter {

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";

    private final LinkedList<Runnable> runOnDraw;
    private final String vertexShader;
    private final String fragmentShader;
    protected Context context;
    protected int programId;
    /**
     * -1 until a subclass looks it up in onInit; GL ignores a uniform set at -1.
     */
    protected int strengthLocation = -1;
    private int attribPosition;
    private int uniformTexture;
    private int attribTextureCoordinate;
    private boolean isInitialized;

    public GPUImageFilter(String vertexShader, String fragmentShader, Context context) {
        this.runOnDraw = new LinkedList<>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.context = context;
    }

    /**
     * Builds the program on the current GL context. A destroyed filter can be initialised again.
     */
    public final void init() {
        onInit();
        isInitialized = true;
        onInitialized();
    }

    protected void onInit() {
        programId = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(programId, "position");
        uniformTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        attribTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
    }

    protected void onInitialized() {
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Called with the frame size after init and on every size change.
     */
    public void onOutputSizeChanged(int width, int height) {
    }

    /**
     * Deletes the program. Work queued by runOnDraw for the old program is dropped; subclasses
     * apply their stored values again in onInitialized.
     */
    public final void destroy() {
        isInitialized = false;
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
        GLES20.glDeleteProgram(programId);
        onDestroy();
    }

    protected void onDestroy() {
    }

    /**
     * Draws inputTexture into the frame buffer bound by the caller.
     */
    public void onDraw(int inputTexture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, ShortBuffer indicesBuffer) {
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        if (!isInitialized) {
            return;
        }
        GLHelper.enableVertex(attribPosition, attribTextureCoordinate, cubeBuffer, textureBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(uniformTexture, 0);
        beforeDraw();
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, indicesBuffer);
        afterDraw();
        GLHelper.disableVertex(attribPosition, attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    protected void beforeDraw() {
    }

    protected void afterDraw() {
    }

    public int getProgram() {
        return programId;
    }

    /**
     * Sets the strength uniform, if the shader has one.
     */
    public void setIntensity(float intensity) {
        setFloat(strengthLocation, intensity);
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }
}
