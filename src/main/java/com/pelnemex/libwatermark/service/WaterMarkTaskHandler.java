/*
 * Reads a list of models from an intent and, one by one, removes the listed rectangles from an
 * image or a video through the native delogo API, then reports progress and a per-item state code
 * to an optional callback on the main thread. handleIntent creates the API object and hands the
 * list to processModels, which picks removeImageWatermark or removeVideoWatermark by file type;
 * both flatten the rectangles with toRectArray. A video is decoded frame by frame, cleaned and
 * re-encoded, then its audio samples are copied into the same muxer.
 */
package com.pelnemex.libwatermark.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnemex.WXMedia;
import com.pelnemex.common.bitmap.BitmapUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.encoder.MediaEncoder;
import com.pelnemex.libwatermark.muxer.MediaMuxerHelper;

import java.nio.ByteBuffer;
import java.util.List;

import wx.WXDelogoAPI;

/**
 * State codes passed to onFrameEncoded: 1 success, -1 frame area over the limit or out of memory,
 * -2 the delogo call returned 0, -3 image judged invalid or zero-sized, -4 API not created, -5
 * exception, -6 cancelled, 1000 file type neither 1 nor 2.
 */
public class WaterMarkTaskHandler {
    private final String tag = "WaterMarkTaskHandler";

    /**
     * Set anew on each handleIntent call; while it is null both remove methods return -4 before
     * opening anything.
     */
    private WXDelogoAPI wxDelogoApi;

