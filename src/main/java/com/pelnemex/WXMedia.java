/*
 * Keeps each opened video behind an int handle in a static map. Every public method is
 * synchronized on the class, so handle lookups and codec calls never overlap. Open sets up an
 * extractor and a decoder, and seek repositions both. The readers pull frames through decodeNext
 * and readFrame, which leave the latest I420 frame and its time in the Media record; getDataScale
 * converts that frame with toRgba. Close releases the codec and extractor and forgets the handle.
 */
package com.pelnemex;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Video frame source behind an int handle: the first video track of a file, decoded with
 * MediaExtractor and MediaCodec. getYUVData hands out the next frame as I420, getDataScale the
 * frame at a time as RGBA scaled to a given size, getPts the time in ms of the last frame.
 */
public class WXMedia {

    private static final Map<Integer, Media> medias = new HashMap<>();
    /**
     * Starts at 1, so 0, which Open returns on failure, never names a media.
     */
    private static int nextHandle = 1;

    /**
     * Per-handle decode state. frame holds the last I420 frame copied out and pts its time in ms.
     * inputDone and outputDone record whether the end-of-stream flag was queued and received.
     */
    private static class Media {
        MediaExtractor extractor;
        MediaCodec decoder;
        int width;
        int height;
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        byte[] frame;
        long pts;
        boolean inputDone;
        boolean outputDone;
    }

