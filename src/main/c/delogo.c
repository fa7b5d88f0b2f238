/*
 * DelogoLib: native side of wx.WXDelogoAPI.
 *
 * Every entry point takes (output, input, width, height, roi, n), the order in which all
 * callers pass their buffers: the first array is written, the second is read. roi holds n
 * rectangles as x, y, w, h in pixels of the buffer. The whole input frame is copied to the
 * output, then each rectangle (clamped to the frame) is rebuilt from the ring of pixels just
 * outside it: every pixel is the inverse-distance weighted mean of the nearest pixel on each
 * of the four sides (sides that fall outside the frame are left out). On a linear gradient
 * this reproduces the gradient exactly.
 *
 * No static mutable state: the service and the player call it from different threads.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

enum { FMT_RGBA, FMT_YUV, FMT_RGB };

/* Rebuilds the clamped rect [x0,x1) x [y0,y1) of one plane in place; bpp bytes a pixel. */
static void delogo_rect(unsigned char *p, int w, int h, int bpp,
                        int x0, int y0, int x1, int y1)
{
    const size_t stride = (size_t) w * bpp;
    const int has_l = x0 > 0, has_r = x1 < w, has_t = y0 > 0, has_b = y1 < h;
    int x, y, c;

    if (x0 >= x1 || y0 >= y1 || !(has_l || has_r || has_t || has_b)) {
        return;
    }
    for (y = y0; y < y1; y++) {
        unsigned char *row = p + (size_t) y * stride;
        for (x = x0; x < x1; x++) {
            const float wl = has_l ? 1.0f / (float) (x - x0 + 1) : 0.0f;
            const float wr = has_r ? 1.0f / (float) (x1 - x) : 0.0f;
            const float wt = has_t ? 1.0f / (float) (y - y0 + 1) : 0.0f;
            const float wb = has_b ? 1.0f / (float) (y1 - y) : 0.0f;
            const float norm = 1.0f / (wl + wr + wt + wb);
            for (c = 0; c < bpp; c++) {
                float v = 0.0f;
                if (has_l) v += wl * row[(size_t) (x0 - 1) * bpp + c];
                if (has_r) v += wr * row[(size_t) x1 * bpp + c];
                if (has_t) v += wt * p[(size_t) (y0 - 1) * stride + (size_t) x * bpp + c];
                if (has_b) v += wb * p[(size_t) y1 * stride + (size_t) x * bpp + c];
                v = v * norm + 0.5f;
                row[(size_t) x * bpp + c] = (unsigned char) (v < 0.0f ? 0.0f : (v > 255.0f ? 255.0f : v));
            }
        }
    }
}

/* Clamps one roi rect to a w x h frame; returns 0 when nothing of it is inside. */
static int clamp_rect(const jint *r, int w, int h, int *x0, int *y0, int *x1, int *y1)
{
    long long l = r[0], t = r[1], rr = (long long) r[0] + r[2], b = (long long) r[1] + r[3];

    if (r[2] <= 0 || r[3] <= 0 || rr <= 0 || b <= 0 || l >= w || t >= h) {
        return 0;
    }
    *x0 = l < 0 ? 0 : (int) l;
    *y0 = t < 0 ? 0 : (int) t;
    *x1 = rr > w ? w : (int) rr;
    *y1 = b > h ? h : (int) b;
    return 1;
}

static void delogo_frame(int fmt, unsigned char *dst, int w, int h, const jint *roi, int n)
{
    const int cw = w / 2, ch = h / 2;
    int i, x0, y0, x1, y1;

    for (i = 0; i < n; i++) {
        if (!clamp_rect(roi + 4 * (size_t) i, w, h, &x0, &y0, &x1, &y1)) {
            continue;
        }
        if (fmt == FMT_RGBA) {
            delogo_rect(dst, w, h, 4, x0, y0, x1, y1);
        } else if (fmt == FMT_RGB) {
            delogo_rect(dst, w, h, 3, x0, y0, x1, y1);
        } else {
            unsigned char *u = dst + (size_t) w * h;
            delogo_rect(dst, w, h, 1, x0, y0, x1, y1);
            if (cw > 0 && ch > 0) {
                /* Chroma covers every sample that the full-scale rect touches. */
                int cx0 = x0 / 2, cy0 = y0 / 2, cx1 = (x1 + 1) / 2, cy1 = (y1 + 1) / 2;
                if (cx1 > cw) cx1 = cw;
                if (cy1 > ch) cy1 = ch;
                delogo_rect(u, cw, ch, 1, cx0, cy0, cx1, cy1);
                delogo_rect(u + (size_t) cw * ch, cw, ch, 1, cx0, cy0, cx1, cy1);
            }
        }
    }
}

static jint delogo(JNIEnv *env, int fmt, jbyteArray out, jbyteArray in,
                   jint w, jint h, jintArray roi, jint n)
{
    long long need;
    jint *rects = NULL;
    unsigned char *dst, *src;

    if (out == NULL || in == NULL || w <= 0 || h <= 0 || n < 0 || (n > 0 && roi == NULL)) {
        return 0;
    }
    if (fmt == FMT_YUV) {
        need = (long long) w * h + 2LL * (w / 2) * (h / 2);
    } else {
        need = (long long) w * h * (fmt == FMT_RGBA ? 4 : 3);
    }
    if ((*env)->GetArrayLength(env, out) < need || (*env)->GetArrayLength(env, in) < need
            || (roi != NULL && (*env)->GetArrayLength(env, roi) < 4LL * n)) {
        return 0;
    }
    if (n > 0) {
        rects = (jint *) malloc(sizeof(jint) * 4 * (size_t) n);
        if (rects == NULL) {
            return 0;
        }
        (*env)->GetIntArrayRegion(env, roi, 0, 4 * n, rects);
    }

    dst = (unsigned char *) (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (dst == NULL) {
        free(rects);
        return 0;
    }
    src = (unsigned char *) (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    if (src == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, out, dst, JNI_ABORT);
        free(rects);
        return 0;
    }
    if (dst != src) {
        memcpy(dst, src, (size_t) need);
    }
    delogo_frame(fmt, dst, w, h, rects, n);
    (*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    free(rects);
    return 1;
}

JNIEXPORT jint JNICALL Java_wx_WXDelogoAPI_WXDelogosRGBA(JNIEnv *env, jobject thiz, jbyteArray out,
        jbyteArray in, jint w, jint h, jintArray roi, jint n)
{
    (void) thiz;
    return delogo(env, FMT_RGBA, out, in, w, h, roi, n);
}

JNIEXPORT jint JNICALL Java_wx_WXDelogoAPI_WXDelogosYUV(JNIEnv *env, jobject thiz, jbyteArray out,
        jbyteArray in, jint w, jint h, jintArray roi, jint n)
{
    (void) thiz;
    return delogo(env, FMT_YUV, out, in, w, h, roi, n);
}

JNIEXPORT jint JNICALL Java_wx_WXDelogoAPI_WXDelogosRGB(JNIEnv *env, jobject thiz, jbyteArray out,
        jbyteArray in, jint w, jint h, jintArray roi, jint n)
{
    (void) thiz;
    return delogo(env, FMT_RGB, out, in, w, h, roi, n);
}
