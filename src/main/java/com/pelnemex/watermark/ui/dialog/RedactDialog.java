/*
 * Runs an image-redaction screen: a row of thumbnails for the given paths, a crop view showing the
 * selected image, and rectangles sent to WaterMarkManager for removal. Each path gets a CropInfo
 * in the shared CropInfoCache, and the crop view's tag_data holds the shown path. That tag is how
 * loadImage, addRandomRect and removeWatermark find the same cache entry. When removal finishes,
 * the encode callback loads the output file back into the crop view. onRedactFinished and
 * updateSaveButton switch the bottom toolbar, the progress text and the save button, styled by VIP
 * status.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.manager.WaterMarkManager;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.binding.CropImageLayoutBinding;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.frame.SimpleImageLoader;
import com.pelnemex.watermark.ui.util.DensityUtil;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.ui.widget.cropimg.CropImageView;
import com.pelnemex.watermark.ui.widget.cropimg.RectView;
import com.pelnemex.watermark.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor builds every thumbnail and cache entry at once, so the binding's views must
 * already exist; loadFirstImage then shows the first image.
 */
public class RedactDialog {
    private CommonActivity activity;
    private String logTag = "RedactDlg";

    private CropImageLayoutBinding binding;
    private List<String> imagePaths;

    /**
     * Added after the source path's hashCode to name the downscaled copy in TEMP_DIR, which
     * loadImage writes and reads and removeWatermark prefers.
     */
    private final String smallSuffix = ".small";
    /**
     * Inserted between the source's base name and its extension to name the removal output in
     * TEMP_DIR.
     */
    private final String markSuffix = "_mark";

