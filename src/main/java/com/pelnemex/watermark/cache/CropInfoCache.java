/*
 * Maps a media path to the crop data used when placing rectangles on it: the source pixel size, a
 * crop area fitted inside a view, and the rectangle views drawn over that area. A caller builds a
 * CropInfo, reads the image or video size, calls layoutCrop with the view size, passes the drawn
 * views to setViews, and then asks for rectangles scaled to source or output pixels. layoutCrop
 * has to run before the scaling methods, because they read cropRect. The cache itself is one
 * process-wide map, reached through getInstance.
 */
package com.pelnemex.watermark.cache;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import com.pelnemex.common.bitmap.BitmapUtil;
import com.pelnemex.watermark.ui.widget.cropimg.RectView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 裁剪信息缓存，按路径保存裁剪区域和图片尺寸信息
 */
public class CropInfoCache {
    /**
     * Keyed by CropInfo.path; putting a second info with the same path replaces the first.
     */
    private Map<String, CropInfo> infos = new HashMap<>();

    public static class CropInfo {
        public String path;
        public int width;
        public int height;
        public int viewWidth;
        public int viewHeight;
        public Rect cropRect;
        public List<RectView> views = new ArrayList<>();

        public CropInfo(String path) {
            this.path = path;
        }

        public void readImageSize(String path) {
            BitmapFactory.Options opts = BitmapUtil.getBitmapOptions(path, 0, 0);
            width = opts.outWidth;
            height = opts.outHeight;
        }

        public void readVideoSize(String path) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // The retriever is released in finally, also when the source or its metadata fails.
            try {
                mediaMetadataRetriever.setDataSource(path);
                String w = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Integer.valueOf throws NumberFormatException on a missing (null) or non-numeric
                // value; the exception reaches the caller after release, and width may already be
                // set while height is not.
                width = Integer.valueOf(w);
                height = Integer.valueOf(h);
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                }
            }
        }

        public void layoutCrop(int viewWidth, int viewHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            // With an unknown or zero size the crop area is the whole view.
            if (width <= 0 || height <= 0) {
                cropRect = new Rect(0, 0, viewWidth, viewHeight);
                return;
            }
            // Fits the source aspect inside the view and centers it. For a 1000x2000 source in a
            // 1080x1440 view, the ratio 2.0 exceeds 1.33, so w = 720, left = 180 and cropRect is
            // (180, 0, 900, 1440); a 2000x1000 source gives h = 540, top = 450 and (0, 450, 1080,
            // 990).
            float ratio = (float) height / width;
            if (ratio > (float) this.viewHeight / this.viewWidth) {
                int w = (int) (this.viewHeight / ratio);
                int left = (this.viewWidth - w) / 2;
                cropRect = new Rect(left, 0, left + w, this.viewHeight);
            } else {
                int h = (int) (this.viewWidth * ratio);
                int top = (this.viewHeight - h) / 2;
                cropRect = new Rect(0, top, this.viewWidth, top + h);
            }
        }

        /**
         * Keeps its own list of the given views; null leaves it empty.
         */
        public void setViews(List<RectView> rectViews) {
            views.clear();
            if (rectViews != null) {
                views.addAll(rectViews);
            }
        }

        /**
         * 返回基于裁切区以“原图像素坐标”缩放后的矩形（相对裁剪区左上角零点）
         */
        public List<Rect> getScaledRects() {
            List<Rect> res = new ArrayList<>();
            // An empty crop area has no scale, so the view rectangles are returned unchanged.
            if (cropRect.width() <= 0 || cropRect.height() <= 0) {
                for (RectView v : views) res.add(v.getRect());
                return res;
            }
            int left = cropRect.left;
            int top = cropRect.top;
            // Shifts each rectangle to the crop corner and stretches it to source pixels. With
            // width 1000 and a crop width of 720, a left edge at view x 360 becomes (360 - 180) *
            // 1.389 = 250. The int casts truncate toward zero.
            float scaleX = (float) width / cropRect.width();
            float scaleY = (float) height / cropRect.height();
            for (RectView view : views) {
                Rect r = view.getRect();
                int l = (int) ((r.left - left) * scaleX);
                int t = (int) ((r.top - top) * scaleY);
                int rr = (int) ((r.right - left) * scaleX);
                int b = (int) ((r.bottom - top) * scaleY);
                res.add(new Rect(l, t, rr, b));
            }
            return res;
        }

        /**
         * 针对输出图像实际尺寸，按当前裁切区域 cropRect 映射到输出尺寸。
         */
        public List<Rect> getScaledRectsForImage(String imagePath) {
            BitmapFactory.Options opts = BitmapUtil.getBitmapOptions(imagePath, 0, 0);
            return scaleRects(opts.outWidth, opts.outHeight);
        }

        /**
         * Same mapping as getScaledRects, but to the given output size instead of the source size.
         */
        public List<Rect> scaleRects(int outWidth, int outHeight) {
            List<Rect> res = new ArrayList<>();
            if (cropRect.width() <= 0 || cropRect.height() <= 0) {
                for (RectView v : views) res.add(v.getRect());
                return res;
            }
            int left = cropRect.left;
            int top = cropRect.top;
            float scaleX = (float) outWidth / cropRect.width();
            float scaleY = (float) outHeight / cropRect.height();
            for (RectView view : views) {
                Rect r = view.getRect();
                int l = (int) ((r.left - left) * scaleX);
                int t = (int) ((r.top - top) * scaleY);
                int rr = (int) ((r.right - left) * scaleX);
                int b = (int) ((r.bottom - top) * scaleY);
                res.add(new Rect(l, t, rr, b));
            }
            return res;
        }
    }

    private static class InstanceHolder {
        private static final CropInfoCache INSTANCE = new CropInfoCache();
    }

    public static CropInfoCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CropInfoCache() {
    }

    public CropInfo get(String path) {
        return infos.get(path);
    }

    public void put(CropInfo info) {
        infos.put(info.path, info);
    }
}
