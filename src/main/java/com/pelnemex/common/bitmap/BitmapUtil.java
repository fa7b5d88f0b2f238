/*
 * Static helpers that decode images from files or downloaded bytes, usually in two passes: a
 * bounds-only decode sets a power-of-two inSampleSize, then the real decode runs, optionally
 * followed by an exact downscale that keeps the aspect ratio. Bitmaps replaced during scaling or
 * copying are recycled. Failures, including OutOfMemoryError, come back as null or false rather
 * than as exceptions.
 */
package com.pelnemex.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.pelnemex.watermark.ui.media.FileTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding, scaling and saving helpers.
 */
public class BitmapUtil {

    /**
     * A null, recycled or zero-sized bitmap cannot be drawn or read.
     */
    public static boolean isInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }

    public static void recycle(Bitmap bitmap) {
        // Skipping null and already recycled bitmaps lets callers call this more than once.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Reads only the bounds of the file (outWidth, outHeight, 0 or less when unreadable) and
     * returns options whose inSampleSize fits the image to reqWidth x reqHeight; 0 means no limit.
     */
    public static BitmapFactory.Options getBitmapOptions(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode returns null and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        // Cleared so the same options can go straight to a real decode.
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Largest power of two that keeps the decoded image at least reqWidth x reqHeight.
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // A zero or negative request turns subsampling off.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        // Example: 4000x3000 with a 1000x700 request. 2000x1500 and 1000x750 both still fit, but
        // 500x375 would not, so the result is 4. Unreadable bounds of -1 fail the test at once,
        // giving 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes the whole file; a video file gives a frame of the video.
     */
    public static Bitmap decodeFile(String path, boolean mutable) {
        Bitmap bitmap;
        // When FileTypeMap.typeOf gives 4, the file is read through ThumbnailUtils instead of
        // BitmapFactory.
        if (FileTypeMap.typeOf(path) == 4) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            // The thumbnail may be immutable, so a mutable copy replaces it and the original is
            // recycled. A null thumbnail is returned as null.
            if (bitmap != null && mutable && !bitmap.isMutable()) {
                Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                bitmap.recycle();
                bitmap = copy;
            }
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes with the power-of-two subsampling that keeps the image at least width x height.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        try {
            return BitmapFactory.decodeFile(path, getBitmapOptions(path, width, height));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        return decodeSampledBitmap(path, width, height);
    }

    /**
     * Subsamples, then scales down keeping the aspect ratio so the image fits in width x height.
     */
    public static Bitmap decodeScaled(String path, int width, int height, boolean filter) {
        // Example: 4000x3000 into 1000x700 is subsampled by 4 to 1000x750, then scaled by 700/750
        // to 933x700.
        return scaleToFit(decodeSampledBitmap(path, width, height), width, height, filter);
    }

    public static Bitmap decodeScaledFile(String path, int width, int height) {
        return decodeScaled(path, width, height, true);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int width, int height, boolean filter) {
        if (isInvalid(bitmap) || width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Never enlarges: an image already inside the box is returned unchanged.
        if (scale >= 1) {
            return bitmap;
        }
        // At least 1 pixel per side, since createScaledBitmap rejects zero sizes.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, filter);
        // createScaledBitmap can return the same object when the size is unchanged, and recycling
        // it would break the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Downloads the image and decodes it subsampled to about width x height; null on failure.
     */
    public static Bitmap loadNetBitmap(String url, int width, int height) {
        // This is network I/O, so it must not run on the main thread, where Android throws
        // NetworkOnMainThreadException.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status other than 200, including a redirect the connection did not follow, gives
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The body is held in memory because the bytes are decoded twice, once for bounds and
            // once for pixels, and a stream cannot be read twice.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Releases the connection even when the decode fails or the method returns early.
                connection.disconnect();
            }
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        // Quality 100; PNG ignores the quality value.
        return saveBitmap(bitmap, path, 100);
    }

    /**
     * Writes PNG for a .png path and JPEG otherwise, creating missing parent folders.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        if (isInvalid(bitmap) || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The extension test ignores case, so ".PNG" also gives PNG. Every other name, including
        // ".webp", is written as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress returns false when encoding fails. A folder that could not be created
            // surfaces as an IOException from FileOutputStream, which also gives false.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
