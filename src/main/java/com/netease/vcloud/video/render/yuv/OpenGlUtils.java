/*
 * Builds GLES 2.0 shader programs from vertex and fragment source. loadProgram compiles both
 * shaders through loadShader, links them, and hands back the program handle, or 0 on any failure
 * after logging the driver's info log. Both calls need a GL context current on the calling thread.
 */
package com.netease.vcloud.video.render.yuv;

import android.opengl.GLES20;

import com.netease.vcloud.video.AbstractLog;

/**
 * Compiles and links the shader programs of every GL class of the library.
 */
public class OpenGlUtils {

    /**
     * Returns the linked program, or 0 when a shader does not compile or the program does not
     * link; the reason is logged.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Both shaders are compiled before either is checked, so the compile errors of each one
        // reach the log.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after the link only flags them, and GL frees them once the program
        // holding them is deleted, so the linked program keeps working.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A zero status means the link failed. The program is deleted so that the caller gets 0
        // and has nothing to free.
        if (linked[0] == 0) {
            AbstractLog.e("OpenGlUtils", "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            AbstractLog.e("OpenGlUtils", "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
