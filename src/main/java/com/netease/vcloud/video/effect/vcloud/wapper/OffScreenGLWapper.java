/*
 * Holds one off-screen GL setup: the EGL display, config, context and surface, plus a shader
 * program with its three handles for 2D textures and another for OES textures.
 */
package com.netease.vcloud.video.effect.vcloud.wapper;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * 描述:EGL相关数据集合
 */
public class OffScreenGLWapper {

    public EGLConfig eglConfig;
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;


    public int sample2DProgram;
    public int sample2DPostionLoc;
    public int sample2DTextureCoordLoc;
    public int sample2DTextureLoc;

    public int oesProgram;
    public int oesPostionLoc;
    public int oesTextureCoordLoc;
    public int oesTextureLoc;
}
