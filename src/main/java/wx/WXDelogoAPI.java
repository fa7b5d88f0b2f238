/*
 * Declares native methods that take input and output byte buffers, image dimensions and an int
 * array with a count, returning an int.
 */
package wx;

public class WXDelogoAPI {
    static {
        // Runs once at class initialization; an UnsatisfiedLinkError here means no native method
        // below can be called.
        System.loadLibrary("DelogoLib");
    }

    public native int WXDelogosRGB(byte[] output, byte[] input, int width, int height, int[] roi, int rectCount);

    public native int WXDelogosYUV(byte[] output, byte[] input, int width, int height, int[] roi, int rectCount);

    public native int WXDelogosRGBA(byte[] output, byte[] input, int width, int height, int[] roi, int rectCount);
}
