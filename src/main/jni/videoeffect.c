/*
 * Native side of com.netease.vcloud.video.effect.VideoEffect, on libyuv.
 * Formats are VideoEffect.DataFormat ordinals: YUV420 (I420), NV21, NV12, RGBA (R,G,B,A bytes,
 * which libyuv calls "ABGR"). Every I420 frame is packed: Y, then U, then V, chroma at half size.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <GLES2/gl2.h>
#include <libyuv.h>

enum { FORMAT_I420, FORMAT_NV21, FORMAT_NV12, FORMAT_RGBA };

#define CW(w) (((w) + 1) / 2)
#define I420_SIZE(w, h) ((w) * (h) + 2 * CW(w) * CW(h))

typedef struct {
    uint8_t *y, *u, *v;
    int w, h;
} Plane;

/* Bytes of a width x height frame in the format. */
static jlong frameSize(int format, jlong w, jlong h) {
    return format == FORMAT_RGBA ? w * h * 4 : I420_SIZE(w, h);
}

/* A call whose array is missing or shorter than its frame returns -1 and touches nothing. */
static int tooShort(JNIEnv *env, jbyteArray a, jlong size) {
    return a == NULL || (*env)->GetArrayLength(env, a) < size;
}

static Plane i420(uint8_t *data, int w, int h) {
    Plane p = {data, data + w * h, data + w * h + CW(w) * CW(h), w, h};
    return p;
}

/* Any of the four formats to I420 of the same size. */
static int convertToI420(const uint8_t *src, int format, int w, int h, Plane d) {
    const uint8_t *uv = src + w * h;
    switch (format) {
        case FORMAT_I420:
            return I420Copy(src, w, uv, CW(w), uv + CW(w) * CW(h), CW(w), d.y, d.w, d.u, CW(d.w), d.v, CW(d.w), w, h);
        case FORMAT_NV21:
            return NV21ToI420(src, w, uv, 2 * CW(w), d.y, d.w, d.u, CW(d.w), d.v, CW(d.w), w, h);
        case FORMAT_NV12:
            return NV12ToI420(src, w, uv, 2 * CW(w), d.y, d.w, d.u, CW(d.w), d.v, CW(d.w), w, h);
        case FORMAT_RGBA:
            return ABGRToI420(src, w * 4, d.y, d.w, d.u, CW(d.w), d.v, CW(d.w), w, h);
    }
    return -1;
}

/* TOARGB(src, format, width, height, dst): dst receives R,G,B,A bytes. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_TOARGB(
        JNIEnv *env, jclass clazz, jbyteArray src, jint format, jint width, jint height, jbyteArray dst) {
    if (tooShort(env, src, frameSize(format, width, height)) || tooShort(env, dst, frameSize(FORMAT_RGBA, width, height))) {
        return -1;
    }
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    const uint8_t *uv = s + width * height;
    int ret = -1;
    switch (format) {
        case FORMAT_I420:
            ret = I420ToABGR(s, width, uv, CW(width), uv + CW(width) * CW(height), CW(width), d, width * 4, width, height);
            break;
        case FORMAT_NV21:
            ret = NV21ToABGR(s, width, uv, 2 * CW(width), d, width * 4, width, height);
            break;
        case FORMAT_NV12:
            ret = NV12ToABGR(s, width, uv, 2 * CW(width), d, width * 4, width, height);
            break;
        case FORMAT_RGBA:
            memcpy(d, s, (size_t) width * height * 4);
            ret = 0;
            break;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return ret;
}

/* Reads into the bound GL_PIXEL_PACK_BUFFER at offset 0. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_glReadPixelsPBO(
        JNIEnv *env, jclass clazz, jint x, jint y, jint w, jint h, jint format, jint type) {
    glReadPixels(x, y, w, h, (GLenum) format, (GLenum) type, (void *) 0);
    return 0;
}

/* I420 of the source scaled to dstWidth x dstHeight, then rotated by 0, 90, 180 or 270. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_TOYUV(
        JNIEnv *env, jclass clazz, jbyteArray src, jint format, jint width, jint height, jint rotate,
        jbyteArray dst, jint dstWidth, jint dstHeight) {
    if (tooShort(env, src, frameSize(format, width, height)) || tooShort(env, dst, frameSize(FORMAT_I420, dstWidth, dstHeight))
        || (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270)) {
        return -1;
    }
    int scale = width != dstWidth || height != dstHeight;
    uint8_t *tmp = NULL;
    if (scale || rotate != 0) {
        tmp = malloc((size_t) I420_SIZE(width, height) + (size_t) I420_SIZE(dstWidth, dstHeight));
        if (tmp == NULL) {
            return -1;
        }
    }
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int outWidth = (rotate == 90 || rotate == 270) ? dstHeight : dstWidth;
    Plane out = i420(d, outWidth, rotate == 90 || rotate == 270 ? dstWidth : dstHeight);
    /* Each step writes straight into dst when it is the last one. */
    Plane conv = (!scale && rotate == 0) ? out : i420(tmp, width, height);
    Plane sized = rotate == 0 ? out : i420(tmp + I420_SIZE(width, height), dstWidth, dstHeight);
    int ret = convertToI420(s, format, width, height, conv);
    if (ret == 0 && scale) {
        ret = I420Scale(conv.y, width, conv.u, CW(width), conv.v, CW(width), width, height,
                        sized.y, dstWidth, sized.u, CW(dstWidth), sized.v, CW(dstWidth), dstWidth, dstHeight, kFilterBox);
    } else {
        sized = conv;
    }
    if (ret == 0 && rotate != 0) {
        ret = I420Rotate(sized.y, dstWidth, sized.u, CW(dstWidth), sized.v, CW(dstWidth),
                         out.y, out.w, out.u, CW(out.w), out.v, CW(out.w), dstWidth, dstHeight, (enum RotationMode) rotate);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    free(tmp);
    return ret;
}

