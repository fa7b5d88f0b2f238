/*
 * Tests the RectView boxes drawn over CropImageView and CropSurfaceView. One test records every
 * bitmap a box draws through a Canvas subclass and checks the four corner icons' width. The other
 * test sends a two-finger gesture that the parent cancels. It checks that each view reports one
 * crop end for it and that a later one-finger drag still moves the box. box, pinchThenCancel and
 * twoFingers build the shared box and events.
 */
package com.pelnemex.watermark.ui.widget.cropimg;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelnemex.watermark.PhotoDevice;
import com.pelnemex.watermark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The boxes drawn over a photo (CropImageView) or a video (CropSurfaceView) and their gestures. */
@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 100 x 100 box at (100, 100) on a 400 x 400 image, added to the view. */
    private static RectView box(View view) {
        RectView box = new RectView(view);
        // The first rect is the 400 x 400 image bounds and the second is the box inside it.
        box.setup(new Rect(0, 0, 400, 400), new RectF(100, 100, 200, 200));
        // The box starts selected in both tests.
        box.setSelected(true);
        return box;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theCornerIconsAreFiveDpWide() {
        List<Rect> icons = new ArrayList<>();
        // Only the drawBitmap overload that takes source and destination rects is overridden. Each
        // destination rect is copied, because the caller may reuse the object.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                icons.add(new Rect(dst));
            }
        };
        box(new CropImageView(context, null)).draw(canvas);

        assertEquals(4, icons.size());
        // Under xhdpi one dp is two pixels, so dp_5 is expected to be 10 px.
        int width = context.getResources().getDimensionPixelSize(R.dimen.dp_5);
        for (Rect icon : icons) {
            assertEquals(width, icon.width());
        }
    }

    @Test
    public void aCancelledPinchEndsTheGestureOnBothViews() {
        int[] ends = new int[1];
        CropImageView image = new CropImageView(context, null);
        image.setListener(new CropImageView.CropImageListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
                ends[0]++;
            }
        });
        RectView imageBox = box(image);
        image.addRectView(imageBox);
        pinchThenCancel(image);
        // The cancel alone must produce exactly one crop end.
        assertEquals(1, ends[0]);
        // The next one-finger drag moves the box again.
        PhotoDevice.drag(image, 150, 150, 170, 160);
        // The drag moves by (20, 10), so the box goes from (100, 100, 200, 200) to (120, 110, 220,
        // 210).
        assertEquals(new Rect(120, 110, 220, 210), imageBox.getRect());

        CropSurfaceView surface = new CropSurfaceView(context, null);
        surface.setListener(new CropSurfaceView.CropSurfaceListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
                ends[0]++;
            }
        });
        RectView surfaceBox = box(surface);
        surface.addRectView(surfaceBox);
        pinchThenCancel(surface);
        // One end for the photo's cancel, one for its drag, one for the video's cancel.
        assertEquals(3, ends[0]);
        PhotoDevice.drag(surface, 150, 150, 170, 160);
        assertEquals(new Rect(120, 110, 220, 210), surfaceBox.getRect());
    }

    /** One finger on the box, a second one added and both moved, then the parent cancels. */
    private static void pinchThenCancel(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 150, 0));
        // Pointer index 1 is shifted into the action bits, marking the second finger as the one
        // going down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger stays at (150, 150), inside the box. The second goes down at (250,
        // 250), moves to (260, 260), and then the stream is cancelled.
        view.dispatchTouchEvent(twoFingers(time, pointerDown, 250));
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_MOVE, 260));
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_CANCEL, 260));
    }

    private static MotionEvent twoFingers(long time, int action, float second) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 150 : second;
            coords[i].y = i == 0 ? 150 : second;
        }
        // Arguments after the coords are meta state 0, button state 0, x and y precision 1, device
        // 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time + 1, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
