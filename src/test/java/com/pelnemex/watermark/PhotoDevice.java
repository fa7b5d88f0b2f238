/*
 * Plays the device for the photo tests. It writes generated PNG photos into the camera folder and
 * registers them as rows of an in-memory media store. It runs the watermark jobs the app started
 * by calling the service's handler directly, and it feeds touch drags to views. Store answers
 * image queries by reading only the parts of the selection and sort order it recognises, so rows
 * must carry every column the app projects. gradient gives the colour expected at any pixel
 * outside the logo.
 */
package com.pelnemex.watermark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;

import com.pelnemex.libwatermark.service.WaterMarkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's part for the photo tests: the media store (an images table answering queries as
 * the platform's provider does), photos on storage, the watermark service run when started, and
 * touches on the screen. A photo is a colour gradient with a solid yellow logo.
 */
public final class PhotoDevice {
    public static final int W = 240, H = 160;

    /** The gradient colour at x, y. */
    public static int gradient(int x, int y) {
        // Packs ARGB with full alpha: red 10 + x, green 30 + y, blue 250 - y. Within 240 x 160
        // every channel stays in 0..255; for example, at (239, 159) red is 249, green 189 and blue
        // 91, so no channel spills into its neighbour.
        return 0xFF000000 | (10 + x) << 16 | (30 + y) << 8 | (250 - y);
    }

    public static File photo(String name, Rect logo) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixels inside logo are opaque yellow; Rect.contains leaves out the right and
                // bottom edges.
                bitmap.setPixel(x, y, logo.contains(x, y) ? 0xFFFFFF00 : gradient(x, y));
            }
        }
        // Photos go under the public DCIM/Camera folder; mkdirs creates it on first use.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps every pixel exact, so the gradient can be compared pixel for pixel after
            // reading the file back.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Adds the photo's row to the media store, in bucket (id, name), modified at time (s). */
    public static void addRow(File photo, String bucketId, String bucket, long time) {
        ContentValues row = new ContentValues();
        row.put(Media.DATA, photo.getPath());
        row.put(Media.DISPLAY_NAME, photo.getName());
        // The size is read from the file, so the photo must be written before its row is added.
        row.put(Media.SIZE, photo.length());
        row.put(Media.MIME_TYPE, "image/png");
        // time is in seconds and both dates get it; Store orders rows by DATE_MODIFIED, newest
        // first.
        row.put(Media.DATE_MODIFIED, time);
        row.put(Media.DATE_ADDED, time);
        row.put(Media.BUCKET_ID, bucketId);
        row.put(Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(Media.WIDTH, W);
        row.put(Media.HEIGHT, H);
        // The row reaches Store only through the content resolver, so Store must be the provider
        // answering the media URI.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Runs each watermark job the app has started, as the device's service would. */
    public static void runServices() throws Exception {
        // onHandleIntent is protected, so reflection opens it; each job then runs synchronously on
        // the test thread.
        Method handle = WaterMarkService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Each started service intent is consumed once, and jobs started by a job are picked up by
        // later rounds.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            handle.invoke(Robolectric.buildService(WaterMarkService.class, intent).create().get(), intent);
            // Idling after each job delivers what it posted to the main thread before the next job
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for condition while the main looper runs, its clock going on with real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 seconds of real time; each round also moves the
        // looper clock 20 ms, so timed posts fire.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // If the condition never held, this fails the test with an assertion error.
        assertTrue(condition.getAsBoolean());
    }

    /** One finger pressed at (x0, y0), moved to (x1, y1) and lifted. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The events share one down time and fall 0, 1 and 2 ms after it; the press is at the
            // start point, and the move and lift are at the end point, with no steps between.
            MotionEvent event = MotionEvent.obtain(time, time + i, actions[i], i == 0 ? x0 : x1, i == 0 ? y0 : y1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The device's media store, in memory: rows newest first, the "bucket_id = ?" filter, the
     * "limit n offset m" paging and the per-bucket rows with a count that the app asks for.
     */
    public static class Store extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query works on a copy, so sorting and filtering never reorder or drop the stored
            // rows.
            List<ContentValues> found = new ArrayList<>(rows);
            // Rows are sorted newest first by DATE_MODIFIED, whatever the order argument asks.
            found.sort((a, b) -> Long.compare(b.getAsLong(Media.DATE_MODIFIED), a.getAsLong(Media.DATE_MODIFIED)));
            if (args != null) {
                // Any selection argument is taken as a bucket id: only args[0] is compared,
                // whatever the selection text says.
                found.removeIf(row -> !args[0].equals(row.getAsString(Media.BUCKET_ID)));
            }
            // Paging is read from the sort-order string. For example, "limit 2 offset 3" on 4 rows
            // gives offset min(4, 3) = 3 and end min(4, 5) = 4, so one row.
            Matcher page = Pattern.compile("limit (\\d+) offset (\\d+)").matcher(order);
            if (page.find()) {
                int offset = Math.min(found.size(), Integer.parseInt(page.group(2)));
                found = found.subList(offset, Math.min(found.size(), offset + Integer.parseInt(page.group(1))));
            }
            // A projection such as "count(*) AS total" is cut to the alias after AS, so the
            // cursor's names match what the app reads. With no projection, the first stored row's
            // keys are used.
            String[] columns = projection != null ? projection.clone() : rows.get(0).keySet().toArray(new String[0]);
            for (int i = 0; i < columns.length; i++) {
                columns[i] = columns[i].replaceAll(".* AS ", "").trim();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            List<String> buckets = new ArrayList<>();
            // A selection containing GROUP BY gives one row per bucket, the newest of that bucket.
            boolean grouped = selection != null && selection.contains("GROUP BY");
            for (ContentValues row : found) {
                String bucket = row.getAsString(Media.BUCKET_ID);
                if (grouped && buckets.contains(bucket)) {
                    continue;
                }
                buckets.add(bucket);
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A "total" column gets the count of found rows in that bucket, taken after
                    // filtering and paging.
                    values[i] = "total".equals(columns[i])
                            ? found.stream().filter(r -> bucket.equals(r.getAsString(Media.BUCKET_ID))).count()
                            : row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // _ID is one more than the row count, so ids run 1, 2, 3 and the returned URI ends
            // with the same number.
            values.put(Media._ID, rows.size() + 1);
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
