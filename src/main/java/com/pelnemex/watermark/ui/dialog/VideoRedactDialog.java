/*
 * Edits mark rectangles over one of several videos and feeds them to a preview player.
 * Construction registers the surface and seek bar listeners, then builds a thumbnail strip and
 * puts one CropInfo per path into CropInfoCache. The shown video's path is kept as tag
 * R.id.tag_data on cropSurface, and showWatermark, saveWatermark, addRandomRect and surfaceCreated
 * all find the CropInfo through that tag. The player starts from showWatermark when the surface
 * exists or from surfaceCreated otherwise, and is stopped when the surface is destroyed. Finishing
 * a crop, adding a rectangle or switching thumbnails copies the surface's rectangles into the
 * cache and sends them, scaled, to the player.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.storage.StorageUtil;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.common.util.DeviceUtils;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.player.PlayerListener;
import com.pelnemex.libwatermark.player.VideoWaterMarkPlayer;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.binding.VideoEditLayoutBinding;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.cache.CropInfoCache.CropInfo;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.util.DensityUtil;
import com.pelnemex.watermark.ui.widget.cropimg.CropSurfaceView;
import com.pelnemex.watermark.ui.widget.cropimg.RectView;
import com.pelnemex.watermark.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoRedactDialog {
    private String logTag = "VideoRedactDlg";
    private CommonActivity activity;
    private VideoEditLayoutBinding binding;
    private List<String> paths;

    /**
     * Thumbnail sizes in pixels; at density 2.0, 35 dp gives 70 px, and the shown video's
     * thumbnail is twice as wide, 140 px.
     */
    private final int thumbPadding = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 2);
    private final int thumbWidth = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 35);
    private final int thumbHeight = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 50);
    private VideoWaterMarkPlayer watermarkPlayer;
    /**
     * Set by showProgress to its succeeded argument; refreshSaveButton restyles the save button
     * only while it is true.
     */
    private boolean hasResult;
    private final String markSuffix = "_mark";

    /**
     * Set by the surface callbacks: surfaceReady is true between surfaceCreated and
     * surfaceDestroyed, and surfaceHolder keeps the last created holder for showWatermark.
     */
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;

    public VideoRedactDialog(CommonActivity activity, VideoEditLayoutBinding binding, List<String> paths) {
        this.activity = activity;
        this.binding = binding;
        this.paths = paths;
        setupListeners();
        buildThumbs();
    }

    public static VideoRedactDialog create(CommonActivity activity, VideoEditLayoutBinding binding, List<String> paths) {
        return new VideoRedactDialog(activity, binding, paths);
    }

    /**
     * paths must not be empty, since get(0) throws on an empty list.
     */
    private void buildThumbs() {
        binding.galleryLayout.removeAllViews();
        String firstPath = paths.get(0);
        for (String path : paths) {
            ImageView imageView = createThumbView(activity);
            imageView.setOnClickListener(thumbClickListener);
            // Every entry equal to the first path gets the double width that marks the shown
            // video.
            if (path != null && path.equals(firstPath)) {
                binding.galleryLayout.addView(imageView, thumbWidth * 2, thumbHeight);
            } else {
                binding.galleryLayout.addView(imageView, thumbWidth, thumbHeight);
            }
            // The tag carries the path so the click listener can look up its CropInfo.
            imageView.setTag(path);
            // ImageLoader takes a URI, so the local path is wrapped in the file scheme.
            String uri = ImageDownloader.Scheme.FILE.wrap(path);
            ImageLoader.getInstance().displayImage(uri, imageView, null, null);
            // Each video's size is read once here and cached by path; later lookups by the surface
            // tag depend on these entries.
            CropInfo info = new CropInfo(path);
            info.readVideoSize(path);
            CropInfoCache.getInstance().put(info);
        }
        binding.cropSurface.setListener(new CropSurfaceView.CropSurfaceListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
                // Saving after each crop gesture keeps the cache and the player in step with what
                // is on the surface.
                saveWatermark();
            }
        });
        binding.addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new rectangle is added first so saveWatermark copies it into the cache and
                // sends it to the player.
                addRandomRect();
                saveWatermark();
            }
        });
    }

    /**
     * Shows the tapped video's marks, then saveWatermark, which now reads the new tag, sends that
     * video's rectangles to the player. Afterwards every other thumbnail is set back to thumbWidth
     * and the tapped one to double width.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = (String) v.getTag();
            CropInfo info = CropInfoCache.getInstance().get(path);
            showWatermark(path, info);
            saveWatermark();
            int count = binding.galleryLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = binding.galleryLayout.getChildAt(i);
                if (view != v) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = thumbWidth;
                    view.setLayoutParams(lp);
                }
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = thumbWidth * 2;
            v.setLayoutParams(lp);
            binding.galleryLayout.invalidate();
        }
    };

    private ImageView createThumbView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Cropping to padding keeps each image out of its right padding, which leaves a gap
        // between thumbnails.
        imageView.setCropToPadding(true);
        imageView.setPadding(0, 0, thumbPadding, 0);
        return imageView;
    }

    /**
     * Posted to the main thread; add is always re-enabled, and the operate button is enabled only
     * while the video has at least one mark.
     */
    private void updateButtonsState(final CropInfo info) {
        MainHandler.getMainHandler().post(new Runnable() {
            public void run() {
                binding.addText.setEnabled(true);
                if (info.views.size() > 0) {
                    binding.operateText.setEnabled(true);
                } else {
                    binding.operateText.setEnabled(false);
                }
            }
        });
    }

    /**
     * Gives the save button the same VIP or non-VIP look as showProgress, but only after a
     * successful result.
     */
    public void refreshSaveButton() {
        if (hasResult) {
            if (VipManager.getInstance().isValid()) {
                binding.saveText.setBackgroundResource(R.drawable.btn_blue_bg);
                binding.saveText.setTextColor(activity.getResources().getColor(R.color.white));
                binding.saveText.setText(R.string.redact_save_vip);
            } else {
                binding.saveText.setBackgroundResource(R.drawable.btn_yellow_bg);
                binding.saveText.setTextColor(activity.getResources().getColor(R.color.text_ltblack_color));
                binding.saveText.setText(R.string.redact_save_no_vip);
            }
        }
    }

    /**
     * Three states: while operating, controls are disabled and the save bar hidden; on success the
     * save bar appears with the result path as its tag; on failure controls return and a toast is
     * shown. hasResult takes succeeded on every call, operating ones included.
     */
    public void showProgress(final boolean operating, final boolean succeeded, final String path) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                hasResult = succeeded;
                if (operating) {
                    binding.controlBarLayout.setEnabled(false);
                    binding.bottomLayout.setVisibility(View.VISIBLE);
                    binding.addText.setEnabled(false);
                    binding.operateText.setEnabled(false);
                    binding.saveLayout.setVisibility(View.INVISIBLE);
                } else {
                    binding.controlBarLayout.setEnabled(true);
                    if (succeeded) {
                        binding.bottomLayout.setVisibility(View.INVISIBLE);
                        binding.saveLayout.setVisibility(View.VISIBLE);
                        if (VipManager.getInstance().isValid()) {
                            binding.saveText.setBackgroundResource(R.drawable.btn_blue_bg);
                            binding.saveText.setTextColor(activity.getResources().getColor(R.color.white));
                            binding.saveText.setText(R.string.redact_save_vip);
                        } else {
                            binding.saveText.setBackgroundResource(R.drawable.btn_yellow_bg);
                            binding.saveText.setTextColor(activity.getResources().getColor(R.color.text_ltblack_color));
                            binding.saveText.setText(R.string.redact_save_no_vip);
                        }
                        // The result path is the save button's default tag, and its tag_data tag
                        // is cleared.
                        binding.saveText.setTag(path);
                        binding.saveText.setTag(R.id.tag_data, null);
                    } else {
                        binding.bottomLayout.setVisibility(View.VISIBLE);
                        binding.addText.setEnabled(true);
                        binding.operateText.setEnabled(true);
                        binding.saveLayout.setVisibility(View.INVISIBLE);
                        ToastUtils.show(activity, R.string.redact_remove_fail);
                    }
                }
            }
        });
    }

    // Adds a square selection near the centre, shifted by a small random offset
    private void addRandomRect() {
        String pathTag = (String) binding.cropSurface.getTag(R.id.tag_data);
        CropInfo info = CropInfoCache.getInstance().get(pathTag);
        // Laying out first makes cropRect and the view size match the surface's current size.
        info.layoutCrop(binding.cropSurface.getWidth(), binding.cropSurface.getHeight());
        // The side is two fifths of the shorter cropRect side; a 500 by 300 cropRect gives 120.
        int side = Math.min(info.cropRect.width(), info.cropRect.height()) * 2 / 5;
        // This centres the square in the view: a viewWidth of 600 with side 120 gives left 240.
        int left = (info.viewWidth - side) / 2;
        int top = (info.viewHeight - side) / 2;
        // The offset is 0 to 49 and is used only when smaller than left, so left stays positive.
        // Even offsets move right and odd ones left: 7 turns 240 into 233.
        int offsetX = (int) (Math.random() * 50);
        if (offsetX < left) {
            if (offsetX % 2 == 0) {
                left += offsetX;
            } else {
                left -= offsetX;
            }
        }
        int offsetY = (int) (Math.random() * 50);
        if (offsetY < top) {
            if (offsetY % 2 == 0) {
                top += offsetY;
            } else {
                top -= offsetY;
            }
        }
        RectF rectF = new RectF(left, top, left + side, top + side);
        RectView rectView = new RectView(binding.cropSurface);
        rectView.setup(info.cropRect, rectF);
        // The new square is added already selected.
        rectView.setSelected(true);
        binding.cropSurface.addRectView(rectView);
    }

    /**
     * Runs after 100 ms, which gives cropSurface time to get the size that layoutCrop uses, and
     * shows the first video; it does nothing if the activity is finishing or there are no paths.
     */
    public void loadFirstImage() {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || paths.size() == 0) {
                    return;
                }
                AppLogger.i(logTag, "onLoadFirst imageView w:" + binding.cropSurface.getWidth() + ", h:" + binding.cropSurface.getHeight());
                String firstPath = paths.get(0);
                CropInfo info = CropInfoCache.getInstance().get(firstPath);
                showWatermark(firstPath, info);
            }
        }, 100);
    }

    /**
     * The name and extension of the normalized path are joined under markDir with the suffix, so a
     * name clip and an extension mp4 give markDir/clip_mark.mp4.
     */
    public String getMarkPath(String orgPath){
        orgPath = StorageUtil.normalize(orgPath);
        String name = StorageUtil.getNameWithoutExtension(orgPath);
        String extension = StorageUtil.getExtension(orgPath);
        return FileUtil.markDir + File.separator + name + markSuffix + "." +  extension;
    }

    /**
     * Plays loadPath but tags the surface with info.path; callers pass the same path for both. The
     * surface receives the cached views after the crop is laid out for its current size.
     */
    public void showWatermark(String loadPath, CropInfo info) {
        updateButtonsState(info);
        String path = info.path;
        info.layoutCrop(binding.cropSurface.getWidth(), binding.cropSurface.getHeight());
        binding.cropSurface.setRectViews(info.views);
        binding.cropSurface.setTag(R.id.tag_data, path);
        // The player starts here only if the surface already exists; otherwise surfaceCreated
        // starts it.
        if(surfaceReady) {
            startPlayer(loadPath, surfaceHolder);
        }
    }

    /**
     * Copies the surface's rectangles into the cached entry of the shown video. It stops if there
     * is no entry, or if layoutCrop has not yet set a cropRect.
     */
    private void saveWatermark() {
        String pathTag = (String) binding.cropSurface.getTag(R.id.tag_data);
        CropInfo info = CropInfoCache.getInstance().get(pathTag);
        if (info != null) {
            info.setViews(binding.cropSurface.getRectViews());
        }
        if (info == null || info.cropRect == null) {
            return;
        }
        // The remove button follows the marks, as when a video is shown.
        updateButtonsState(info);
        String watermarkPath = getMarkPath(info.path);

        // Describes the output for this video: its source, the output path from getMarkPath and
        // the rectangles scaled by getScaledRects.
        List<WaterMarkModel> watermarks = new ArrayList<>();
        WaterMarkModel wm = new WaterMarkModel();
        wm.setFileType(2);
        wm.setOutputPath(watermarkPath);
        wm.setPath(info.path);
        wm.setRects(info.getScaledRects());
        watermarks.add(wm);

        // Rectangles are scaled to the player's video size before being sent to it. Without a
        // player yet they stay in the cache, and surfaceCreated sends them when it starts one.
        if (watermarkPlayer != null) {
            List<Rect> rects = info.scaleRects(watermarkPlayer.getVideoWidth(), watermarkPlayer.getVideoHeight());
            setRects(rects);
        }
    }

    private void setupListeners() {
        binding.cropSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // surfaceReady decides whether showWatermark can start the player. A video shown
                // before the surface came (or before it came back) starts here, with its marks.
                surfaceReady = true;
                surfaceHolder = holder;
                String pathTag = (String) binding.cropSurface.getTag(R.id.tag_data);
                if (pathTag != null) {
                    startPlayer(pathTag, holder);
                    CropInfo info = CropInfoCache.getInstance().get(pathTag);
                    setRects(info.scaleRects(watermarkPlayer.getVideoWidth(), watermarkPlayer.getVideoHeight()));
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the flag first stops showWatermark from starting a player on a gone
                // surface. releasePlayer keeps the reference, so saveWatermark can still scale
                // against that player's video size.
                surfaceReady = false;
                releasePlayer();
            }
        });

        binding.playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.playImage.isSelected();
            }
        });

        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only progress changes made while the user drags the bar seek the player
            private boolean ignoreChange = true;
            private int lastProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ignoreChange && watermarkPlayer != null) {
                    lastProgress = progress;
                    // Progress is sent as a percent from 0 to 100. setProgress calls from
                    // onProgress come while ignoreChange is true, so playback updates never seek
                    // back into the player.
                    watermarkPlayer.seekToPercent(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ignoreChange = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ignoreChange = true;
            }
        });
    }

    /**
     * Any previous player is stopped before it is replaced, so only the latest player keeps
     * playing. Its video width is set and its listener attached before start.
     */
    private void startPlayer(String loadPath, SurfaceHolder surfaceHolder) {
        if(watermarkPlayer != null) {
            watermarkPlayer.stop();
        }
        watermarkPlayer = new VideoWaterMarkPlayer(loadPath, surfaceHolder);
        watermarkPlayer.setVideoWidth(360);
        watermarkPlayer.setListener(playerListener);
        watermarkPlayer.start();
    }

    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProgress(final long current, final long total) {
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The percent is worked out in long before the cast: 30000 of 120000 gives 25.
                    // The result goes to the main thread because it updates views.
                    int progress = (int) (current * 100 / total);
                    final String currentTime = DeviceUtils.formatTime(current);
                    final String totalTime = DeviceUtils.formatTime(total);
                    binding.startTimeText.setText(currentTime);
                    binding.endTimeText.setText(totalTime);
                    binding.seekBar.setProgress(progress);
                }
            });
        }

    };

    /**
     * Forwards to the current player, so one must already have been started.
     */
    public void setRects(List<Rect> rects) {
        watermarkPlayer.setDelogoRects(rects);
    }

    /**
     * Stops playback but keeps the reference, which startPlayer stops again before replacing it.
     */
    public void releasePlayer(){
        if (watermarkPlayer != null) {
            watermarkPlayer.stop();
        }
    }
}
