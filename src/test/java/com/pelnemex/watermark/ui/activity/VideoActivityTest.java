/*
 * Checks the video picker against Store, which replaces the media provider and answers every query
 * with the single row the test sets in Store.row before registering it. The test checks that the
 * cell formats the duration, and that selecting the video and tapping done starts
 * VideoRedactActivity with its path.
 */
package com.pelnemex.watermark.ui.activity;

import static com.pelnemex.watermark.VideoDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnemex.watermark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /** The device's media store, holding one video row. */
    public static class Store extends ContentProvider {
        /**
         * The row is static because Robolectric creates the provider itself, so the test must set
         * it before setupContentProvider.
         */
        static Object[] row;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored; the columns are always these ten in
            // this order, and row must match them position by position.
            MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.DATA, Media.SIZE,
                    Media.MIME_TYPE, Media.DATE_MODIFIED, Media.DATE_ADDED, Media.DURATION, Media.WIDTH, Media.HEIGHT});
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void aPickedVideoShowsItsLengthAndOpensTheRedactScreen() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip.mp4");
        Files.write(video.toPath(), new byte[16]);
        // The values line up with the cursor columns: id, name, path, a size of 16 matching the 16
        // bytes written, MIME type, two times, a duration of 75000 ms, width and height.
        Store.row = new Object[]{"1", "trip.mp4", video.getPath(), 16, "video/mp4", 1700000000L, 1700000000L, 75000L, "64", "48"};
        Robolectric.setupContentProvider(Store.class, "media");

        Activity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_grid);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // getView with a null convertView builds a fresh cell, independent of what the grid has
        // laid out.
        View cell = grid.getAdapter().getView(0, null, grid);
        // 75000 ms is 75 s, which is 1 min 15 s, shown as 01:15.
        assertEquals("01:15", ((TextView) cell.findViewById(R.id.tv_duration)).getText().toString());

        View done = activity.findViewById(R.id.tv_done);
        cell.findViewById(R.id.iv_radio).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoRedactActivity.class.getName(), next.getComponent().getClassName());
        // The picker passes the chosen path in key_data_list, the same extra the photo flow uses.
        assertEquals(Collections.singletonList(video.getPath()), next.getStringArrayListExtra("key_data_list"));
    }
}
