/*
 * Provides an application-wide singleton holding image display settings and two bitmap sources for
 * SimpleImageLoader. The four DisplayImageOptions for Universal Image Loader differ only in their
 * placeholder drawable, which is used for the loading, empty-URI and failure states alike. Both
 * bitmap sources follow the same path: derive a cache file path and decode from it if it exists;
 * otherwise produce the bitmap from the original and write it to the cache on a pool thread. The
 * first request therefore pays for the full decode, and later ones read the cached file.
 */
package com.pelnemex.watermark.ui.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelnemex.common.bitmap.BitmapUtil;
import com.pelnemex.common.storage.CacheFileUtil;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.frame.SimpleImageLoader;
import com.pelnemex.watermark.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class ImageLoaders {

    private Context context;
    /**
     * Enables memory and disk caching, EXIF orientation and integer sub-sampling. RGB_565 stores
     * two bytes per pixel with no alpha instead of four.
     */
    private DisplayImageOptions albumOptions = new DisplayImageOptions.Builder().
            showImageOnLoading(R.mipmap.album_df).showImageForEmptyUri(R.mipmap.album_df)
            .showImageOnFail(R.mipmap.album_df).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    private DisplayImageOptions photoOptions = new DisplayImageOptions.Builder().
            showImageOnLoading(R.mipmap.photo_df).showImageForEmptyUri(R.mipmap.photo_df)
            .showImageOnFail(R.mipmap.photo_df).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    private DisplayImageOptions videoOptions = new DisplayImageOptions.Builder().
            showImageOnLoading(R.mipmap.video_df).showImageForEmptyUri(R.mipmap.video_df)
            .showImageOnFail(R.mipmap.video_df).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder().
            showImageOnLoading(R.mipmap.user_portrait_df).showImageForEmptyUri(R.mipmap.user_portrait_df)
            .showImageOnFail(R.mipmap.user_portrait_df).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Loads local files. The cache path is keyed on the file path and the requested size, so the
     * same image at two sizes gets two cache files. A failed decode returns null and writes
     * nothing.
     */
    private SimpleImageLoader.BitmapSource localLoader = new SimpleImageLoader.BitmapSource() {
        @Override
        public Bitmap loadBitmap(String url, int width, int height) {
            String filepath = CacheFileUtil.getCachePath(url, width, height, FileUtil.cachePath, true);
            Bitmap bitmap = null;
            if (!new File(filepath).exists()) {
                bitmap = BitmapUtil.decodeSampledBitmap(url, width, height);
                if (bitmap != null) {
                    saveBitmapAsync(bitmap, filepath, 100);
                }
            } else {
                // A cache hit decodes the stored file as is, with no resampling to width and
                // height.
                bitmap = BitmapFactory.decodeFile(filepath, null);
            }
            return bitmap;
        }
    };
    
    /**
     * Loads remote images, keyed on the URL's hashCode, so distinct URLs with equal hash codes
     * share one cache path. The download is decoded at 160 by 160 whatever width and height are
     * passed; those values only shape the cache path.
     */
    private SimpleImageLoader.BitmapSource netLoader = new SimpleImageLoader.BitmapSource() {
        @Override
        public Bitmap loadBitmap(String url, int width, int height) {
            Log.d("NetImageStrategy", url + ", size=" + width + "x" + height);
            String filepath = CacheFileUtil.getCachePath("" + url.hashCode(), width, height,
            		FileUtil.cachePath, true);
            Bitmap bitmap = null;
            if (!new File(filepath).exists()) {
                bitmap = BitmapUtil.loadNetBitmap(url, 160, 160);
                if (bitmap != null) {
                    saveBitmapAsync(bitmap, filepath, 100);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(filepath, null);
            }
            return bitmap;
        }
    };
    
    /**
     * Keeps the application context that the holder passes in; the singleton is created on the
     * first getInstance call.
     */
    private ImageLoaders(Context context){
    	this.context = context;
    }
    
    private static class ImageLoadersHolder {
        public static final ImageLoaders INSTANCE = new ImageLoaders(GlobalApplication.getAppContext());
    }
    
    public static ImageLoaders getInstance() {
        return ImageLoadersHolder.INSTANCE;
    }

    /**
     * Runs on ThreadPool so the caller gets the bitmap back at once. The recycled check covers a
     * bitmap the caller recycles before the task runs; such a bitmap is not written. Both loaders
     * pass quality 100.
     */
    private void saveBitmapAsync(final Bitmap source, final String path, final int quality) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (source != null && !source.isRecycled()) {
                    BitmapUtil.saveBitmap(source, path, quality);
                }
            }
        });
    }

	public DisplayImageOptions getAlbumOptions() {
		return albumOptions;
	}

	public DisplayImageOptions getPhotoOptions() {
		return photoOptions;
	}

	public DisplayImageOptions getVideoOptions() {
		return videoOptions;
	}

	public DisplayImageOptions getAvatarOptions() {
		return avatarOptions;
	}
}
