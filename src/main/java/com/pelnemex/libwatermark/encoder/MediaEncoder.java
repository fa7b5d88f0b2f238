/*
 * Encodes raw YUV 4:2:0 frames to H.264 with a MediaCodec encoder and hands each compressed buffer
 * to a MediaMuxerHelper. The constructor configures and starts the codec from the source format's
 * size and frame rate, then picks NV12 or I420 input from the encoder's listed color formats.
 * Callers feed frames through encodeFrame, which queues one input and drains whatever output is
 * ready. They then call finish to push end of stream and drain the rest, and finally call release.
 */
package com.pelnemex.libwatermark.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.pelnemex.libwatermark.muxer.MediaMuxerHelper;
import com.wuwang.libyuv.YuvUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaEncoder {

    private final String TAG = "MediaEncodeHelper";
    private final String MIME = "video/avc";

    MediaCodec codec;
    MediaFormat format;

    MediaMuxerHelper muxer;

    int width;
    int height;

    // 0：NV12，1：I420
    int useI420 = 0;

    /**
     * Width, height and frame rate are read from the given format, and a frame rate of zero or
     * less becomes 30. The encoder gets a fixed 5,000,000 bit/s rate, a key frame every second and
     * the flexible YUV 4:2:0 input format.
     */
    public MediaEncoder(MediaMuxerHelper muxer, MediaFormat format) throws IOException {
        this.muxer = muxer;
        codec =  MediaCodec.createEncoderByType(MIME);
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        if(frameRate <= 0) {
            frameRate = 30;
        }
        this.format =  MediaFormat.createVideoFormat(MIME, width, height);
        this.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        this.format.setInteger(MediaFormat.KEY_BIT_RATE , 5000000);
        this.format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        this.format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec.configure(this.format, null, null,  MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        checkColorFormat(codec.getCodecInfo().getCapabilitiesForType(MIME));
    }

    /**
     * 检查手机硬编码支持格式
     */
    private void checkColorFormat(MediaCodecInfo.CodecCapabilities capabilities) {
        Log.d(TAG, "supported color format: ");
        // The first of the two planar layouts found in the capability list wins; if the encoder
        // lists neither, useI420 stays 0 and frames are converted to NV12.
        for (int colorFormat : capabilities.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                Log.d(TAG, "手机硬编码支持格式。使用nv12");
                useI420 = 0;
                break;
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                Log.d(TAG, "手机硬编码支持格式。使用i420");
                useI420 = 1;
                break;
            }
        }
    }

    /**
     * Input is taken as I420. For useI420 1 it is passed through unchanged; otherwise it is
     * repacked into a fresh NV12 array of width*height*3/2 bytes, so 640x360 gives 345,600 bytes.
     */
    private byte[] convertToNv12(byte[] data){
        if (useI420 == 1) {
            return data;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 3 / 2);
            YuvUtils.I420ToNV12(data, buffer.array(), width, height);
            return buffer.array();
        }
    }

    public void encodeFrame(byte[] frame, long pts) {
        frame = convertToNv12(frame);
        int index = -1;
        try {
            // Timeouts are in microseconds. A failed or thrown dequeue leaves index -1, so the
            // loop below retries every 10 ms and blocks the caller until an input buffer frees up.
            index = codec.dequeueInputBuffer(1);
        } catch (Exception e) {
        }

        Log.d(TAG, "onInputBufferAvailable index:" + index);
        while (index < 0) {
            try {
                Thread.sleep(10);
                index = codec.dequeueInputBuffer(1);
            } catch (Exception e) {
            }
        }
        // 向缓冲区注入数据
        ByteBuffer byteBuffer;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            byteBuffer = codec.getInputBuffers()[index];
        } else {
            byteBuffer = codec.getInputBuffer(index);
        }

        byteBuffer.clear();
        // The whole frame must fit in the codec's input buffer, or put throws
        // BufferOverflowException.
        byteBuffer.put(frame);

        codec.queueInputBuffer(index, 0, frame.length, pts, 0);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Drains only output that is ready within 10 µs. Any negative result, including the
        // codec's info codes, ends the loop, and later calls or finish pick up what remains.
        index = codec.dequeueOutputBuffer(bufferInfo, 10);
        while (index >= 0) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                byteBuffer = codec.getOutputBuffers()[index];
            } else {
                byteBuffer = codec.getOutputBuffer(index);
            }
            muxer.writeSample(byteBuffer, bufferInfo, 1);
            codec.releaseOutputBuffer(index, false);


            index = codec.dequeueOutputBuffer(bufferInfo, 10);
        }
    }

    /**
     * Queues end of stream after the last frame and writes every output buffer still held by the
     * codec, until the buffer that carries the end-of-stream flag comes out.
     */
    public void finish() {
        int index = -1;
        while (index < 0) {
            // Waits in 10 ms steps until an input buffer is free to carry the empty end-of-stream
            // buffer.
            index = codec.dequeueInputBuffer(10000);
        }
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A new BufferInfo starts with flags 0, so the loop runs at least once and ends only when
        // the codec emits the end-of-stream flag.
        while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            index = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (index >= 0) {
                ByteBuffer byteBuffer;
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    byteBuffer = codec.getOutputBuffers()[index];
                } else {
                    byteBuffer = codec.getOutputBuffer(index);
                }
                // The end-of-stream buffer is usually empty and is then not written.
                if (bufferInfo.size > 0) {
                    muxer.writeSample(byteBuffer, bufferInfo, 1);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Stops and releases the codec. A second call returns at once.
     */
    public void release() {
        if (codec == null) {
            return;
        }
        // Exceptions from stop are ignored, so release still runs and the field is cleared.
        try {
            codec.stop();
        } catch (Exception e) {
        }
        codec.release();
        codec = null;
    }
}
