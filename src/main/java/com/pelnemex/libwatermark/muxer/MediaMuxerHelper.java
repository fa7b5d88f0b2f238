package com.pelnemex.libwatermark.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelnemex.common.logger.AppLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps one MediaMuxer that writes an MPEG-4 file with up to two tracks. Every call holds the same
 * lock, so start, writes and release never overlap.
 */
public class MediaMuxerHelper {
    private final String tag = "MediaMuxerHelper";
    int firstTrackIndex = -1;
    int secondTrackIndex = -1;
    MediaMuxer muxer;
    Object lock = new Object();

    public MediaMuxerHelper(MediaFormat firstFormat, MediaFormat secondFormat, String output) {
        synchronized (lock) {
            try {
                muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (firstFormat != null) {
                    firstTrackIndex = muxer.addTrack(firstFormat);
                }
                if (secondFormat != null) {
                    secondTrackIndex = muxer.addTrack(secondFormat);
                }

                // With no track added, start() is skipped, because MediaMuxer needs at least one
                // track before it can start.
                if (firstTrackIndex == -1 && secondTrackIndex == -1) {
                    return;
                }
                muxer.start();
            } catch (IOException e) {
                AppLogger.error(e, "MediaMuxerHelperMediaMuxerHelper create error:");
            }
        }
    }

    public void writeSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo, int trackType) {
        synchronized (lock) {
            if (muxer == null)
                return;
            // track type 2 goes to the first added track, anything else to the second
            int trackIndex = trackType == 2 ? firstTrackIndex : secondTrackIndex;
            muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
        }
    }

    public void release() {
        synchronized (lock) {
            if (muxer == null)
                return;
            // The muxer is stopped before it is released. stop throws when the muxer never
            // started (no track) or got no sample; it is released all the same and the failure
            // goes on to the caller. Clearing the field makes later writes and a second release
            // return early.
            try {
                muxer.stop();
            } finally {
                muxer.release();
                muxer = null;
            }
        }
    }
}
