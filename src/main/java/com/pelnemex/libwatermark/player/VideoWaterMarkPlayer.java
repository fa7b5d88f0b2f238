/*
 * Plays a video file onto a SurfaceHolder while erasing the given rectangles from every frame. The
 * constructor opens the file through WXMedia, reads its duration and size, and starts a pooled
 * thread that decodes the first audio track with MediaExtractor and MediaCodec straight into an
 * AudioTrack. start schedules renderTask on a Timer. Each tick fetches the RGBA frame at
 * currentTimeMs, passes it through WXDelogoAPI when rectangles are set, draws it fitted to the
 * canvas and advances the clock. playState and the pending seek fields are shared by the caller,
 * timer and audio threads, while audioLock guards the decoder against release.
 */
package com.pelnemex.libwatermark.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelnemex.WXMedia;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.common.bitmap.BitmapUtil;
import com.pelnemex.common.logger.AppLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import wx.WXDelogoAPI;

/**
 * 水印播放器
 * 创建的时候需要传入视频地址。在创建时为视频文件开辟资源。
 */

public class VideoWaterMarkPlayer {

    private final String TAG = "VideoWaterMarkPlayer";

    /**
     * Output frame size; it starts at 640x360 and setVideoWidth recomputes it from the source
     * aspect.
     */
    private int videoWidth = 640;
    private int videoHeight = 360;

    private int audioBufferSize;
    private AudioTrack audioTrack;
    // 要去除的水印区域
    private List<Rect> delogoRects = new ArrayList<>();
    // 缩放模式 1：保持比例、2：拉伸填满
    private final int MODE_FIT = 1;
    private final int MODE_FILL = 2;
    private int scaleMode = MODE_FIT;

    private SurfaceHolder surfaceHolder;
    /**
     * Held for the whole lock, draw and post sequence in drawFrame.
     */
    private Object frameLock = new Object();

    /**
     * 0 means closed; release zeroes it before calling Close, so a second release skips the close.
     */
    private int videoHandle;

    private int sourceWidth;    // 原来的宽
    private int sourceHeight;
    /**
     * Playback clock in ms, advanced only by renderTask; endTimeMs below holds the duration in ms
     * taken from the file metadata.
     */
    private int currentTimeMs = 0; // 当前的位置
    private long endTimeMs = -1;  //结束的位置

    private long lastRenderedTimeMs = -1;

    /**
     * Seek target in ms that the next render tick takes over; -1 means none.
     */
    private int pendingSeekMs = -1;

    private int lastVideoIndex = -1;

    private final int defaultFrameRate = 15;

    private Timer timer;
    /**
     * 66 ms per frame is about 15 frames per second (1000 / 66 ≈ 15.2).
     */
    private final int frameIntervalMs = 66;

    private WXDelogoAPI delogoApi;

    // 播放状态：1 已打开、2 播放、3 停止、4 暂停、5 结束
    private int playState = -2;

    // The state the render task saw on its last tick, so a pause, stop or end is reported once.
    private int reportedState = -2;

    private PlayerListener listener;

    private MediaExtractor extractor;

    /**
     * Reads the duration metadata in milliseconds; Integer.valueOf throws NumberFormatException if
     * the file has none, which makes the constructor fail.
     */
    public int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        return Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    public void setListener(PlayerListener l) {
        this.listener = l;
    }

    /**
     * Copies the rectangles into the player's own list, so later changes to the caller's list do
     * not reach rendering; a null argument throws NullPointerException.
     */
    public void setDelogoRects(List<Rect> rects) {
        delogoRects.clear();
        delogoRects.addAll(rects);
    }