    /**
     * Bound to the main looper and only used for post(), so callbacks run on the main thread after
     * the worker has already moved on, not in step with it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public Handler getHandler() {
        return handler;
    }

    private void notifyProgress(EncodeCallback callback, float progress, WaterMarkModel model) {
        if (callback == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(progress, model);
            }
        });
    }

    /**
     * position is the 1-based count of models handled so far, since processModels increments it
     * before calling here.
     */
    private void notifyResult(EncodeCallback callback, int position, WaterMarkModel model, int state) {
        if (callback == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onFrameEncoded(position, model, state);
            }
        });
    }

    /**
     * Removes the watermarks from the pictures or videos passed in the intent.
     *
     * @param intent
     * @param callback
     */
    public void handleIntent(Intent intent, EncodeCallback callback) {
        // A null intent, an action other than 0, or a missing list ends the call with no callback
        // at all.
        if (intent == null) {
            return;
        }

        wxDelogoApi = new WXDelogoAPI();

        // A missing extra reads as 0, so an intent without key_action is still processed.
        int action = intent.getIntExtra("key_action", 0);
        List<WaterMarkModel> list;

        if (action == 0) {
            list = intent.getParcelableArrayListExtra("key_data");
            if (list == null) {
                return;
            }
            processModels(list, callback);
        }
    }

    private void processModels(List<WaterMarkModel> list, EncodeCallback callback) {
        int position = 0;
        for (WaterMarkModel model : list) {
            // For an unknown file type the 1000 stays, no progress is posted, and only the result
            // is reported.
            int state = 1000;
            switch (model.getFileType()) {
                case 1:/*执行图片去除水印*/
                    state = removeImageWatermark(model, callback);
                    // Progress 100 is posted whatever state came back, failures included, before
                    // the result.
                    notifyProgress(callback, 100,  model);
                    break;
                case 2:/*执行视频去除水印*/
                    state = removeVideoWatermark(model, callback);
                    notifyProgress(callback, 100,  model);
                    break;
            }

            position++;
            notifyResult(callback, position,  model, state);
        }
    }

    /**
     * 对视频去水印
     *
     * @param model
     */
    private int removeVideoWatermark(WaterMarkModel model, EncodeCallback callback) {
        String input = model.getPath();
        String output = model.getOutputPath();
        List<Rect> list = model.getRects();
        if (wxDelogoApi == null) {
            return -4;//异常，API没有初始化
        }

        // The handle is closed in the finally block on every path, including the early returns
        // below.
        int handle = WXMedia.Open(input);
        WXMedia.seek(handle, 0);

        int width = WXMedia.getWidth(handle);
        int height = WXMedia.getHeight(handle);

        // Rejects large frames before any buffer is allocated: 1920x1080 gives 2073600 and passes,
        // 2560x1920 gives 4915200 and returns -1.
        if (width * height > 4194304) {
            WXMedia.Close(handle);
            return -1;
        }

        MediaExtractor extractor = null;
        MediaMuxerHelper muxer = null;
        MediaEncoder videoEncoder = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(input);
            /*开始视频音频分离*/
            int trackNums = extractor.getTrackCount();
            MediaFormat audioFormat = null;
            MediaFormat videoFormat = null;
            int audioIndex = -1;
            // Every audio track is selected on the extractor, so later reads yield only audio
            // samples; audioFormat and audioIndex keep the last audio track, and videoFormat keeps
            // the last non-audio track.
            for (int i = 0; i < trackNums; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("audio/")) {
                    audioFormat = format;
                    audioIndex = i;
                    extractor.selectTrack(audioIndex);
                } else {
                    videoFormat = format;
                }
            }

            // The audio format goes in first, so writeSample with trackType 2 lands on the audio
            // track; a null format adds no track.
            muxer = new MediaMuxerHelper(audioFormat, videoFormat, output);
            videoEncoder = new MediaEncoder(muxer, videoFormat);//编码器

            long duration;
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(input);
            String timeStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration makes Long.valueOf throw NumberFormatException, caught below as
            // -5.
            duration = Long.valueOf(timeStr);
            mediaMetadataRetriever.release();

            long previousPts = 0;
            int sameCount = 0;
            // Doubled so the video pass fills the first half of the progress range and the audio
            // pass the second: with duration 10000 and a pts of 5000, presentationTimeUs is
            // 5000000 and rate is 5000000 / 20000 / 10 = 25.
            long totalDuration = duration * 2;
            /*视频抽取*/
            while (WXMedia.getPts(handle) < duration) {
                // Cancellation is checked once per frame; the finally block releases what is open.
                if (callback != null && callback.cancelled) {
                    return -6;
                }
                /*记录上一帧时间戳*/
                previousPts = WXMedia.getPts(handle);
                /*读取一帧图片*/
                ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 3 / 2);
                // Both buffers are reallocated every frame at width*height*3/2 bytes, e.g. 3110400
                // for 1920x1080; the source is the decoded frame and the target receives the
                // cleaned one.
                ByteBuffer targetBuffer = ByteBuffer.allocate(width * height * 3 / 2);
                WXMedia.getYUVData(handle, 0, byteBuffer.array());//默认：返回YUV420数据

                // previousPts is taken before the read, so an unchanged pts means no new frame;
                // the first two repeats are still cleaned and encoded, and the third ends the loop
                // before that.
                if (WXMedia.getPts(handle) == previousPts) {
                    sameCount++;
                    if (sameCount >= 3) {
                        //循环三次获取不到数据 则认为数据获取完毕
                        break;
                    }
                } else {
                    sameCount = 0;
                }

                /*抹去Logo标志*/
                int[] intList = toRectArray(list);
                // The rectangle array and count are rebuilt each frame from the same list; a 0
                // result abandons the video with -2.
                if (wxDelogoApi.WXDelogosYUV(targetBuffer.array(), byteBuffer.array(), width, height, intList, list.size()) == 0) {
                    WXMedia.Close(handle);
                    return -2;
                }

                /*编码*/
                long presentationTimeUs = WXMedia.getPts(handle) * 1000L;
                videoEncoder.encodeFrame(targetBuffer.array(), presentationTimeUs);
                //进度通知 0-50
                float rate = (presentationTimeUs * 1.0f) / totalDuration;
                rate = rate / 10.0f;
                notifyProgress(callback,  rate, model);
            }//抽取完成
            // End of stream lets the encoder hand over the frames it still holds.
            videoEncoder.finish();

            // One BufferInfo is reused for every audio sample; each field is overwritten before
            // the write.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.presentationTimeUs = 0;
            /*音频合并处理*/
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 500);
            while (true) {
                try {
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    // The loop ends at the first read that returns no data, which also ends it at
                    // once when no audio track was selected.
                    if (sampleSize <= 0) {
                        break;
                    }
                    if (callback != null && callback.cancelled) {
                        return -6;
                    }
                    info.offset = 0;
                    info.size = sampleSize;
                    info.flags = extractor.getSampleFlags();
                    info.presentationTimeUs = extractor.getSampleTime();

                    muxer.writeSample(buffer, info, 2);

                    extractor.advance();
                    //进度通知 50-100
                    float rate = (extractor.getSampleTime() + duration * 1000L) * 1.0f / totalDuration;
                    rate = rate / 10.0f;
                    notifyProgress(callback,  rate, model);
                } catch (Exception e) {
                    AppLogger.error(e, "WaterMarkTaskHandlervideoRemoveWaterMark");
                    return -5;
                }
            }

            // Only the last selected audio track is unselected here.
            if (audioIndex != -1) {
                extractor.unselectTrack(audioIndex);
            }
            /*完成视频音频合并释放资源*/
            extractor.release();
            WXMedia.Close(handle);
            muxer.release();
        } catch (Exception e) {
            AppLogger.error(e, "WaterMarkTaskHandlervideoRemoveWaterMark");
            return -5;
        } finally {
            // A cancel, a failed delogo or an exception returns early: what is still open is
            // released here. Parts released above return at once, and Close skips a closed handle.
            try {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                }
                if (extractor != null) {
                    extractor.release();
                }
                WXMedia.Close(handle);
                if (videoEncoder != null) {
                    videoEncoder.release();
                }
                if (muxer != null) {
                    muxer.release();
                }
            } catch (Exception e) {
                AppLogger.error(e, "WaterMarkTaskHandlervideoRemoveWaterMark release");
            }
        }
        // Reached only when the audio loop ends without cancel or exception.
        return 1;
    }


    /**
     * 对图片进行去水印处理
     *
     * @param model
     */
    private int removeImageWatermark(WaterMarkModel model, EncodeCallback callback) {

        String input = model.getPath();
        String output = model.getOutputPath();
        List<Rect> list = model.getRects();

        if (wxDelogoApi == null) {
            return -4;//异常，解码器没有初始化
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(input);
            // Judged by BitmapUtil.isInvalid; such a file returns -3 before any progress is
            // posted.
            if (BitmapUtil.isInvalid(bitmap)) {
                return -3;
            }
            notifyProgress(callback, 20, model);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w == 0 || h == 0) {
                return -3;
            }

            // Four bytes per pixel for the RGBA call, e.g. 1000x800 needs 3200000 bytes per
            // buffer; if the bitmap's pixels do not fit, copyPixelsToBuffer throws and the method
            // returns -5.
            int len = w * h * 4;
            ByteBuffer srcBuffer = ByteBuffer.allocate(len);
            ByteBuffer dstBuffer = ByteBuffer.allocate(len);
            bitmap.copyPixelsToBuffer(srcBuffer);
            int[] intList = toRectArray(list);
            notifyProgress(callback, 40, model);
            if (wxDelogoApi.WXDelogosRGBA(dstBuffer.array(), srcBuffer.array(), w, h, intList, list.size()) == 0) {
                return -2;
            }
            notifyProgress(callback, 80, model);
            // dstBuffer's position is still 0 because the native call wrote through the backing
            // array, so the whole image is read back from the start.
            bitmap.copyPixelsFromBuffer(dstBuffer);
            BitmapUtil.saveBitmap(bitmap, output);
        } catch (OutOfMemoryError e) {
            AppLogger.error(e, "WaterMarkTaskHandlerimageRemoveWaterMark path:" + input + "OutOfMemoryError:");
            return -1;
        } catch (Exception e) {
            AppLogger.error(e, "WaterMarkTaskHandlerimageRemoveWaterMark path:" + input + "Exception:");
            return -5;
        }
        return 1;

    }

    /**
     * Packs each Rect as left, top, width, height: Rect(10, 20, 110, 70) becomes 10, 20, 100, 50;
     * an empty list gives an empty array, and a null list throws, which both callers turn into -5.
     */
    private int[] toRectArray(List<Rect> list) {
        int len = list.size();
        int[] intList = new int[len * 4];
        for (int i = 0; i < len; i++) {
            int index = i * 4;
            Rect rect = list.get(i);
            intList[index] = rect.left;
            intList[index + 1] = rect.top;
            intList[index + 2] = rect.width();
            intList[index + 3] = rect.height();
        }
        return intList;
    }

}
