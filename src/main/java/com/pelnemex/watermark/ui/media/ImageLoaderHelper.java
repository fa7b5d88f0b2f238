/*
 * Configures the shared Universal Image Loader instance for local media. init must run once before
 * any load, because it stores the context and cache directory that the decoder reads. Local file
 * URIs bypass the library's disk cache; instead, ResizingDecoder writes its own downscaled copies
 * into cacheDir, keyed by URI and target size, and reuses them on later decodes.
 * FileImageDownloader turns one file type into a PNG stream so the standard decoder can read it,
 * and all other URIs take the library's normal download, cache and decode path.
 */
package com.pelnemex.watermark.ui.media;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.pelnemex.common.bitmap.BitmapUtil;
import com.pelnemex.common.thread.ThreadPool;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderHelper {

    private Context context;
    private File cacheDir;
    /**
     * Shared by the disk cache and ResizingDecoder, so both name cache files by the same rule.
     */
    private com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator = com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createFileNameGenerator();

    public static ImageLoaderHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final ImageLoaderHelper INSTANCE = new ImageLoaderHelper();
    }

    private ImageLoaderHelper() {

    }

    /**
     * Order matters: context is assigned before the builder constructs ResizingDecoder, whose
     * constructor reads it to query ActivityManager.
     */
    public void init(Context context) {
        this.context = context;
        cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context);
        // The memory cache is capped at one eighth of the heap limit, for example 32 MiB for a 256
        // MiB limit. Tasks run on three threads in request order, and only one size per image is
        // kept in memory.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8)))
                .imageDownloader(new FileImageDownloader(context))
                .imageDecoder(new ResizingDecoder(false));
        // If the disk cache directory can't be opened, the error is only logged and the builder
        // gets no disk cache of its own; setup still proceeds.
        try {
            File file = com.nostra13.universalimageloader.utils.StorageUtils.getIndividualCacheDirectory(context);
            builder.diskCache(new FileSkippingDiskCache(file, fileNameGenerator, 80 * 1024 * 1024));
        } catch (IOException e) {
            com.nostra13.universalimageloader.utils.L.e(e);
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(builder.build());
    }

    public class FileImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {
        private String tag = "MediaDownloader";

        public FileImageDownloader(Context context) {
            super(context);
        }

        @Override
        public InputStream getStream(String imageUri, Object extra) throws IOException {
            // Any other scheme, any other file type, or a failed decode falls through to the base
            // downloader's stream for the original URI.
            switch (ImageDownloader.Scheme.ofUri(imageUri)) {
                case FILE:
                    String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
                    // files of type 4 are rendered to a PNG stream first
                    switch (FileTypeMap.typeOf(filePath)) {
                        case 4:
                            // Decodes the whole file and re-encodes it as PNG in memory. PNG is
                            // lossless, so the quality argument 80 has no effect, and the bitmap
                            // is recycled once its bytes are copied.
                            Bitmap bitmap = BitmapUtil.decodeFile(filePath, false);
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                                BitmapUtil.recycle(bitmap);
                                return new ByteArrayInputStream(baos.toByteArray());
                            }
                            break;
                    }
            }
            return super.getStream(imageUri, extra);
        }
    }

    private class ResizingDecoder extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder {
        private final int maxWidth = 480;
        private final int maxHeight = 800;
        /**
         * Starts true, so below KitKat, or when the query throws, the decoder always takes the
         * half-size path.
         */
        private boolean isLowRamDevice = true;

        public ResizingDecoder(boolean loggingEnabled) {
            super(loggingEnabled);
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    isLowRamDevice = activityManager.isLowRamDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * freeMemory counts only unused space in the heap already allocated, not room the heap can
         * still grow into, so this can report low memory while the limit is far off.
         */
        private boolean isMemoryLow() {
            return Runtime.getRuntime().freeMemory() < 3 * 1024 * 1024;
        }

        private boolean isLowRam() {
            return isLowRamDevice;
        }

        private boolean isValidSize(com.nostra13.universalimageloader.core.assist.ImageSize size) {
            return size.getWidth() != 0 && size.getHeight() != 0;
        }

        /**
         * A target of exactly maxWidth by maxHeight is not handled here and goes to the base
         * decoder.
         */
        private boolean isTargetSize(com.nostra13.universalimageloader.core.assist.ImageSize size) {
            return size.getWidth() == maxWidth && size.getHeight() == maxHeight;
        }

        private boolean isLargerThanTarget(com.nostra13.universalimageloader.core.assist.ImageSize size) {
            return size.getWidth() > maxWidth || size.getHeight() > maxHeight;
        }

        @Override
        public Bitmap decode(com.nostra13.universalimageloader.core.decode.ImageDecodingInfo decodingInfo) throws IOException {
            String imageUri = decodingInfo.getImageUri();
            String originalImageUri = decodingInfo.getOriginalImageUri();
            Log.d("decode", "imageUri:" + imageUri);
            Log.d("decode", "originalImageUri:" + originalImageUri);
            // Only file URIs with the IN_SAMPLE_INT scale type and a nonzero target other than
            // exactly 480 by 800 are handled here. Everything else, or a null result, falls
            // through to super.decode.
            switch (ImageDownloader.Scheme.ofUri(originalImageUri)) {
                case FILE:
                    boolean canResize = true;
                    if (decodingInfo.getImageScaleType() == ImageScaleType.IN_SAMPLE_INT) {
                        com.nostra13.universalimageloader.core.assist.ImageSize targetSize = decodingInfo.getTargetSize();
                        canResize = isValidSize(targetSize) && !isTargetSize(targetSize);
                        if (canResize) {
                            String decodingKey = com.nostra13.universalimageloader.utils.MemoryCacheUtils.generateKey(originalImageUri, targetSize);
                            String fileName = fileNameGenerator.generate(decodingKey);
                            // The file name is derived from the original URI and the target size,
                            // so each requested size gets its own cache file.
                            final File cacheFile = new File(cacheDir, fileName);
                            Bitmap result = null;
                            if (cacheFile.exists()) {
                                result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), null);
                            } else {
                                String filePath = ImageDownloader.Scheme.FILE.crop(originalImageUri);
                                // Take a target of 1080 by 1920. A regular device asks for 1080 by
                                // 1920, but with under 3 MiB free it asks for 540 by 960, since
                                // the target exceeds 480 by 800. A low-RAM device always asks for
                                // half.
                                if (!isLowRam()) {
                                    if (isMemoryLow() && isLargerThanTarget(targetSize)) {
                                        result = BitmapUtil.decodeScaledFile(filePath, targetSize.getWidth() / 2, targetSize.getHeight() / 2);
                                    } else {
                                        result = BitmapUtil.decodeScaledFile(filePath, targetSize.getWidth(), targetSize.getHeight());
                                    }
                                } else {
                                    result = BitmapUtil.decodeScaledFile(filePath, targetSize.getWidth() / 2, targetSize.getHeight() / 2);
                                }
                                if (result != null) {
                                    final Bitmap toSave = result;
                                    // The scaled bitmap is written at quality 80 on another pool
                                    // thread, so the caller returns it without waiting for the
                                    // write.
                                    ThreadPool.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            BitmapUtil.saveBitmap(toSave, cacheFile.getAbsolutePath(), 80);
                                        }
                                    });
                                }
                            }
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                    break;
            }
            // Exceptions from the base decoder, IOException included, are printed and turned into
            // a null result.
            try {
                return super.decode(decodingInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class FileSkippingDiskCache extends com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache {

        public FileSkippingDiskCache(File cacheDir, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator, long cacheMaxSize) throws IOException {
            super(cacheDir, fileNameGenerator, cacheMaxSize);
        }

        @Override
        public boolean save(String imageUri, InputStream imageStream, com.nostra13.universalimageloader.utils.IoUtils.CopyListener listener) throws IOException {
            // Returning false for file URIs keeps local images out of the disk cache; images from
            // other schemes are saved normally.
            switch (ImageDownloader.Scheme.ofUri(imageUri)) {
                case FILE:
                    return false;
                default:
                    return super.save(imageUri, imageStream, listener);
            }
        }
    }
}
