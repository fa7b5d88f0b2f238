/*
 * Exercises the native delogo calls of WXDelogoAPI on synthetic frames. paint fills a reference
 * plane with a gradient, and a source plane that matches it except for the constant LOGO value
 * inside the rects. After a call, check demands that output pixels inside the rects come within a
 * tolerance of the gradient and that every other byte equals the source. Rects are four ints each
 * (x, y, width, height), and the last argument counts them. The tests cover RGBA frames with rects
 * clipped to the frame, a three-plane YUV frame whose chroma rects are halved, and arguments the
 * calls must refuse by returning 0.
 */
package wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Needs libDelogoLib.so on java.library.path. Callers pass (output, input, ...). */
public class WXDelogoAPITest {
    /**
     * Both sizes are even, so each chroma plane in the YUV test is a whole 24 by 16.
     */
    private static final int W = 48, H = 32;
    /**
     * This is above every gradient value; the largest, at x = 47, y = 31, channel 3, is 20 + 94 +
     * 62 + 45 = 221. So a logo pixel left in place always misses the tolerance.
     */
    private static final byte LOGO = (byte) 250;
    private final WXDelogoAPI api = new WXDelogoAPI();

    /** A plane of w x h pixels, bpp bytes each, at off: a linear gradient, with the logo painted in rects. */
    private static void paint(byte[] ref, byte[] src, int off, int w, int h, int bpp, int[] rects) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < bpp; c++) {
                    // Pixels are row-major with channels interleaved; off lets the same loop fill
                    // the first plane at 0 and the smaller planes after it.
                    int i = off + (y * w + x) * bpp + c;
                    ref[i] = (byte) (20 + 2 * x + 2 * y + 15 * c);
                    src[i] = inside(rects, x, y) ? LOGO : ref[i];
                }
            }
        }
    }

    private static boolean inside(int[] rects, int x, int y) {
        for (int r = 0; r < rects.length; r += 4) {
            if (x >= rects[r] && y >= rects[r + 1] && x < rects[r] + rects[r + 2] && y < rects[r + 1] + rects[r + 3]) {
                return true;
            }
        }
        return false;
    }

    /** Inside the (clamped) rects out is near the gradient; everywhere else out is the input. */
    private static void check(byte[] out, byte[] src, byte[] ref, int off, int w, int h, int bpp, int[] rects, int tol) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < bpp; c++) {
                    int i = off + (y * w + x) * bpp + c;
                    if (inside(rects, x, y)) {
                        // The & 0xff reads both bytes as 0..255, so 250 compares as 250 and not as
                        // -6.
                        int diff = Math.abs((out[i] & 0xff) - (ref[i] & 0xff));
                        assertTrue("pixel " + x + "," + y + " off by " + diff, diff <= tol);
                    } else {
                        assertEquals("pixel " + x + "," + y + " changed", src[i], out[i]);
                    }
                }
            }
        }
    }

    @Test
    public void rgbaRemovesLogosInClampedRectsAndCopiesTheRest() {
        // Two rects inside, one partly left of the frame, two wholly outside.
        int[] roi = {4, 4, 10, 6, 28, 18, 12, 8, -5, 14, 9, 6, 60, 40, 5, 5, 10, -20, 5, 5};
        // These are the rects as the frame clips them: {-5,14,9,6} keeps x 0..3 and becomes
        // {0,14,4,6}. {60,40,5,5} and {10,-20,5,5} lie wholly outside the 48 by 32 frame and drop
        // out, so their pixels must come back unchanged.
        int[] clamped = {4, 4, 10, 6, 28, 18, 12, 8, 0, 14, 4, 6};
        byte[] ref = new byte[W * H * 4], src = new byte[W * H * 4], out = new byte[W * H * 4];
        paint(ref, src, 0, W, H, 4, clamped);
        byte[] copy = src.clone();

        // A non-zero return means success; 5 is the number of rects in roi.
        assertTrue(api.WXDelogosRGBA(out, src, W, H, roi, 5) != 0);
        assertArrayEquals("input untouched", copy, src);
        check(out, src, ref, 0, W, H, 4, clamped, 4);

        // Only a rect wholly outside: the output is the input.
        assertTrue(api.WXDelogosRGBA(out, src, W, H, new int[] {-9, 0, 9, 9}, 1) != 0);
        // out still holds the repaired frame from the first call, so equality with src shows that
        // the call rewrites every byte of out, not only the rects.
        assertArrayEquals(src, out);
    }

    @Test
    public void yuvRemovesLogoInAllPlanesAtTheirScale() {
        // cw = 24, ch = 16, len = 1536 + 2 * 384 = 2304: a W by H plane followed by two
        // half-width, half-height planes, W*H*3/2 bytes in all.
        int cw = W / 2, ch = H / 2, len = W * H + 2 * cw * ch;
        int[] roi = {10, 8, 12, 10};
        // This is roi halved in every field, the area the call has to repair in each smaller
        // plane.
        int[] chroma = {5, 4, 6, 5};
        byte[] ref = new byte[len], src = new byte[len], out = new byte[len];
        paint(ref, src, 0, W, H, 1, roi);
        paint(ref, src, W * H, cw, ch, 1, chroma);
        paint(ref, src, W * H + cw * ch, cw, ch, 1, chroma);

        assertTrue(api.WXDelogosYUV(out, src, W, H, roi, 1) != 0);
        check(out, src, ref, 0, W, H, 1, roi, 1);
        check(out, src, ref, W * H, cw, ch, 1, chroma, 1);
        check(out, src, ref, W * H + cw * ch, cw, ch, 1, chroma, 1);
    }

    @Test
    public void badArgumentsReturnZero() {
        byte[] rgba = new byte[W * H * 4], out = new byte[W * H * 4];
        int[] roi = {1, 1, 4, 4};
        assertEquals(0, api.WXDelogosRGBA(null, rgba, W, H, roi, 1));
        assertEquals(0, api.WXDelogosRGBA(out, null, W, H, roi, 1));
        assertEquals(0, api.WXDelogosRGBA(out, rgba, 0, H, roi, 1));
        assertEquals(0, api.WXDelogosRGBA(out, rgba, W, -1, roi, 1));
        // A height of 33 needs more bytes than the W*H*4 buffers hold.
        assertEquals(0, api.WXDelogosRGBA(out, rgba, W, H + 1, roi, 1));
        assertEquals(0, api.WXDelogosRGBA(new byte[10], rgba, W, H, roi, 1));
        // A count of 2 asks for eight ints, but roi holds four.
        assertEquals(0, api.WXDelogosRGBA(out, rgba, W, H, roi, 2));
        assertEquals(0, api.WXDelogosRGBA(out, rgba, W, H, roi, -1));
        // A W*H input lacks the two smaller planes that a YUV frame of this size needs.
        assertEquals(0, api.WXDelogosYUV(out, new byte[W * H], W, H, roi, 1));
        assertEquals(0, api.WXDelogosRGB(out, rgba, W, H, null, 1));
    }
}