    /**
     * The given value becomes the shorter side and the other side keeps the source aspect. With
     * 360, a 1920x1080 source gives 640x360 and a 1080x1920 source gives 360x640; a square source
     * takes the second branch. Both source sizes must be non-zero, or the division throws.
     */
    public void setVideoWidth(int width) {
        if (sourceHeight > sourceWidth) {
            videoWidth = width;
            videoHeight = videoWidth * sourceHeight / sourceWidth;
        } else {
            videoHeight = width;
            videoWidth = videoHeight * sourceWidth / sourceHeight;
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Moves the native reader at once and leaves targets for the other threads. The render task
     * adopts pendingSeekMs on its next tick, and feedAudioInput seeks the extractor after its next
     * queued sample.
     */
    public void seekTo(int timeMs) {
        WXMedia.seek(videoHandle, timeMs);
        pendingAudioSeekMs = timeMs;
        pendingSeekMs = timeMs;
    }

    /**
     * Presentation time in µs of the last audio sample queued to the decoder.
     */
    private long audioPtsUs = 0;

    public void seekToPercent(int percent) {
        // Multiplies before dividing, in long arithmetic: with endTimeMs 120,000 and percent 25
        // the target is 30,000 ms.
        int timeMs = (int) (endTimeMs * percent / 100);
        seekTo(timeMs);
        Log.d(TAG, "seekToPercent " + percent + ", timeMs " + timeMs);
    }

    /**
     * The handle must be open before the seek and size queries. Audio starts on its pool thread
     * right away and plays as soon as its AudioTrack exists, since only playState 4 holds the
     * decode loop back.
     */
    public VideoWaterMarkPlayer(final String path, SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        delogoApi = new WXDelogoAPI();
        videoHandle = WXMedia.Open(path);
        endTimeMs = getDuration(path);
        WXMedia.seek(videoHandle, 0);
        sourceWidth = WXMedia.getWidth(videoHandle);
        sourceHeight = WXMedia.getHeight(videoHandle);

        playState = 1;
        ThreadPool.getPool("playerAudio").execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "playerAudio run");
                startAudioTrack(path, 0);
            }
        });
    }

    /**
     * Timer.schedule is fixed-delay, so 2 ms ticks never pile up. Each tick sleeps to pad a frame
     * out to 66 ms. Once a timer exists, a paused player resumes video and audio.
     */
    public void start() {
        if (timer == null) {
            playState = 2;
            timer = new Timer();
            // renderTask is a single TimerTask instance, and java.util.Timer throws
            // IllegalStateException when a task is scheduled a second time, so start after stop
            // throws.
            timer.schedule(renderTask, 0, 2);
            if (audioTrack != null) {
                audioTrack.play();
            }
        } else if (playState == 4) {
            playState = 2;
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
    }

    public void pause() {
        // State 4 freezes the clock, because renderTask advances it only outside state 4, and it
        // holds the audio loop.
        playState = 4;
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    public void stop() {
        // pause runs first so the AudioTrack is paused before release stops it, and state 3 is set
        // before release tears down the timer and the handles.
        pause();
        playState = 3;
        release();
    }

    private void release() {
        // The timer is cancelled first so no later tick reaches a closed handle; cancel does not
        // stop a tick that is already running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (videoHandle != 0) {
            int handle = videoHandle;
            videoHandle = 0;
            WXMedia.Close(handle);
        }
        releaseAudio();
    }

    private TimerTask renderTask = new TimerTask() {
        @Override
        public void run() {
            // In these states every tick returns early when a listener is set; the listener hears
            // of a pause, stop or end once, on the first tick in that state.
            boolean changed = playState != reportedState;
            reportedState = playState;
            if (playState == 4) {
                if (listener != null) {
                    if (changed) {
                        listener.onPause();
                    }
                    return;
                }
            } else if (playState == 3) {
                if (listener != null) {
                    if (changed) {
                        listener.onStop();
                    }
                    return;
                }
            } else if (playState == 5) {
                if (listener != null) {
                    if (changed) {
                        listener.onStop();
                    }
                    return;
                }
            }
            // step1. 音视频同步Seek控制。
            if (pendingSeekMs >= 0) {
                currentTimeMs = pendingSeekMs;
                pendingSeekMs = -1;
            }
            // Nothing is drawn once the clock has reached the end.
            if (lastRenderedTimeMs == currentTimeMs || currentTimeMs >= endTimeMs) {
                return;
            }

            // step1. 从视频文件中获取图像帧。
            final long startTimeMs = System.currentTimeMillis();
            // Uses 4 bytes per pixel to match the ARGB_8888 bitmap built from it, so 640x360 needs
            // 921,600 bytes; a fresh buffer is allocated for every frame.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(videoWidth * videoHeight * 4);
            WXMedia.getDataScale(videoHandle, currentTimeMs, byteBuffer.array(), videoWidth, videoHeight);

            // step2. 如果有水印区域，就去水印
            if (delogoRects.size() > 0) {
                // The source frame stays untouched. The cleaned image goes into a second buffer of
                // the same size, and the rectangles are passed as x, y, width, height quadruples
                // together with their count.
                int[] rects = toRectArray(delogoRects);
                ByteBuffer delogoBuffer = ByteBuffer.allocate(videoWidth * videoHeight * 4);
                delogoApi.WXDelogosRGBA(delogoBuffer.array(), byteBuffer.array(), videoWidth, videoHeight, rects, delogoRects.size());
                Bitmap bitmap = createBitmap(delogoBuffer, videoWidth, videoHeight);
                // step3. 将图像绘制至Surface中。
                drawFrame(bitmap);
            } else {
                Bitmap bitmap = createBitmap(byteBuffer, videoWidth, videoHeight);
                // step3. 将图像绘制至Surface中。
                drawFrame(bitmap);
            }

            // step4. 控制播放速度。
            long endTimeMillis = System.currentTimeMillis();
            // A frame that took 20 ms advances the clock by 66 ms and then sleeps 46 ms. One that
            // took 90 ms advances it by 90 ms without sleeping, so the clock follows wall time.
            long useTimeMillis = endTimeMillis - startTimeMs;

            if (playState != 4) {
                if (useTimeMillis > frameIntervalMs) {
                    currentTimeMs += useTimeMillis;
                } else {
                    currentTimeMs += frameIntervalMs;
                    sleepQuietly(frameIntervalMs - useTimeMillis);// 视频切的太快了，睡一下吧
                }
                // Re-seeks the native reader when WXMedia.getPts differs from the clock by more
                // than 1000; for example, 5,000 against a clock of 6,200 seeks to 6,200.
                if (Math.abs(WXMedia.getPts(videoHandle) - currentTimeMs) > 1000) {
                    WXMedia.seek(videoHandle, currentTimeMs);
                }
                // Reaching the end sets state 5. onStop then fires here, and only here.
                if (currentTimeMs >= endTimeMs) {
                    playState = 5;
                    reportedState = 5;
                    Log.d(TAG, "mNowTimeMs:" + currentTimeMs + "/mEndTimeMs:" + endTimeMs);
                }
                // Progress is reported only in state 2, so a stop that arrives mid-tick produces
                // neither call.
                if (playState == 2) {
                    if (listener != null) {
                        listener.onProgress(currentTimeMs, endTimeMs);
                    }
                } else if (playState == 5) {
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            }
        }
    };

    /**
     * Drops null or invalid bitmaps, and returns without drawing when there is no holder or
     * lockCanvas gives null, as it does while the surface is not ready.
     */
    private void drawFrame(Bitmap bitmap) {
        if (bitmap == null || BitmapUtil.isInvalid(bitmap)) {
            return;
        }

        synchronized (frameLock) {
            if (surfaceHolder == null) {
                return;
            }

            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Rect srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            Rect dstRect = null;
            // FIT keeps the bitmap aspect and centres the bitmap. A 640x360 bitmap on a 1080x1920
            // canvas has aspect 1.78 against 0.56, so dstHeight = 1080*360/640 = 607 and offsetY =
            // (1920-607)/2 = 656, giving (0, 656, 1080, 1264).
            if (scaleMode == MODE_FILL) {
                dstRect = new Rect(0, 0, width, height);
            } else if (scaleMode == MODE_FIT) {
                float bitmapAspect = bitmapWidth * 1.0f / bitmapHeight;
                float canvasAspect = width * 1.0f / height;
                if (bitmapAspect == canvasAspect) {
                    dstRect = new Rect(0, 0, width, height);
                } else if (bitmapAspect > canvasAspect) { // 图片更宽
                    int dstHeight = width * bitmapHeight / bitmapWidth;
                    int offsetY = Math.abs(height - dstHeight) / 2;
                    dstRect = new Rect(0, offsetY, width, height - offsetY);
                } else {
                    int dstWidth = height * bitmapWidth / bitmapHeight;
                    int offsetX = Math.abs(width - dstWidth) / 2;
                    dstRect = new Rect(offsetX, 0, width - offsetX, height);
                }
            }
            // Fills opaque white first, so the bars that FIT leaves are white.
            canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Copies the buffer's bytes, starting at position 0 for the fresh buffers used here, into a
     * new bitmap; the buffer must hold width*height*4 bytes, or copyPixelsFromBuffer throws.
     */
    private Bitmap createBitmap(ByteBuffer byteBuffer, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        return bitmap;
    }

    /**
     * Flattens each Rect to left, top, width and height, so Rect(10, 20, 110, 70) becomes 10, 20,
     * 100, 50.
     */
    private int[] toRectArray(List<Rect> rects) {
        int count = rects.size();
        int[] rect_xywh = new int[4 * count];
        for (int i = 0; i < count; i++) {
            int beginIndex = i * 4;
            Rect r = rects.get(i);
            rect_xywh[beginIndex] = r.left;
            rect_xywh[beginIndex + 1] = r.top;
            rect_xywh[beginIndex + 2] = r.width();
            rect_xywh[beginIndex + 3] = r.height();
        }
        return rect_xywh;
    }

    /**
     * An interrupt is logged and ends the sleep early. The argument is never negative, because
     * this is called only when the frame took at most 66 ms.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean audioStopped = false;

    private MediaCodec audioDecoder = null;

    /**
     * Audio seek target in ms, -1 when none; feedAudioInput applies it.
     */
    private long pendingAudioSeekMs = -1;

    /**
     * Runs on the audio pool thread and blocks there until decoding ends. It opens an extractor,
     * selects the first track whose MIME type starts with audio/, builds a 16-bit stream
     * AudioTrack and a decoder for it, then enters decodeAudioLoop. A setDataSource failure is
     * only logged.
     */
    private void startAudioTrack(String videoPath, long startTimeMs) {
        AppLogger.log(TAG, "startAudioTrack");
        //生成对应的Extractor
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //获取媒体文件中音视频的音轨数目
        int trackCount = extractor.getTrackCount();
        //寻找MediaFormat
        for (int i = 0; i < trackCount; i++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(i);
            // The AAC-LC profile key is written into every track's format before the MIME check;
            // only the chosen audio format reaches the decoder.
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {   //获取到音频格式
                AppLogger.log(TAG, "audio play mediaFormat：" + mediaFormat);
                extractor.selectTrack(i);
                extractor.seekTo(startTimeMs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                // Defaults apply per missing key, and because getInteger throws on the first
                // missing key, every key read after it keeps its default too.
                int sampleRate = 44100, channelCount = 2, inputBufferSize = 512000;
                try {
                    sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    inputBufferSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any channel count other than 1 is played as stereo.
                int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                if (channelCount == 1) {
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                }

                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                // Takes four times the platform minimum, or the sample size bound when the minimum
                // is an error code. The result is then rounded down to whole frames of
                // channelCount*2 bytes, so a 10,001-byte bound in stereo becomes 10,000.
                minBufferSize = minBufferSize > 0 ? minBufferSize * 4 : inputBufferSize;
                audioBufferSize = minBufferSize / (channelCount * 2) * (channelCount * 2);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        audioBufferSize, AudioTrack.MODE_STREAM);

                // The track plays before any PCM is written, so output stays silent until the
                // first decoded chunk arrives.
                audioTrack.play();

                try {
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(mediaFormat, null, null, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decoder that failed to configure cannot start: it is dropped, so the
                    // video plays without sound.
                    if (audioDecoder != null) {
                        audioDecoder.release();
                        audioDecoder = null;
                    }
                }
                break;
            }
        }
        // No audio track, or a decoder that failed to configure, ends the thread here and the
        // video plays without sound.
        if (audioDecoder == null) {
            Log.v(TAG, "audio decoder null");
            return;
        }
        audioDecoder.start();
        audioStopped = false;
        decodeAudioLoop();
    }

    /**
     * eos records that the end-of-stream input has been queued, so feeding stops while draining
     * goes on until the decoder emits its own end-of-stream flag. While paused, the loop keeps
     * re-checking without feeding or draining. The blocking AudioTrack write in drainAudioOutput
     * sets the loop's pace.
     */
    private void decodeAudioLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean eos = false;
        while (!audioStopped) {
            if (playState == 4) {
                continue;
            }
            if (extractor == null || audioTrack == null) {
                break;
            }
            if (!eos) {
                eos = feedAudioInput(extractor);
            }

            drainAudioOutput(audioDecoder, audioTrack, info);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.v(TAG, "buffer stream end");
                break;
            }
        }
    }

    /**
     * Queues at most one compressed sample per call, under audioLock, so releaseAudio cannot free
     * the decoder mid-call. It returns true once end of stream is queued, and also when the
     * decoder is already gone, which stops further feeding. With no free input buffer within 1 µs
     * it returns false and the loop retries.
     */
    private boolean feedAudioInput(MediaExtractor extractor) {
        synchronized (audioLock) {
            if (audioDecoder == null) {
                return true;
            }
            boolean isEndOfStream = false;

            int index = audioDecoder.dequeueInputBuffer(1);
            if (index >= 0) {

                ByteBuffer inputBuffer;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = audioDecoder.getInputBuffer(index);
                } else {
                    inputBuffer = audioDecoder.getInputBuffers()[index];
                }
                int chunkSize = extractor.readSampleData(inputBuffer, 0);
                if (chunkSize < 0) {
                    audioDecoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    isEndOfStream = true;
                    Log.v(TAG, "media eos");
                } else {
                    audioPtsUs = extractor.getSampleTime();
                    audioDecoder.queueInputBuffer(index, 0, chunkSize, extractor.getSampleTime(), 0);

                    // A pending seek replaces advance for this step and runs after the current
                    // sample is queued. The extractor takes microseconds, so 30,000 ms becomes
                    // 30,000,000 µs.
                    if (pendingAudioSeekMs >= 0) {
                        // MediaExtractor 以微秒为单位
                        extractor.seekTo(pendingAudioSeekMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        pendingAudioSeekMs = -1;
                    } else {
                        extractor.advance();
                    }
                }
            }
            return isEndOfStream;
        }
    }

    private Object audioLock = new Object();

    /**
     * Handles at most one output buffer per call. Info codes are only logged; a data buffer is
     * copied into a new array and written to the AudioTrack, whose stream-mode write blocks until
     * the data is accepted while audioLock is held.
     */
    private void drainAudioOutput(MediaCodec codec, AudioTrack audio, MediaCodec.BufferInfo info) {
        if (codec == null) {
            return;
        }
        synchronized (audioLock) {
            // releaseAudio may have released the decoder after the caller read the field.
            if (audioDecoder == null) {
                return;
            }
            int index = codec.dequeueOutputBuffer(info, 1);
            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.v(TAG, "output buffers changed");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.v(TAG, "format changed");
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.v(TAG, "Audio 超时");
                    break;
                default:
                    ByteBuffer buffer;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        buffer = codec.getOutputBuffer(index);
                    } else {
                        buffer = codec.getOutputBuffers()[index];
                    }

                    final byte[] chunk = new byte[info.size];
                    if (info.size > 0) {
                        buffer.position(0);
                        buffer.get(chunk, 0, info.size);
                        buffer.clear();
                        if (audioTrack != null) {
                            audioTrack.write(chunk, 0, chunk.length);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                    break;
            }
        }
    }

    /**
     * Takes audioLock, so it waits for any feed or drain in progress. It then sets audioStopped
     * and releases the decoder, extractor and track, nulling each so a second call skips it.
     */
    private void releaseAudio() {
        synchronized (audioLock) {
            audioStopped = true;
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

}