    /**
     * Converted from dp to pixels once per instance. An unselected thumbnail is itemWidth wide,
     * the selected one is twice that, and every thumbnail is itemHeight tall.
     */
    private final int itemPadding = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 2.0F);
    private final int itemWidth = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 35.0F);
    private final int itemHeight = DensityUtil.dpToPx(GlobalApplication.getAppContext(), 50.0F);

    /**
     * Last succeeded value passed to onRedactFinished. While it is false, updateSaveButton changes
     * nothing.
     */
    private boolean redactSucceeded;
    /**
     * The tag is the path set in populateThumbnails. Its cached CropInfo carries the rectangles
     * drawn earlier, so returning to a thumbnail restores its selections.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = (String) v.getTag();
            com.pelnemex.watermark.cache.CropInfoCache.CropInfo info = com.pelnemex.watermark.cache.CropInfoCache.getInstance().get(path);
            loadImage(path, info);

            //展开选中项
            int childCount = binding.galleryLayout.getChildCount();
            // Every other thumbnail goes back to itemWidth and the tapped one doubles, so only one
            // is ever wide. For example, 35dp becomes 70dp.
            for (int i = 0; i < childCount; i++) {
                View thumb = binding.galleryLayout.getChildAt(i);
                if (thumb != v) {
                    ViewGroup.LayoutParams params = thumb.getLayoutParams();
                    params.width = itemWidth;
                    thumb.setLayoutParams(params);
                }
            }
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = itemWidth * 2;
            v.setLayoutParams(params);
            binding.galleryLayout.invalidate();
        }
    };

    /**
     * imagePaths must hold at least one entry, because populateThumbnails reads get(0) before its
     * loop.
     */
    public RedactDialog(CommonActivity activity, CropImageLayoutBinding binding, List<String> imagePaths) {
        this.activity = activity;
        this.binding = binding;
        this.imagePaths = imagePaths;
        populateThumbnails();
    }

    public static RedactDialog newInstance(CommonActivity activity, CropImageLayoutBinding binding, List<String> imagePaths) {
        return new RedactDialog(activity, binding, imagePaths);
    }

    private void populateThumbnails() {
        binding.galleryLayout.removeAllViews();
        // The first path starts out wide, matching the state a tap on it would give.
        String current = imagePaths.get(0);
        for (String path : imagePaths) {
            ImageView imageView = createThumbView(activity);
            imageView.setOnClickListener(thumbClickListener);
            if (path != null && path.equals(current)) {
                binding.galleryLayout.addView(imageView, itemWidth * 2, itemHeight);
            } else {
                binding.galleryLayout.addView(imageView, itemWidth, itemHeight);
            }
            imageView.setTag(path);

            // ImageLoader takes URIs, so the plain path gets the file scheme.
            String uri = ImageDownloader.Scheme.FILE.wrap(path);
            ImageLoader.getInstance().displayImage(uri, imageView, null, null);

            //缓存图片的裁剪范围
            com.pelnemex.watermark.cache.CropInfoCache.CropInfo cropInfo = new com.pelnemex.watermark.cache.CropInfoCache.CropInfo(path);
            // Reading the image size here gives each CropInfo what layoutCrop needs later. The
            // lookups by path in loadImage, addRandomRect and removeWatermark depend on this entry
            // being present.
            cropInfo.readImageSize(path);
            com.pelnemex.watermark.cache.CropInfoCache.getInstance().put(cropInfo);
        }

        // Only the end of a drag matters: the new rectangle set is sent for removal at once.
        binding.cropImage.setListener(new CropImageView.CropImageListener() {

            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
                //取消水印
                removeWatermark();
            }
        });
        // Each tap adds one rectangle and starts a removal straight away, so every tap produces a
        // new output.
        binding.addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRandomRect();
                RedactDialog.this.removeWatermark();
            }
        });
    }

    private ImageView createThumbView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCropToPadding(true);
        imageView.setPadding(0, 0, itemPadding, 0);
        return imageView;
    }

    /**
     * Posted to the main handler because loadImage also runs from the encode callback in
     * removeWatermark. Add is always re-enabled; operate is enabled only while the image has at
     * least one rectangle.
     */
    private void updateButtonsState(final com.pelnemex.watermark.cache.CropInfoCache.CropInfo info) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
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
     * Re-applies the VIP or non-VIP save styling after a success, using the same branches as
     * onRedactFinished, for example after the membership state changes.
     */
    public void updateSaveButton() {
        if (redactSucceeded) {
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
     * Three outcomes. While processing, the toolbar is shown but locked and the save area hidden.
     * On success, the toolbar gives way to the save area. On failure, the toolbar comes back
     * enabled and a toast appears.
     */
    public void onRedactFinished(final boolean processing, final boolean succeeded, final String path) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A finishing activity leaves the views untouched, and redactSucceeded keeps its
                // old value too.
                if (activity.isFinishing()) {
                    return;
                }
                redactSucceeded = succeeded;
                if (processing) {
                    binding.removingText.setVisibility(View.VISIBLE);
                    binding.bottomLayout.setVisibility(View.VISIBLE);
                    binding.addText.setEnabled(false);
                    binding.operateText.setEnabled(false);
                    binding.saveLayout.setVisibility(View.INVISIBLE);
                } else {
                    binding.removingText.setVisibility(View.GONE);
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
                        // The save button's plain tag holds the result path passed in, and its
                        // tag_data is cleared.
                        binding.saveText.setTag(path);
                        binding.saveText.setTag(R.id.tag_data, null);
                    } else {
                        //再次显示底部工具栏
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

    /**
     * Adds a square whose side is 2/5 of the shorter crop side, centred in the view (the rects are
     * in view coordinates) and jittered by up to 49. For example, a 500x300 crop gives size 120,
     * and a view width of 1000 gives left = 440 before jitter.
     */
    private void addRandomRect() {
        String path = (String) binding.cropImage.getTag(R.id.tag_data);
        com.pelnemex.watermark.cache.CropInfoCache.CropInfo info = com.pelnemex.watermark.cache.CropInfoCache.getInstance().get(path);
        info.layoutCrop(binding.cropImage.getWidth(), binding.cropImage.getHeight());

        int size = Math.min(info.cropRect.width(), info.cropRect.height()) * 2 / 5;
        int left = (info.viewWidth - size) / 2;
        int top = (info.viewHeight - size) / 2;
        // rand is in 0..49. Even values shift one way and odd values the other. The shift applies
        // only when rand < left, so left - rand stays above zero.
        int rand = (int) (Math.random() * 50);
        if (rand < left) {
            if (rand % 2 == 0) {
                left += rand;
            } else {
                left -= rand;
            }
        }
        rand = (int) (Math.random() * 50);
        if (rand < top) {
            if (rand % 2 == 0) {
                top += rand;
            } else {
                top -= rand;
            }
        }
        RectF rect = new RectF(left, top, left + size, top + size);
        RectView rectView = new RectView(binding.cropImage);
        rectView.setup(info.cropRect, rect);
        rectView.setSelected(true);
        binding.cropImage.addRectView(rectView);
    }

    /**
     * Delayed by 100 ms and logs the crop view size, because loadImage lays out the crop from that
     * view's width and height. An empty path list does nothing here.
     */
    public void loadFirstImage() {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || imagePaths.size() == 0) {
                    return;
                }
                AppLogger.log(logTag, "onLoadFirst imageView w:" + binding.cropImage.getWidth() + ", h:" + binding.cropImage.getHeight());
                String firstPath = imagePaths.get(0);
                com.pelnemex.watermark.cache.CropInfoCache.CropInfo info = com.pelnemex.watermark.cache.CropInfoCache.getInstance().get(firstPath);
                loadImage(firstPath, info);
            }
        }, 100);
    }

    /**
     * Equal path strings give equal hashCodes, so loadImage and removeWatermark always agree on
     * the cache file for a source.
     */
    public String getSmallPath(String path) {
        return FileUtil.TEMP_DIR + File.separator + path.hashCode() + smallSuffix;
    }

    /**
     * The output keeps the source's extension, so a source named a.jpg yields a_mark.jpg in
     * TEMP_DIR.
     */
    public String getMarkPath(String path) {
        String fileName = com.pelnemex.common.storage.StorageUtil.normalize(path);
        String name = com.pelnemex.common.storage.StorageUtil.getNameWithoutExtension(fileName);
        String suffix = com.pelnemex.common.storage.StorageUtil.getExtension(fileName);
        return new StringBuilder(FileUtil.TEMP_DIR).append(File.separator).append(name).append(markSuffix).append(".").append(suffix).toString();
    }

    /**
     * imagePath may be the source or a removal output, while info.path is always the source.
     * isSame tells them apart and decides both which file is decoded and whether removal reruns
     * after display.
     */
    public void loadImage(final String imagePath, final com.pelnemex.watermark.cache.CropInfoCache.CropInfo info) {
        updateButtonsState(info);

        final String path = info.path;
        final boolean isSame = imagePath.equals(path);
        // Laid out before the bitmap loader reads cropRect, so the decode size matches the current
        // view size.
        info.layoutCrop(binding.cropImage.getWidth(), binding.cropImage.getHeight());
        //重新加载时，使用上一次的裁剪框设置
        binding.cropImage.setRectViews(info.views);
        // tag_data is always the source path, even while an output file is shown, so later edits
        // and removals keep working on the source's cache entry.
        binding.cropImage.setTag(R.id.tag_data, path);
        SimpleImageLoader.getInstance().displayImage(imagePath, binding.cropImage, isSame, new SimpleImageLoader.BitmapSource() {
            @Override
            public Bitmap loadBitmap(String uri, int reqWidth, int reqHeight) {
                // The decode targets half the crop size: an 800x600 crop is decoded at about
                // 400x300.
                int w = info.cropRect.width() / 2;
                int h = info.cropRect.height() / 2;
                //指定的图片存在时直接加载
                if (!isSame && new File(imagePath).exists()) {
                    return com.pelnemex.common.bitmap.BitmapUtil.decodeFile(imagePath, w, h);
                }
                //优先加载缓存的.small文件
                final String smallPath = getSmallPath(path);
                if (new File(smallPath).exists()) {
                    return com.pelnemex.common.bitmap.BitmapUtil.decodeFile(smallPath, w, h);
                } else {
                    // The same bitmap is returned for display and saved as the .small file on the
                    // cache pool. The next load and the next removal can then use that smaller
                    // file.
                    final Bitmap bm = com.pelnemex.common.bitmap.BitmapUtil.decodeScaled(path, w, h, false);
                    if (bm != null) {
                        //后台生成.small缓存文件
                        com.pelnemex.common.thread.ThreadPool.getCachePool().execute(new Runnable() {
                            @Override
                            public void run() {
                                com.pelnemex.common.bitmap.BitmapUtil.saveBitmap(bm, smallPath);
                            }
                        });
                    }
                    return bm;
                }
            }
        }, new SimpleImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(String imageUri, View view, Bitmap loadedImage) {
                // Only loads of the source rerun removal when rectangles exist. Loading an output
                // has isSame false, which stops removal from looping on its own result.
                if (isSame && info.views.size() > 0) {
                    removeWatermark();
                }
            }
        });
    }

    /**
     * 加载原始未处理过的图片
     */
    public void loadOriginalImage(final String imagePath, final com.pelnemex.watermark.cache.CropInfoCache.CropInfo info) {
        //重新加载时，仍使用上一次的裁剪框设置
        binding.cropImage.setRectViews(info.views);
        // Unlike loadImage, this decodes at the full crop size, always from the given uri, and
        // registers no load listener, so no removal follows.
        SimpleImageLoader.getInstance().displayImage(imagePath, binding.cropImage, false, new SimpleImageLoader.BitmapSource() {
            @Override
            public Bitmap loadBitmap(String uri, int reqWidth, int reqHeight) {
                int w = info.cropRect.width();
                int h = info.cropRect.height();
                return com.pelnemex.common.bitmap.BitmapUtil.decodeScaled(uri, w, h, false);
            }
        }, null);
    }

    /**
     * Stores the crop view's current rectangles in the cache, then removes them from the image.
     * With no rectangles it simply reloads the original. Only a finished state of 1 loads the
     * result, and only while that image is still shown; other states are ignored.
     */
    private void removeWatermark() {
        // The path comes from the tag that loadImage set; before any load it is absent, and the
        // cache lookup finds no entry.
        String path = (String) binding.cropImage.getTag(R.id.tag_data);
        com.pelnemex.watermark.cache.CropInfoCache.CropInfo info = com.pelnemex.watermark.cache.CropInfoCache.getInstance().get(path);
        if (info != null) {
            // Rectangles are copied into the cache before the checks, so an empty selection is
            // also remembered.
            info.setViews(binding.cropImage.getRectViews());
        }
        if (info == null || info.cropRect == null) {
            //未初始化
            return;
        }
        if (info.views.size() == 0) {
            //无选区
            loadImage(path, info);
            return;
        }
        // Both paths are derived from the source, so repeating removal overwrites the same output
        // file.
        final String smallPath = getSmallPath(info.path);
        String outPath = getMarkPath(info.path);

        ArrayList<WaterMarkModel> models = new ArrayList<>();
        WaterMarkModel model = new WaterMarkModel();
        // One model with file type 1 covers the single shown image.
        model.setFileType(1);
        model.setOutputPath(outPath);
        // The rectangles are scaled for whichever file is actually sent, the .small copy or the
        // original, so they line up with its pixels.
        if (new File(smallPath).exists()) {
            //使用.small版本的文件
            model.setPath(smallPath);
            model.setRects(info.getScaledRectsForImage(smallPath));
        } else {
            //使用原图
            model.setPath(info.path);
            model.setRects(info.getScaledRects());
        }
        models.add(model);

        WaterMarkManager.getInstance().startWatermark(models, new EncodeCallback() {
            @Override
            public void onProgress(float progress, WaterMarkModel model) {
                Log.d(logTag, "progressNotify progress:" + progress + ",outPath:" + model.getOutputPath() + ",srcPath:" + model.getPath());
            }

            @Override
            public void onFrameEncoded(int finishedCount, WaterMarkModel model, int state) {
                Log.d(logTag, "notifyFinished finishedCount:" + finishedCount + ",outPath:" + model.getOutputPath() + ",srcPath:" + model.getPath() + ",state:" + state);
                // State 1 is the only state that is acted on here.
                switch (state) {
                    case 1://完成
                        // The result is shown only while its image is still the one on screen; a
                        // thumbnail tapped meanwhile keeps its own image.
                        if (info.path.equals(binding.cropImage.getTag(R.id.tag_data))) {
                            loadImage(model.getOutputPath(), info);
                        }
                        break;
                }
            }
        });
    }
}
