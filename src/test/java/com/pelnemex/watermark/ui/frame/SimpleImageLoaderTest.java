/*
 * Checks that eight loads in a row whose decoder throws do not leave the loader stuck. A ninth
 * load, whose decoder returns a bitmap, must still reach its listener. Each failure is awaited
 * before the next load is queued, so the failures happen one after another.
 */
package com.pelnemex.watermark.ui.frame;

import static com.pelnemex.watermark.PhotoDevice.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SimpleImageLoaderTest {

    @Test
    public void imagesThatFailToLoadDoNotStopTheLaterOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimpleImageLoader loader = SimpleImageLoader.getInstance();
        // More failures in a row than the loader has threads.
        AtomicInteger failures = new AtomicInteger();
        for (int i = 1; i <= 8; i++) {
            loader.displayImage("missing" + i + ".png", imageView(context), false, (uri, width, height) -> {
                failures.incrementAndGet();
                throw new IllegalStateException("cannot read " + uri);
            }, null);
            // The loop index is copied into an effectively final local so the lambda can read it.
            int count = i;
            // Waiting here keeps every failure finished before the next load starts.
            waitFor(() -> failures.get() == count);
        }

        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        loader.displayImage("photo.png", imageView(context), false, (uri, width, height) -> photo,
                (uri, view, bitmap) -> loaded.set(bitmap));
        // The check compares identity: the listener must get the very bitmap the decoder returned.
        waitFor(() -> loaded.get() == photo);
    }

    private static ImageView imageView(Context context) {
        ImageView view = new ImageView(context);
        // Explicit 40 x 40 layout params give the view a size even though it is never laid out.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        return view;
    }
}
