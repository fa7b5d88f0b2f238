package wx;

public class WXDelogoAPI {
    static {
        // A missing library throws UnsatisfiedLinkError when this class first loads.
        System.loadLibrary("DelogoLib");
    }

    /**
     * JNI binds these by package, class and method name; renaming breaks linking.
     */
    public native int WXDelogosRGB(byte[] input, byte[] output, int widht, int heigh, int[] roi, int channels);

    public native int WXDelogosYUV(byte[] input, byte[] output, int widht, int heigh, int[] roi, int channels);

    public native int WXDelogosRGBA(byte[] input, byte[] output, int widht, int heigh, int[] roi, int channels);
}
