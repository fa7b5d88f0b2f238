/*
 * Plays a generated clip through VideoWaterMarkPlayer on a TimedExtractor shadow and counts what
 * its listener hears. A pause must be reported once, however long the player then waits, and a
 * second start must bring progress back without onStart.
 */
package com.pelnemex.libwatermark.player;

import static com.pelnemex.watermark.VideoDevice.FRAMES;
import static com.pelnemex.watermark.VideoDevice.H;
import static com.pelnemex.watermark.VideoDevice.W;
import static com.pelnemex.watermark.VideoDevice.waitFor;
import static org.junit.Assert.assertEquals;

import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.VideoDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/** The preview player's pause and resume, as its listener hears them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.TimedExtractor.class)
public class VideoWaterMarkPlayerTest {
    /**
     * Atomic because the player calls the listener from its own thread while the test thread reads
     * the counts.
     */
    private final AtomicInteger started = new AtomicInteger(), progress = new AtomicInteger(), paused = new AtomicInteger();

    private final PlayerListener listener = new PlayerListener() {
        @Override
        public void onStart() {
            started.incrementAndGet();
        }

        @Override
        public void onProgress(long time, long end) {
            progress.incrementAndGet();
        }

        @Override
        public void onPause() {
            paused.incrementAndGet();
        }

        @Override
        public void onStop() {
        }
    };

    @Test
    public void aPauseIsReportedOnceAndStartResumesPlaying() throws Exception {
        // The app and the video shadows are set up before the player is built.
        AppStart.launch();
        VideoDevice.install();
        VideoWaterMarkPlayer player = new VideoWaterMarkPlayer(VideoDevice.video("clip.mp4", W, H, FRAMES), new VideoDevice.Screen());
        player.setListener(listener);
        try {
            player.start();
            // Waits for the first progress so the pause comes while the clip is actually playing.
            waitFor(() -> progress.get() > 0);

            player.pause();
            waitFor(() -> paused.get() > 0);
            // Gives the player time for more ticks, which must not report the pause again.
            Thread.sleep(200);
            assertEquals("onPause once, however many ticks pass", 1, paused.get());
            // The first start is never reported through onStart.
            assertEquals(0, started.get());

            // Progress is noted before resuming so only new ticks count.
            int before = progress.get();
            player.start();
            waitFor(() -> progress.get() > before);
        } finally {
            // Stopped in the finally block, so a failed check does not leave the player's thread
            // running into later tests.
            player.stop();
        }
    }
}