    /**
     * Returns a handle for the file, or 0 when it has no video track that can be decoded.
     */
    public static synchronized int Open(String path) {
        Media m = new Media();
        try {
            m.extractor = new MediaExtractor();
            m.extractor.setDataSource(path);
            for (int i = 0; i < m.extractor.getTrackCount(); i++) {
                MediaFormat format = m.extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first video track is selected; audio and any later video tracks are
                // never read.
                if (mime != null && mime.startsWith("video/")) {
                    m.extractor.selectTrack(i);
                    m.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    m.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                        m.colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    }
                    m.decoder = MediaCodec.createDecoderByType(mime);
                    m.decoder.configure(format, null, null, 0);
                    m.decoder.start();
                    break;
                }
            }
        } catch (Exception e) {
            // A failure in setDataSource, createDecoderByType or configure releases whatever was
            // made, so no codec is left running.
            release(m);
            return 0;
        }
        if (m.decoder == null) {
            release(m);
            return 0;
        }
        int handle = nextHandle++;
        medias.put(handle, m);
        return handle;
    }

    public static synchronized void Close(int handle) {
        Media m = medias.remove(handle);
        if (m != null) {
            release(m);
        }
    }

    private static void release(Media m) {
        try {
            // stop throws when the codec never started; catching that still lets the extractor be
            // released.
            if (m.decoder != null) {
                m.decoder.stop();
                m.decoder.release();
            }
        } catch (Exception ignored) {
        }
        if (m.extractor != null) {
            m.extractor.release();
        }
    }

    public static synchronized int getWidth(int handle) {
        Media m = medias.get(handle);
        return m == null ? 0 : m.width;
    }

    public static synchronized int getHeight(int handle) {
        Media m = medias.get(handle);
        return m == null ? 0 : m.height;
    }

    /**
     * Time in ms of the last frame handed out, or of the last seek.
     */
    public static synchronized long getPts(int handle) {
        Media m = medias.get(handle);
        return m == null ? 0 : m.pts;
    }

    /**
     * Moves to the sync frame at or before timeMs; the next frame read starts there.
     */
    public static synchronized void seek(int handle, int timeMs) {
        Media m = medias.get(handle);
        if (m == null) {
            return;
        }
        // Milliseconds become microseconds as a long, because 3,000,000 ms times 1000 would
        // overflow an int.
        m.extractor.seekTo(timeMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // flush drops queued input and output, so no frame from before the seek comes out
        // afterwards.
        m.decoder.flush();
        m.inputDone = false;
        m.outputDone = false;
        m.frame = null;
        // pts becomes the requested time, even though decoding resumes at an earlier sync frame.
        m.pts = timeMs;
    }

    /**
     * Decodes the next frame into out as I420 (width*height*3/2 bytes). At the end of the stream
     * the last frame is given again and the pts stays. Returns the bytes written.
     */
    public static synchronized int getYUVData(int handle, int type, byte[] out) {
        Media m = medias.get(handle);
        if (m == null) {
            return 0;
        }
        // The return value is ignored: at the end of the stream, frame keeps the previous picture,
        // which is copied again.
        decodeNext(m);
        if (m.frame == null) {
            return 0;
        }
        // Copying at most out.length bytes lets a short buffer take a truncated frame rather than
        // throw.
        int len = Math.min(out.length, m.frame.length);
        System.arraycopy(m.frame, 0, out, 0, len);
        return len;
    }

    /**
     * Writes the frame shown at timeMs into out as RGBA, scaled to width x height.
     */
    public static synchronized int getDataScale(int handle, int timeMs, byte[] out, int width, int height) {
        Media m = medias.get(handle);
        if (m == null) {
            return 0;
        }
        // Going back, or more than a second ahead, costs a seek; nearer targets decode forward.
        // With pts 2000, timeMs 2500 decodes on from the current place, while 1500 or 3500 seeks
        // first.
        if (timeMs < m.pts || timeMs - m.pts > 1000) {
            seek(handle, timeMs);
        }
        // Decodes until a frame at or after timeMs exists, or until the stream ends or decodeNext
        // gives up.
        while ((m.frame == null || m.pts < timeMs) && decodeNext(m)) {
        }
        if (m.frame == null) {
            return 0;
        }
        toRgba(m.frame, m.width, m.height, out, width, height);
        // out must hold width*height*4 bytes, for example 230400 for 320x180.
        return width * height * 4;
    }

    /**
     * Feeds samples until the decoder gives out one frame. Returns false at the end of the stream.
     */
    private static boolean decodeNext(Media m) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each pass waits up to 10 ms for an input buffer and 10 ms for output, so 300 passes give
        // up after about six seconds without a frame. Once end of stream has been received, the
        // method returns false at once.
        for (int tries = 0; tries < 300 && !m.outputDone; tries++) {
            if (!m.inputDone) {
                int in = m.decoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = m.decoder.getInputBuffer(in);
                    int size = m.extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no more samples, so an empty buffer
                    // carries the end-of-stream flag.
                    if (size < 0) {
                        m.decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        m.inputDone = true;
                    } else {
                        // The sample time is in microseconds and comes back as
                        // info.presentationTimeUs on the matching output.
                        m.decoder.queueInputBuffer(in, 0, size, m.extractor.getSampleTime(), 0);
                        m.extractor.advance();
                    }
                }
            }
            int out = m.decoder.dequeueOutputBuffer(info, 10000);
            // The decoder can switch its output layout before the first frame; the new colour
            // format decides how readFrame reads buffers.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = m.decoder.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    m.colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                }
            } else if (out >= 0) {
                boolean got = info.size > 0 && readFrame(m, out, info);
                // Every dequeued output buffer must go back to the codec, whether it held a frame
                // or not, or the codec runs out of buffers.
                m.decoder.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    m.outputDone = true;
                }
                if (got) {
                    m.pts = info.presentationTimeUs / 1000;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies output buffer index as I420: through its Image when the codec gives one, else from
     * the buffer as planar or semi-planar.
     */
    private static boolean readFrame(Media m, int index, MediaCodec.BufferInfo info) {
        // For 1280x720: ySize 921600, cSize 230400 and frame 1382400 bytes, holding the Y plane
        // followed by the U and V planes.
        int w = m.width, h = m.height, ySize = w * h, cSize = ySize / 4;
        byte[] frame = new byte[ySize * 3 / 2];
        // An Image describes its planes with strides, so any YUV 420 layout comes out planar.
        Image image = m.decoder.getOutputImage(index);
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            copyPlane(planes[0], w, h, frame, 0);
            copyPlane(planes[1], w / 2, h / 2, frame, ySize);
            copyPlane(planes[2], w / 2, h / 2, frame, ySize + cSize);
            image.close();
        } else {
            ByteBuffer buffer = m.decoder.getOutputBuffer(index);
            // A buffer shorter than a full frame yields no frame, and decodeNext keeps going with
            // the next one.
            if (buffer == null || info.size < frame.length) {
                return false;
            }
            buffer.position(info.offset);
            // Semi-planar stores U and V interleaved after Y; the loop splits each pair into the U
            // and V planes. Any other format is copied as it is.
            if (m.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                buffer.get(frame, 0, ySize);
                for (int i = 0; i < cSize; i++) {
                    frame[ySize + i] = buffer.get();
                    frame[ySize + cSize + i] = buffer.get();
                }
            } else {
                buffer.get(frame);
            }
        }
        m.frame = frame;
        return true;
    }

    private static void copyPlane(Image.Plane plane, int w, int h, byte[] out, int offset) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Absolute reads leave the buffer position alone. A pixelStride of 2 steps over
                // the other chroma channel of an interleaved plane.
                out[offset++] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
    }

    /**
     * I420 of w x h to RGBA of outW x outH (nearest pixel, BT.601).
     */
    private static void toRgba(byte[] yuv, int w, int h, byte[] out, int outW, int outH) {
        int ySize = w * h;
        int cSize = ySize / 4;
        int i = 0;
        for (int oy = 0; oy < outH; oy++) {
            // Nearest-pixel source row: with h 720 and outH 180, output row 10 reads row 40.
            int y = oy * h / outH;
            for (int ox = 0; ox < outW; ox++) {
                int x = ox * w / outW;
                int c = (y / 2) * (w / 2) + x / 2;
                int yy = (yuv[y * w + x] & 0xff) - 16;
                int u = (yuv[ySize + c] & 0xff) - 128;
                int v = (yuv[ySize + cSize + c] & 0xff) - 128;
                // Fixed-point BT.601: the coefficients are scaled by 1024 and shifted back by 10,
                // so 1192/1024 is about 1.164 and 1634/1024 about 1.596. Luma below 16 counts as
                // black.
                int base = 1192 * Math.max(yy, 0);
                out[i++] = (byte) clamp((base + 1634 * v) >> 10);
                out[i++] = (byte) clamp((base - 833 * v - 400 * u) >> 10);
                out[i++] = (byte) clamp((base + 2066 * u) >> 10);
                out[i++] = (byte) 0xff;
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
