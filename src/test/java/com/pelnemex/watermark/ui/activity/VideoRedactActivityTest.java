/*
 * Drives the video redact screen from start to finish on a synthetic clip, with a timed extractor
 * shadowed in. Each test launches the app, installs the video device and makes a clip, then opens
 * the screen on it and draws a box over the clip's logo. The first test checks the preview, the
 * encoded frames, the output size and the licence-gated save. The second test seeks and marks
 * before any surface exists and checks that the first frames drawn are already cleaned. The
 * helpers below are shared by both tests, and the licence is cleared after each one.
 */
package com.pelnemex.watermark.ui.activity;

import static com.pelnemex.watermark.VideoDevice.FRAMES;
import static com.pelnemex.watermark.VideoDevice.H;
import static com.pelnemex.watermark.VideoDevice.LOGO;
import static com.pelnemex.watermark.VideoDevice.SOUND;
import static com.pelnemex.watermark.VideoDevice.W;
import static com.pelnemex.watermark.VideoDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.VideoDevice;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.ui.widget.cropimg.CropSurfaceView;
import com.pelnemex.watermark.ui.widget.cropimg.RectView;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.TimedExtractor.class)
public class VideoRedactActivityTest {

    /** Opens the redact screen on the paths and lets the device create its surface. */
    static VideoRedactActivity open(VideoDevice.Screen[] screen, String... paths) {
        // putStringArrayListExtra needs a real ArrayList, so the list from Arrays.asList is copied
        // into one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRedactActivity.class)
                .putStringArrayListExtra("key_data_list", new ArrayList<>(Arrays.asList(paths)));
        // setup() takes the activity through create, start and resume, so its views exist before
        // the surface is made below.
        VideoRedactActivity activity = Robolectric.buildActivity(VideoRedactActivity.class, intent).setup().get();
        // The surface is created only after the activity is up. The one-slot array hands the
        // Screen back to the caller next to the returned activity.
        screen[0] = VideoDevice.createSurface((CropSurfaceView) activity.findViewById(R.id.csv_video));
        // Idling 200 ms of main-looper time runs whatever the surface creation posted before the
        // caller starts waiting on frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** Draws a box around the logo of the video shown and lifts the finger. */
    static void markLogo(VideoRedactActivity activity, String path) {
        CropSurfaceView surface = (CropSurfaceView) activity.findViewById(R.id.csv_video);
        // The crop cached for this path is read here, so the screen must already have been opened
        // on that path.
        Rect crop = CropInfoCache.getInstance().get(path).cropRect;
        // s turns video pixels into crop coordinates. For a crop twice as wide as the video, s is
        // 2, and a logo left edge at 10 lands at crop.left + (10 - 2) * 2 = crop.left + 16.
        float s = crop.width() / (float) W;
        RectView box = new RectView(surface);
        // The box is the logo grown by 2 video pixels on every side, so its edge pixels fall
        // inside the box.
        box.setup(crop, new RectF(crop.left + (LOGO.left - 2) * s, crop.top + (LOGO.top - 2) * s,
                crop.left + (LOGO.right + 2) * s, crop.top + (LOGO.bottom + 2) * s));
        surface.addRectView(box);
        assertFalse("the marks are drawn", surface.willNotDraw());
        // A down and an up 10 ms apart, both at (1, 1), complete one gesture on the surface.
        // idle() then runs what the up posted to the main looper.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cleaned logo's middle lies halfway between the gradient either side of the box. */
    private static boolean logoCleaned(Bitmap frame) {
        // scale maps video coordinates onto this frame. If W were 960 and the frame 480 wide,
        // scale would be 0.5 and a logo centre at x = 400 would be sampled at 200.
        float scale = frame.getWidth() / (float) W;
        int x = Math.round(LOGO.centerX() * scale), y = Math.round(LOGO.centerY() * scale);
        // Only the green channel is compared. Samples 90 px to either side of the centre read the
        // background gradient outside the box.
        int left = Color.green(frame.getPixel(x - 90, y)), right = Color.green(frame.getPixel(x + 90, y));
        // The centre must be within 6 of the mean of the two samples. With left 100 and right 140,
        // the centre must be between 114 and 126.
        return Math.abs(Color.green(frame.getPixel(x, y)) - (left + right) / 2) <= 6;
    }

    @After
    public void tearDown() {
        // Dropping the licence keeps membership from carrying into the next test.
        VipManager.getInstance().clearLicense();
    }

    @Test
    public void theMarkedLogoIsCleanedInThePreviewAndInEveryEncodedFrameThenSavedForAMember() throws Exception {
        // The app starts as from the launcher, storage granted, and reaches Home.
        assertTrue(AppStart.launch() instanceof HomeActivity);
        // The device is installed before the clip is made and before the screen opens.
        VideoDevice.install();
        String path = VideoDevice.video("clip.mp4", W, H, FRAMES);
        VideoDevice.Screen[] screen = new VideoDevice.Screen[1];
        VideoRedactActivity activity = open(screen, path);
        waitFor(() -> screen[0].frames > 0);
        // The unmarked frame is kept to show that the logo was visible before marking.
        Bitmap before = screen[0].frame;

        markLogo(activity, path);
        int drawn = screen[0].frames;
        // Waiting for two frames beyond the count at marking time ensures the frame read was drawn
        // after the mark, not one already on its way.
        waitFor(() -> screen[0].frames > drawn + 1);
        Bitmap after = screen[0].frame;
        // Preview at 480x360: the logo's middle lies halfway between the gradient either side of the box.
        float scale = after.getWidth() / (float) W;
        int x = Math.round(LOGO.centerX() * scale), y = Math.round(LOGO.centerY() * scale);
        int left = Color.green(after.getPixel(x - 90, y)), right = Color.green(after.getPixel(x + 90, y));
        assertTrue(Math.abs(Color.green(after.getPixel(x, y)) - (left + right) / 2) <= 6);
        // The unmarked centre must differ from the gradient mean by more than 30, so the check
        // above can only pass because of the mark.
        assertTrue(Math.abs(Color.green(before.getPixel(x, y)) - (left + right) / 2) > 30);
        // A pixel far from the box must be unchanged by the mark.
        assertEquals(before.getPixel(20, 300), after.getPixel(20, 300));

        // Remove: one marked video is cleaned in place.
        View operate = activity.findViewById(R.id.tv_operate);
        assertTrue(operate.isEnabled());
        operate.performClick();
        // runService runs the removal work that the click started.
        VideoDevice.runService();
        // The output is the input's base name with "_mark" added, placed in the mark folder.
        String out = new File(FileUtil.markDir, "clip_mark.mp4").getPath();
        View save = activity.findViewById(R.id.tv_save);
        // The save view's tag carries the output path once removal has finished.
        waitFor(() -> out.equals(save.getTag()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_save_layout).getVisibility());
        Dialog progress = ShadowDialog.getLatestDialog();
        ViewGroup bar = (ViewGroup) progress.findViewById(R.id.pb_progress);
        boolean full = false;
        // The progress dialog shows its percentage in a TextView among the bar's children, so
        // every child is checked for "100%".
        for (int i = 0; i < bar.getChildCount(); i++) {
            full |= bar.getChildAt(i) instanceof TextView && "100%".equals(((TextView) bar.getChildAt(i)).getText().toString());
        }
        assertTrue("progress reaches 100", full);
        waitFor(() -> !progress.isShowing());
        assertTrue(VideoDevice.encoded.size() >= FRAMES);
        // The expected size is the sound bytes plus every encoded frame. For example, 1000 sound
        // bytes and 30 frames of 500 bytes must give a 16000-byte file.
        long bytes = SOUND.length;
        for (byte[] frame : VideoDevice.encoded) {
            VideoDevice.assertCleaned(frame);
            bytes += frame.length;
        }
        assertEquals("every frame and the sound are written", bytes, new File(out).length());

        // Save: without a licence it leads to login; a member gets the file in the save folder.
        VipManager.getInstance().clearLicense();
        save.performClick();
        // getNextStartedActivity removes the intent from the queue, so a later check sees only
        // newer starts.
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        VipManager.getInstance().setLicense(licence, false);
        save.performClick();
        // tag_data is set on the save view once the copy to the save folder is done.
        waitFor(() -> save.getTag(R.id.tag_data) != null);
        assertArrayEquals(Files.readAllBytes(new File(out).toPath()),
                Files.readAllBytes(new File(FileUtil.SAVE_DIR, "clip_mark.mp4").toPath()));
    }

    @Test
    public void aVideoShownBeforeItsSurfaceTakesSeeksAndMarksThenPlaysCleanedOnceTheSurfaceComes() throws Exception {
        AppStart.launch();
        VideoDevice.install();
        String path = VideoDevice.video("late.mp4", W, H, FRAMES);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRedactActivity.class)
                .putStringArrayListExtra("key_data_list", new ArrayList<>(Arrays.asList(path)));
        VideoRedactActivity activity = Robolectric.buildActivity(VideoRedactActivity.class, intent).setup().get();
        // The first video is shown while the device has not made the surface yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_seekbar);
        // The listener is driven by hand: start, a user change to 50, then stop, as a finger drag
        // would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 50, true);
        drag.onStopTrackingTouch(bar);
        markLogo(activity, path);

        // The surface arrives only after the seek and the mark.
        VideoDevice.Screen screen = VideoDevice.createSurface((CropSurfaceView) activity.findViewById(R.id.csv_video));
        // Waiting for more than two frames skips the first draws, so the one checked reflects the
        // seek and the mark.
        waitFor(() -> screen.frames > 2);
        assertTrue(logoCleaned(screen.frame));
    }
}
