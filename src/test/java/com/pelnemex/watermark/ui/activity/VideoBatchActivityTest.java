/*
 * Runs VideoBatchActivity over videos that VideoDevice makes, with VideoDevice.TimedExtractor
 * installed as a shadow through @Config. setUp launches the app, installs VideoDevice and gives a
 * lifetime licence, so save copies straight away. openBatch waits just past the one-second start
 * delay and then calls VideoDevice.runService. Frames the run encodes are collected in
 * VideoDevice.encoded and checked for removal of the logo. VideoDevice.gate is a latch that the
 * cancel test sets before the run and releases after cancelling.
 */
package com.pelnemex.watermark.ui.activity;

import static com.pelnemex.watermark.VideoDevice.FRAMES;
import static com.pelnemex.watermark.VideoDevice.H;
import static com.pelnemex.watermark.VideoDevice.W;
import static com.pelnemex.watermark.VideoDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.VideoDevice;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.ui.adapter.WatermarkListAdapter;
import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.After;
import org.junit.Before;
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
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.TimedExtractor.class)
public class VideoBatchActivityTest {

    @Before
    public void setUp() {
        AppStart.launch();
        VideoDevice.install();
        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        VipManager.getInstance().setLicense(licence, false);
    }

    @After
    public void tearDown() {
        // The licence lives in the VipManager singleton, so it is cleared after each test.
        VipManager.getInstance().clearLicense();
    }

    /** Opens the batch screen and waits for its run to start. */
    private static Activity openBatch(Intent intent) {
        Activity batch = Robolectric.buildActivity(VideoBatchActivity.class, intent).setup().get();
        // 1100 ms is just past the one-second delay before the batch run starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        VideoDevice.runService();
        return batch;
    }

    @Test
    public void twoMarkedVideosAreCleanedInOneRunAndSavedTogether() throws Exception {
        String a = VideoDevice.video("a.mp4", W, H, FRAMES), b = VideoDevice.video("b.mp4", W, H, FRAMES);
        // A one-element array lets open hand back the screen it creates, and lets the lambdas
        // below read its frame count.
        VideoDevice.Screen[] screen = new VideoDevice.Screen[1];
        VideoRedactActivity redact = VideoRedactActivityTest.open(screen, a, b);
        ViewGroup thumbs = (ViewGroup) redact.findViewById(R.id.ll_gallery);
        for (int i = 0; i < 2; i++) {
            thumbs.getChildAt(i).performClick();
            // The frame count is taken before the thumbnail tap so the wait can tell that the
            // tapped video has been drawn before it is marked.
            int drawn = screen[0].frames;
            waitFor(() -> screen[0].frames > drawn);
            VideoRedactActivityTest.markLogo(redact, i == 0 ? a : b);
        }
        redact.findViewById(R.id.tv_operate).performClick();
        // The redact screen's intent to the batch screen is fed to openBatch unchanged.
        Activity batch = openBatch(shadowOf(redact).getNextStartedActivity());

        View bottom = batch.findViewById(R.id.ll_bottom_layout);
        // The bottom layout appears only when the run ends, which happens asynchronously.
        waitFor(() -> bottom.getVisibility() == View.VISIBLE);
        assertEquals(batch.getString(R.string.redact_save_vip), ((TextView) batch.findViewById(R.id.tv_save)).getText().toString());
        assertEquals(batch.getString(R.string.batch_back), ((TextView) batch.findViewById(R.id.tv_back)).getText().toString());
        ListView list = (ListView) batch.findViewById(R.id.lv_list);
        WatermarkListAdapter rows = (WatermarkListAdapter) list.getAdapter();
        for (int i = 0; i < 2; i++) {
            // State 1 on each row goes with a hidden tv_state.
            assertEquals(1, rows.getItem(i).getState());
            View row = rows.getView(i, null, list);
            // The row shows the file name without its .mp4 extension.
            assertEquals(i == 0 ? "a" : "b", ((TextView) row.findViewById(R.id.tv_item_name)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.tv_state).getVisibility());
        }
        // Each of the two videos has FRAMES frames, so a full run encodes at least 2 * FRAMES.
        assertTrue(VideoDevice.encoded.size() >= 2 * FRAMES);
        for (byte[] frame : VideoDevice.encoded) {
            VideoDevice.assertCleaned(frame);
        }

        batch.findViewById(R.id.tv_save).performClick();
        // Outputs are written to markDir as <name>_mark.mp4, and save copies them into SAVE_DIR
        // under the same names.
        for (String name : new String[]{"a_mark.mp4", "b_mark.mp4"}) {
            File saved = new File(FileUtil.SAVE_DIR, name);
            waitFor(saved::exists);
            // exists can turn true while the copy is still writing, so the test waits until the
            // lengths match before comparing bytes.
            waitFor(() -> saved.length() == new File(FileUtil.markDir, name).length());
            assertArrayEquals(Files.readAllBytes(new File(FileUtil.markDir, name).toPath()), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void cancelStopsTheRunningVideoAndTheRest() throws Exception {
        ArrayList<WaterMarkModel> models = new ArrayList<>();
        for (String name : new String[]{"c", "d"}) {
            WaterMarkModel model = new WaterMarkModel();
            model.setFileType(2);
            model.setPath(VideoDevice.video(name + ".mp4", W, H, FRAMES));
            model.setOutputPath(new File(FileUtil.markDir, name + "_mark.mp4").getPath());
            // A copy of VideoDevice.LOGO is made so the model's list never shares the constant
            // Rect.
            model.setRects(Collections.singletonList(new Rect(VideoDevice.LOGO)));
            models.add(model);
        }
        // A fresh latch of count 1, set before the run; the test releases it only after
        // cancelling.
        VideoDevice.gate = new CountDownLatch(1);
        Activity batch = openBatch(new Intent(RuntimeEnvironment.getApplication(), VideoBatchActivity.class)
                .putParcelableArrayListExtra("key_data", models).putExtra("key_action", 0));
        // Exactly one encoded frame means the first video is part way through.
        waitFor(() -> VideoDevice.encoded.size() == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress text counts items: (1/2) while the first of the two runs.
        assertEquals(batch.getString(R.string.batch_dealing) + "(1/2)", ((TextView) dialog.findViewById(R.id.tv_dealing)).getText().toString());
        dialog.findViewById(R.id.tv_cancel).performClick();
        // The latch is released only after the cancel tap, so the run resumes already cancelled.
        VideoDevice.gate.countDown();

        waitFor(() -> !dialog.isShowing());
        WatermarkListAdapter rows = (WatermarkListAdapter) ((ListView) batch.findViewById(R.id.lv_list)).getAdapter();
        // Both the video that was running and the one not yet started end in state -6.
        assertEquals(-6, rows.getItem(0).getState());
        assertEquals(-6, rows.getItem(1).getState());
        // Fewer than FRAMES frames means the first video stopped part way.
        assertTrue(VideoDevice.encoded.size() < FRAMES);
        // After the cancel, the save button reads batch_redeal.
        assertEquals(batch.getString(R.string.batch_redeal), ((TextView) batch.findViewById(R.id.tv_save)).getText().toString());
        assertFalse(new File(FileUtil.SAVE_DIR, "c_mark.mp4").exists());
    }
}
