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
import com.nostra13.universalimageloader.core.e_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderHelper {

    private Context context;
    private File cacheDir;
    private com.nostra13.universalimageloader.a.a.b.a fileNameGenerator = com.nostra13.universalimageloader.core.a_2.b();

    public static ImageLoaderHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final ImageLoaderHelper INSTANCE = new ImageLoaderHelper();
    }

    private ImageLoaderHelper() {

    }

    public void init(Context context) {
        this.context = context;
        cacheDir = com.nostra13.universalimageloader.b.e.a(context);
        e_2.a builder = new e_2.a(context)
                .a(480, 800)
                .a(480, 800, null)
                .a(3)
                .b(3)
                .a(QueueProcessingType.FIFO)
                .a()
                .a(new com.nostra13.universalimageloader.a.b.a.b((int) (Runtime.getRuntime().maxMemory() / 8)))
                .a(new FileImageDownloader(context))
                .a(new ResizingDecoder(false));
        try {
            File file = com.nostra13.universalimageloader.b.e.b(context);
            builder.a(new FileSkippingDiskCache(file, fileNameGenerator, 80 * 1024 * 1024));
        } catch (IOException e) {
            com.nostra13.universalimageloader.b.c.a(e);
        }
        com.nostra13.universalimageloader.core.d_2.a().a(builder.b());
    }

    public class FileImageDownloader extends com.nostra13.universalimageloader.core.download.a {
        private String tag = "MediaDownloader";

        public FileImageDownloader(Context context) {
            super(context);
        }

        @Override
        public InputStream a(String imageUri, Object extra) throws IOException {
            switch (ImageDownloader.Scheme.ofUri(imageUri)) {
                case FILE:
                    String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
                    // files of type 4 are rendered to a PNG stream first
                    switch (FileTypeMap.typeOf(filePath)) {
                        case 4:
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
            return super.a(imageUri, extra);
        }
    }

    private class ResizingDecoder extends com.nostra13.universalimageloader.core.a.a {
        private final int maxWidth = 480;
        private final int maxHeight = 800;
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

        private boolean isMemoryLow() {
            return Runtime.getRuntime().freeMemory() < 3 * 1024 * 1024;
        }

        private boolean isLowRam() {
            return isLowRamDevice;
        }

        private boolean isValidSize(com.nostra13.universalimageloader.core.assist.c size) {
            return size.a() != 0 && size.a() != 0;
        }

        private boolean isTargetSize(com.nostra13.universalimageloader.core.assist.c size) {
            return size.a() == maxWidth && size.b() == maxHeight;
        }

        private boolean isLargerThanTarget(com.nostra13.universalimageloader.core.assist.c size) {
            return size.a() > maxWidth || size.b() > maxHeight;
        }

        @Override
        public Bitmap a(com.nostra13.universalimageloader.core.a.c decodingInfo) throws IOException {
            String imageUri = decodingInfo.b();
            String originalImageUri = decodingInfo.c();
            Log.d("decode", "imageUri:" + imageUri);
            Log.d("decode", "originalImageUri:" + originalImageUri);
            switch (ImageDownloader.Scheme.ofUri(originalImageUri)) {
                case FILE:
                    boolean canResize = true;
                    if (decodingInfo.e() == ImageScaleType.IN_SAMPLE_INT) {
                        com.nostra13.universalimageloader.core.assist.c targetSize = decodingInfo.d();
                        canResize = isValidSize(targetSize) && !isTargetSize(targetSize);
                        if (canResize) {
                            String decodingKey = com.nostra13.universalimageloader.b.d.a(originalImageUri, targetSize);
                            String fileName = fileNameGenerator.a(decodingKey);
                            final File cacheFile = new File(cacheDir, fileName);
                            Bitmap result = null;
                            if (cacheFile.exists()) {
                                result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), null);
                            } else {
                                String filePath = ImageDownloader.Scheme.FILE.crop(originalImageUri);
                                if (!isLowRam()) {
                                    if (isMemoryLow() && isLargerThanTarget(targetSize)) {
                                        result = BitmapUtil.decodeScaledFile(filePath, targetSize.a() / 2, targetSize.b() / 2);
                                    } else {
                                        result = BitmapUtil.decodeScaledFile(filePath, targetSize.a(), targetSize.b());
                                    }
                                } else {
                                    result = BitmapUtil.decodeScaledFile(filePath, targetSize.a() / 2, targetSize.b() / 2);
                                }
                                if (result != null) {
                                    final Bitmap toSave = result;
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
            try {
                return super.a(decodingInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class FileSkippingDiskCache extends com.nostra13.universalimageloader.a.a.a.a.b {

        public FileSkippingDiskCache(File cacheDir, com.nostra13.universalimageloader.a.a.b.a fileNameGenerator, long cacheMaxSize) throws IOException {
            super(cacheDir, fileNameGenerator, cacheMaxSize);
        }

        @Override
        public boolean a(String imageUri, InputStream imageStream, com.nostra13.universalimageloader.b.b.a listener) throws IOException {
            switch (ImageDownloader.Scheme.ofUri(imageUri)) {
                case FILE:
                    return false;
                default:
                    return super.a(imageUri, imageStream, listener);
            }
        }
    }
}
