/*
 * Plays the device's media side for the video tests on Robolectric's media shadows. install
 * registers a pass-through H.264 decoder and an encoder that records each frame it gets. It also
 * adds a codec-list entry that accepts only semi-planar input. video registers a generated clip's
 * tracks and metadata under a path, so the extractor and retriever find them. CountedCodec,
 * CountedMuxer and TimedExtractor add open counts, encoder input flags and sample times. encoded,
 * gate and the counters are static and shared by every test, so install and resetCounts must run
 * before tests that read them.
 */
package com.pelnemex.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnemex.libwatermark.service.WaterMarkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The device's media part for the video tests, on Robolectric's media shadows. A generated video
 * is I420 frames of a grey gradient (Y = 40 + 2x) with a coloured logo, and a sound track, served
 * by the extractor (with sample times, see TimedExtractor) and the retriever. The decoder passes
 * frames through; the H.264 encoder takes semi-planar input and keeps every frame it gets; the
 * muxer shadow writes the samples into the output file.
 */
public final class VideoDevice {
    /**
     * Frames are W x H; FPS sets the extractor's sample times and, with FRAMES, the reported
     * duration.
     */
    public static final int W = 64, H = 48, FPS = 2, FRAMES = 60;
    /**
     * The logo covers x 40..55 and y 8..19, since contains leaves out the right and bottom edges.
     * Its even left and top line it up with the 2 x 2 chroma blocks.
     */
    public static final Rect LOGO = new Rect(40, 8, 56, 20);
    public static final byte[] SOUND = new byte[3000];
    /** Frames handed to the encoder, NV12. */
    public static final List<byte[]> encoded = new CopyOnWriteArrayList<>();
    /** When set, the encoder holds each frame until it opens: a run that is still going. */
    public static volatile CountDownLatch gate;