/*
 * Draws a bitmap of Bitmap.copyPixelsToBuffer bytes (R,G,B,A, alpha premultiplied as Android
 * stores it) over the I420 frame at x, y: out = bitmap + (1 - alpha) * frame, as Canvas draws it.
 * In YUV that is Yb + (255 - a) * (Y - 16) / 255 and Cb + (255 - a) * (C - 128) / 255; each chroma
 * sample takes the mean of its 2x2 pixels.
 */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_AddBitmap(
        JNIEnv *env, jclass clazz, jbyteArray yuv, jint width, jint height, jbyteArray bitmap,
        jint w, jint h, jint x, jint y) {
    if (w <= 0 || h <= 0 || tooShort(env, yuv, frameSize(FORMAT_I420, width, height)) || tooShort(env, bitmap, frameSize(FORMAT_RGBA, w, h))) {
        return -1;
    }
    /* Only the part inside the frame is drawn. */
    int x0 = x < 0 ? 0 : x, y0 = y < 0 ? 0 : y;
    int x1 = x + w > width ? width : x + w, y1 = y + h > height ? height : y + h;
    if (x0 >= x1 || y0 >= y1) {
        return -1;
    }
    uint8_t *tmp = malloc((size_t) w * h * 7);
    if (tmp == NULL) {
        return -1;
    }
    uint8_t *argb = tmp, *by = tmp + w * h * 4, *bu = by + w * h, *bv = bu + w * h;
    uint8_t *b = (*env)->GetPrimitiveArrayCritical(env, bitmap, NULL);
    uint8_t *f = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    int ret = ABGRToARGB(b, w * 4, argb, w * 4, w, h);
    if (ret == 0) {
        ret = ARGBToI444(argb, w * 4, by, w, bu, w, bv, w, w, h);
    }
    if (ret == 0) {
        Plane p = i420(f, width, height);
        for (int j = y0; j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                int k = (j - y) * w + (i - x), a = b[k * 4 + 3];
                uint8_t *fy = p.y + j * width + i;
                int v = by[k] + ((255 - a) * (*fy - 16) + 127) / 255;
                *fy = v < 0 ? 0 : v > 255 ? 255 : v;
            }
        }
        for (int cj = y0 / 2; cj <= (y1 - 1) / 2; cj++) {
            for (int ci = x0 / 2; ci <= (x1 - 1) / 2; ci++) {
                uint8_t *fu = p.u + cj * CW(width) + ci, *fv = p.v + cj * CW(width) + ci;
                int su = 0, sv = 0, n = 0;
                for (int j = cj * 2; j < cj * 2 + 2 && j < height; j++) {
                    for (int i = ci * 2; i < ci * 2 + 2 && i < width; i++, n++) {
                        if (i < x0 || i >= x1 || j < y0 || j >= y1) {
                            su += 255 * *fu;
                            sv += 255 * *fv;
                        } else {
                            int k = (j - y) * w + (i - x), a = b[k * 4 + 3];
                            su += 255 * bu[k] + (255 - a) * (*fu - 128);
                            sv += 255 * bv[k] + (255 - a) * (*fv - 128);
                        }
                    }
                }
                su = (su + 255 * n / 2) / (255 * n);
                sv = (sv + 255 * n / 2) / (255 * n);
                *fu = su < 0 ? 0 : su > 255 ? 255 : su;
                *fv = sv < 0 ? 0 : sv > 255 ? 255 : sv;
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, f, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, bitmap, b, JNI_ABORT);
    free(tmp);
    return ret;
}

/* The I420 frame flipped left to right. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_YUVMirror(
        JNIEnv *env, jclass clazz, jbyteArray src, jint width, jint height, jbyteArray dst) {
    if (tooShort(env, src, frameSize(FORMAT_I420, width, height)) || tooShort(env, dst, frameSize(FORMAT_I420, width, height))) {
        return -1;
    }
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    Plane a = i420(s, width, height), b = i420(d, width, height);
    int ret = I420Mirror(a.y, width, a.u, CW(width), a.v, CW(width), b.y, width, b.u, CW(width), b.v, CW(width), width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return ret;
}

/* The I420 frame scaled from width x height to dstWidth x dstHeight. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_YUVScale(
        JNIEnv *env, jclass clazz, jbyteArray src, jint width, jint height, jbyteArray dst,
        jint dstWidth, jint dstHeight) {
    if (tooShort(env, src, frameSize(FORMAT_I420, width, height)) || tooShort(env, dst, frameSize(FORMAT_I420, dstWidth, dstHeight))) {
        return -1;
    }
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    Plane a = i420(s, width, height), b = i420(d, dstWidth, dstHeight);
    int ret = I420Scale(a.y, width, a.u, CW(width), a.v, CW(width), width, height,
                        b.y, dstWidth, b.u, CW(dstWidth), b.v, CW(dstWidth), dstWidth, dstHeight, kFilterBox);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return ret;
}

/* Detects the CPU features that libyuv's converters use. No buffers are kept between calls. */
JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_InitAll(JNIEnv *env, jclass clazz) {
    InitCpuFlags();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_vcloud_video_effect_VideoEffect_UnInitAll(JNIEnv *env, jclass clazz) {
    return 0;
}
