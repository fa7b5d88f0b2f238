/*
 * Runs a video watermark job through WaterMarkManager on shadowed codecs, extractor and muxer, and
 * checks how each run ends. The callback stores the errorCode of the last onFrameEncoded call in
 * state, and each test waits for it to stop being 0. VideoDevice's counters then show frames
 * encoded, codecs and muxers still open, and the encoder's input flags. The gate latch, when set,
 * lets the test put the cancel in after the first frame.
 */
package com.pelnemex.libwatermark.service;

import static com.pelnemex.watermark.VideoDevice.FRAMES;
import static com.pelnemex.watermark.VideoDevice.H;
import static com.pelnemex.watermark.VideoDevice.W;
import static com.pelnemex.watermark.VideoDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.MediaCodec;

import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.manager.WaterMarkManager;
import com.pelnemex.watermark.VideoDevice;
import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The video job's stops: a cancel while it runs, a frame over the size limit, and the end of a run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoDevice.TimedExtractor.class, VideoDevice.CountedCodec.class, VideoDevice.CountedMuxer.class})
public class VideoWatermarkTest {
    // Volatile because the job thread writes it and the test thread polls it; it is 0 until a
    // result is reported.
    private volatile int state;

    private final EncodeCallback callback = new EncodeCallback() {
        @Override
        public void onFrameEncoded(int index, WaterMarkModel model, int errorCode) {
            // Only the errorCode is kept, so a later report overwrites an earlier one.
            state = errorCode;
        }

        @Override
        public void onProgress(float percent, WaterMarkModel model) {
        }
    };

    @Before
    public void setUp() {
        AppStart.launch();
        VideoDevice.install();
        // The counters are static, so each test starts from zero.
        VideoDevice.resetCounts();
    }

    private void start(String path) {
        WaterMarkModel model = new WaterMarkModel();
        model.setFileType(2);
        model.setPath(path);
        // The output goes into FileUtil.markDir, the app's output directory.
        model.setOutputPath(new File(FileUtil.markDir, "out.mp4").getPath());
        // One rectangle, VideoDevice.LOGO, is the area to treat in every frame.
        model.setRects(Collections.singletonList(new Rect(VideoDevice.LOGO)));
        // The job gets its own mutable list with the one model.
        WaterMarkManager.getInstance().startWatermark(new ArrayList<>(Collections.singletonList(model)), callback);
        // The job runs in a service, which VideoDevice.runService starts by hand.
        VideoDevice.runService();
    }

    @Test
    public void aCancelDuringTheRunStopsItWithMinusSix() throws Exception {
        VideoDevice.gate = new CountDownLatch(1);
        // The cancel flag is set only after one frame is encoded and before the gate opens, so the
        // job sees it with frames still to go.
        start(VideoDevice.video("long.mp4", W, H, FRAMES));
        waitFor(() -> VideoDevice.encoded.size() == 1);
        callback.cancelled = true;
        VideoDevice.gate.countDown();
        waitFor(() -> state != 0);
        // A cancel ends the run with -6, and fewer frames than the clip has get encoded.
        assertEquals(-6, state);
        assertTrue(VideoDevice.encoded.size() < FRAMES);
    }

    @Test
    public void aCancelReleasesTheCodecsAndTheMuxer() throws Exception {
        VideoDevice.gate = new CountDownLatch(1);
        start(VideoDevice.video("long.mp4", W, H, FRAMES));
        waitFor(() -> VideoDevice.encoded.size() == 1);
        // Mid-run the decoder and the encoder are both open.
        assertEquals(2, VideoDevice.openCodecs.get());
        callback.cancelled = true;
        VideoDevice.gate.countDown();
        waitFor(() -> state != 0);
        assertEquals(-6, state);
        assertEquals("decoder and encoder released", 0, VideoDevice.openCodecs.get());
        assertEquals("muxer released", 0, VideoDevice.openMuxers.get());
    }

    @Test
    public void aFinishedRunEndsTheEncodersStreamAndReleasesItsCodecs() throws Exception {
        start(VideoDevice.video("clip.mp4", W, H, FRAMES));
        waitFor(() -> state != 0);
        // A full run reports 1.
        assertEquals(1, state);
        List<Integer> flags = VideoDevice.encoderInputFlags;
        // The encoder's last input buffer must carry the end-of-stream flag, or the encoder would
        // never drain its final frames.
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, (int) flags.get(flags.size() - 1));
        assertEquals("decoder and encoder released", 0, VideoDevice.openCodecs.get());
        assertEquals(0, VideoDevice.openMuxers.get());
    }

    @Test
    public void aFrameOverTheSizeLimitGivesMinusOne() throws Exception {
        // A 2050 by 2048 clip with no frames goes over the size limit, so it fails with -1 before
        // any frame is encoded.
        start(VideoDevice.video("huge.mp4", 2050, 2048, 0));
        waitFor(() -> state != 0);
        assertEquals(-1, state);
        assertEquals(0, VideoDevice.encoded.size());
    }
}