    public static void install() {
        encoded.clear();
        // Both are reset here because they are static and outlive a test.
        gate = null;
        // One 4:2:0 frame is 64 * 48 = 3072 luma bytes plus half that for chroma, 4608 in all,
        // used as both buffer sizes.
        int size = W * H * 3 / 2;
        // The decoder copies input to output unchanged, so decoded frames are exactly the bytes
        // the extractor served.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> {
            if (!in.hasRemaining()) {
                return; // the empty end-of-stream input is no frame
            }
            byte[] frame = new byte[in.remaining()];
            // Reading a duplicate leaves in's position alone for the out.put below, which passes
            // the frame on.
            in.duplicate().get(frame);
            encoded.add(frame);
            out.put(in);
            // gate is read once into a local, so a test clearing it meanwhile cannot turn the
            // await into a null call.
            CountDownLatch g = gate;
            try {
                if (g != null) {
                    // This holds the encoding thread on the frame until a test counts the latch
                    // down, keeping the run in progress.
                    g.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        // The list offers one H.264 encoder for W x H that takes only YUV420SemiPlanar, which is
        // why the frames in encoded are NV12.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", W, H))
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
    }

    /** Registers a video of w x h with count frames under the app's files folder; returns its path. */
    public static String video(String name, int w, int h, int count) {
        // The extractor and retriever shadows look the data up by this path, so no file is
        // written.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
        // With count 0, an empty frame leaves the video track with no bytes.
        byte[] frame = count == 0 ? new byte[0] : frame(w, h, true);
        byte[] frames = new byte[frame.length * count];
        for (int i = 0; i < count; i++) {
            // All samples are the same logo frame, laid end to end.
            System.arraycopy(frame, 0, frames, i * frame.length, frame.length);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // The source is declared planar I420, while the encoder accepts only semi-planar, so the
        // two layouts differ.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaExtractor.addTrack(source, format, frames);
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        sound.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SOUND.length);
        ShadowMediaExtractor.addTrack(source, sound, SOUND);
        // The duration comes from FRAMES and FPS, not from count: always 60 * 1000 / 2 = 30000 ms.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(FRAMES * 1000 / FPS));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
        return path;
    }

    /** One I420 frame: the gradient, U = V = 128, and (with logo) the logo Y 235, U 200, V 60. */
    public static byte[] frame(int w, int h, boolean logo) {
        // For 64 x 48, ySize is 3072 and cSize 768, so U starts at 3072 and V at 3840.
        int ySize = w * h, cSize = ySize / 4;
        byte[] f = new byte[ySize * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean in = logo && LOGO.contains(x, y);
                // Y outside the logo is 40 + 2x, from 40 at x 0 up to 166 at x 63, so it fits an
                // unsigned byte.
                f[y * w + x] = (byte) (in ? 235 : 40 + 2 * x);
                if (x % 2 == 0 && y % 2 == 0) {
                    // Chroma is written once per 2 x 2 block, at even x and y; for example, pixel
                    // (10, 6) writes index 3 * 32 + 5 = 101.
                    int c = (y / 2) * (w / 2) + x / 2;
                    f[ySize + c] = (byte) (in ? 200 : 128);
                    f[ySize + cSize + c] = (byte) (in ? 60 : 128);
                }
            }
        }
        return f;
    }

    /** An encoded NV12 frame has the logo rebuilt from the gradient and the rest untouched. */
    public static void assertCleaned(byte[] nv12) {
        byte[] clean = frame(W, H, false);
        Rect around = new Rect(LOGO);
        // The band grows 4 pixels on each side of the logo, to x 36..59 and y 4..23, where rebuilt
        // luma may be off by one; everything else must match exactly.
        around.inset(-4, -4);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int got = nv12[y * W + x] & 0xff, want = clean[y * W + x] & 0xff;
                if (around.contains(x, y)) {
                    assertTrue("Y at " + x + "," + y + " is " + got, Math.abs(got - want) <= 1);
                } else {
                    assertEquals("Y at " + x + "," + y, want, got);
                }
            }
        }
        // Every byte after the luma plane, the UV pairs, must be neutral 128, so the logo's colour
        // must be gone too.
        for (int i = W * H; i < nv12.length; i++) {
            assertEquals("chroma byte " + i, 128, nv12[i] & 0xff);
        }
    }

    /** Runs the removal service that the screen started (passing over the SDKs' service calls). */
    public static void runService() {
        Intent intent;
        do {
            // Started services are taken in order and skipped until one targets WaterMarkService;
            // if none does, the null intent ends the test with an exception.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(WaterMarkService.class.getName()));
        // startCommand delivers the intent through onStartCommand, as the platform starts a
        // service.
        Robolectric.buildService(WaterMarkService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for condition while the main looper runs, its clock going on with real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 seconds, moving the looper clock along with real
        // time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Creates the surface of view as the device would, on a screen that keeps each frame. */
    public static Screen createSurface(SurfaceView view) {
        Screen screen = new Screen();
        // Every callback registered on the view's holder gets surfaceCreated with the Screen as
        // its holder.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(screen);
        }
        return screen;
    }

    /** A surface whose canvas keeps the last frame drawn. */
    public static class Screen implements SurfaceHolder {
        public volatile Bitmap frame;
        public volatile int frames;
        /**
         * Only drawBitmap with source and destination rects is intercepted: it keeps the bitmap
         * and counts it but draws nothing. The 480 x 360 backing matches getSurfaceFrame.
         */
        private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                frame = bitmap;
                frames++;
            }
        };

        @Override
        public Canvas lockCanvas() {
            return canvas;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 480, 360);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    /** Codecs and muxers made and not yet released, and the flags of each input an encoder got. */
    public static final AtomicInteger openCodecs = new AtomicInteger(), openMuxers = new AtomicInteger();
    public static final List<Integer> encoderInputFlags = new CopyOnWriteArrayList<>();

    /** Clears the counts of CountedCodec and CountedMuxer. */
    public static void resetCounts() {
        openCodecs.set(0);
        openMuxers.set(0);
        encoderInputFlags.clear();
    }

    /** The codec that counts itself in openCodecs until released and logs an encoder's input flags. */
    @Implements(MediaCodec.class)
    public static class CountedCodec extends ShadowMediaCodec {
        private boolean encoder, released;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            this.encoder = encoder;
            openCodecs.incrementAndGet();
        }

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            // Only encoder inputs are logged, so the list holds the encoder's flags alone, in
            // queue order.
            if (encoder) {
                encoderInputFlags.add(flags);
            }
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Implementation
        protected void native_release() {
            // released keeps a second release of the same codec from lowering the count again.
            if (!released) {
                released = true;
                openCodecs.decrementAndGet();
            }
        }
    }

    /** The muxer that counts itself in openMuxers until released. */
    @Implements(MediaMuxer.class)
    public static class CountedMuxer extends ShadowMediaMuxer {
        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            openMuxers.incrementAndGet();
        }

        @Implementation
        protected static void nativeRelease(long nativeObject) {
            openMuxers.decrementAndGet();
        }
    }

    /** The extractor with sample times (frame index / frame rate) and sync samples. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * track is the last selected track, and samples counts advances per track, with room for
         * four tracks.
         */
        private int track = -1;
        private final int[] samples = new int[4];

        @Implementation
        @Override
        protected void selectTrack(int index) {
            super.selectTrack(index);
            track = index;
        }

        @Implementation
        @Override
        protected boolean advance() {
            boolean more = super.advance();
            if (more) {
                // Only successful advances count, so a track's first sample has index 0.
                samples[track]++;
            }
            return more;
        }

        @Implementation
        protected long getSampleTime() {
            MediaFormat format = getTrackFormat(track);
            // Tracks with a frame rate get index / FPS in microseconds; for example, sample 3 at 2
            // fps is 1500000 us. The sound track always reports 0.
            return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? samples[track] * 1000000L / FPS : 0;
        }

        @Implementation
        protected int getSampleFlags() {
            // Every sample is reported as a sync sample, so reading can start at any of them.
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }
    }
}
