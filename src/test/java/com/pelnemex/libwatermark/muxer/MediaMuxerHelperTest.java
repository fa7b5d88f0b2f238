/*
 * Checks that MediaMuxerHelper.release frees its muxer even when the muxer's stop throws, using
 * the CountedMuxer shadow's open count.
 */
package com.pelnemex.libwatermark.muxer;

import static org.junit.Assert.assertEquals;

import com.pelnemex.watermark.VideoDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.CountedMuxer.class)
public class MediaMuxerHelperTest {

    @Test
    public void aMuxerThatCannotStopIsReleasedAllTheSame() {
        // The counts are static and shared across tests, so they are zeroed first.
        VideoDevice.resetCounts();
        // Without a track the muxer never starts, so its stop fails.
        MediaMuxerHelper helper = new MediaMuxerHelper(null, null,
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.mp4").getPath());
        // Building the helper opens exactly one muxer.
        assertEquals(1, VideoDevice.openMuxers.get());
        try {
            helper.release();
        } catch (IllegalStateException e) {
            // the failed stop may reach the caller
        }
        // Whether or not release threw, the muxer must have been released.
        assertEquals(0, VideoDevice.openMuxers.get());
    }
}
