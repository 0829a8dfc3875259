/*
 * Runs one GL pass that maps each RGB channel c to log(c * 2 + 1) / log 3, since beta is 3. The
 * curve keeps 0 at 0 and 1 at 1 and lifts 0.5 to log 2 / log 3 ≈ 0.63. setSize stores the size and
 * builds the program the first time it is called, so it must run on the GL thread before draw.
 * draw renders the given texture into the target frame buffer. destroy deletes the program and
 * resets it, so a later setSize builds it again.
 */
package com.netease.vcloud.video.effect.vcloud.advanced;

import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.core.GLHelper;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.render.yuv.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Whitening: lifts dark and middle tones along a log curve while white stays white. It has a
 * fixed strength and takes no level.
 */
public class WhitenFilter extends GLFilter {

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n\nvoid main()\n{\n    gl_Position = aPosition;\n    vTextureCoord = aTextureCoord.xy;\n}";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n\nvarying vec2 vTextureCoord;\nuniform sampler2D uTexture;\n\nconst float beta = 3.0;\n\nvoid main()\n{\n    vec4 color = texture2D(uTexture, vTextureCoord);\n    gl_FragColor = vec4(log(color.rgb * (beta - 1.0) + 1.0) / log(beta), color.a);\n}";

    /**
     * 0 means not built yet; setSize checks for it, so repeated size changes reuse one program.
     */
    private int program = 0;
    private int positionLoc;
    private int textureCoordLoc;
    private int textureLoc;

    public WhitenFilter() {
        super();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (program == 0) {
            program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
            textureLoc = GLES20.glGetUniformLocation(program, "uTexture");
        }
    }

    @Override
    public void draw(int textureId, int targetFrameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBufferId);
        // Uses the size stored by super.setSize, so the pass fills the whole target.
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);
        GLHelper.enableVertex(positionLoc, textureCoordLoc, gLCubeBuffer, gLTextureBuffer);
        // The index buffer comes from GLFilter and describes the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indicesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, this.indicesBuffer);
        GLHelper.disableVertex(positionLoc, textureCoordLoc);
        // Texture, program and frame buffer are unbound so later passes start from the defaults.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void destroy() {
        super.destroy();
        GLES20.glDeleteProgram(program);
        // Reset to 0 so that the next setSize builds a new program instead of using a deleted one.
        program = 0;
    }
}
