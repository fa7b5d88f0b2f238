// Stand-in for com.wuwang.libyuv.YuvUtils (AndroidLibyuv, JNI over libyuv), which no registry
// serves: the one conversion the video encoder calls, done in Java.
package com.wuwang.libyuv;

public class YuvUtils {

    /**
     * I420 (Y plane, U plane, V plane) of width x height to NV12 (Y plane, then U and V
     * interleaved).
     */
    public static void I420ToNV12(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            dst[ySize + 2 * i] = src[ySize + i];
            dst[ySize + 2 * i + 1] = src[ySize + cSize + i];
        }
    }
}
