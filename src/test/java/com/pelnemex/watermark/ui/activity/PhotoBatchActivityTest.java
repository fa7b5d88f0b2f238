/*
 * Drives the photo batch screen under Robolectric and checks its buttons, its cleaned output files
 * and what save does. Each test builds a list of WaterMarkModel items, either from the intent the
 * redact screen sends or by hand. It starts PhotoBatchActivity through runBatch, which advances
 * the main looper by one second and then calls runServices. The VipManager licence is singleton
 * state that one test sets and others must not inherit, so it is cleared after every test.
 * AppStart.launch runs before each test.
 */
package com.pelnemex.watermark.ui.activity;

import static com.pelnemex.watermark.PhotoDevice.runServices;
import static com.pelnemex.watermark.PhotoDevice.waitFor;
import static com.pelnemex.watermark.ui.activity.PhotoJobTest.LOGO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.PhotoDevice;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.ui.dialog.PhotoBatchDialog;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class PhotoBatchActivityTest {

    @Before
    public void grantStorage() {
        AppStart.launch();
    }

    /**
     * VipManager is a singleton, so without this a lifetime licence set in one test would change
     * the save button text and flow of the next.
     */
    @After
    public void signOut() {
        VipManager.getInstance().clearLicense();
    }

    /** Starts the batch screen as the redact screen does; its run starts after 1 s. */
    private static PhotoBatchActivity runBatch(Intent intent) throws Exception {
        PhotoBatchActivity batch = Robolectric.buildActivity(PhotoBatchActivity.class, intent).setup().get();
        // The batch run is posted with a delay, so the main looper is moved forward one second to
        // let it fire; runServices then executes the started work so callers can assert on output
        // files at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runServices();
        return batch;
    }

    private static String text(PhotoBatchActivity batch, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) batch.findViewById(id)).getText().toString();
    }

    @Test
    public void twoMarkedPhotosAreCleanedInOneRunAndSavedTogether() throws Exception {
        File first = PhotoDevice.photo("first.png", LOGO);
        File second = PhotoDevice.photo("second.png", LOGO);
        // markLogo acts on whichever photo is shown, so the first photo is marked before
        // showSecond switches the display to the second.
        RedactActivity redact = PhotoJobTest.openRedact(first, second);
        PhotoJobTest.markLogo(redact, first.getPath());
        PhotoJobTest.showSecond(redact);
        PhotoJobTest.markLogo(redact, second.getPath());
        redact.findViewById(R.id.tv_operate).performClick();
        // With marks on two photos, tv_operate starts the batch screen; with one photo,
        // PhotoJobTest shows it cleaned in place on the redact screen.
        Intent toBatch = shadowOf(redact).getNextStartedActivity();
        assertEquals(PhotoBatchActivity.class.getName(), toBatch.getComponent().getClassName());

        PhotoBatchActivity batch = runBatch(toBatch);
        // The progress dialog is still up right after the run, and it only closes after the
        // further one-second idle below.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The models come from the intent the redact screen built, so their output paths are the
        // files the batch run wrote.
        List<WaterMarkModel> models = toBatch.getParcelableArrayListExtra("key_data");
        for (int i = 0; i < 2; i++) {
            String path = models.get(i).getPath();
            // Each output is checked against the first scaled rect that CropInfoCache recorded for
            // that source path.
            PhotoJobTest.assertCleaned(models.get(i).getOutputPath(), CropInfoCache.getInstance().get(path).getScaledRects().get(0));
        }
        assertEquals(View.VISIBLE, batch.findViewById(R.id.ll_bottom_layout).getVisibility());
        // Without a licence, save reads redact_save_no_vip, and back reads batch_back because no
        // item failed.
        assertEquals(batch.getString(R.string.redact_save_no_vip), text(batch, R.id.tv_save));
        assertEquals(batch.getString(R.string.batch_back), text(batch, R.id.tv_back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());

        batch.findViewById(R.id.tv_save).performClick();
        // A tap without a licence only opens the login screen; the licence is set before the
        // second tap.
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(batch).getNextStartedActivity().getComponent().getClassName());
        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        VipManager.getInstance().setLicense(licence, false);
        batch.findViewById(R.id.tv_save).performClick();
        // The copy finishes off the main thread, so this polls until the SavedPopup is the latest
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SavedPopup);
        for (WaterMarkModel model : models) {
            // Each saved copy keeps its output file's name inside FileUtil.SAVE_DIR.
            assertTrue(new File(FileUtil.SAVE_DIR, new File(model.getOutputPath()).getName()).exists());
        }
    }

    @Test
    public void aFailedItemLeadsToTheRerunOfItAlone() throws Exception {
        File good = PhotoDevice.photo("good.png", LOGO);
        File bad = new File(good.getParent(), "bad.png");
        byte[] png = Files.readAllBytes(good.toPath());
        // Only the first 40 bytes of a valid PNG are kept, so the file starts like a PNG but
        // cannot be decoded, and that item fails.
        Files.write(bad.toPath(), Arrays.copyOf(png, 40));
        ArrayList<WaterMarkModel> models = new ArrayList<>();
        for (File photo : new File[]{good, bad}) {
            WaterMarkModel model = new WaterMarkModel();
            model.setFileType(1);
            model.setPath(photo.getPath());
            model.setOutputPath(FileUtil.TEMP_DIR + "/" + photo.getName());
            // The box spans 130..174 by 40..76, which holds LOGO (140..164 by 50..66) with a
            // 10-pixel margin on every side.
            model.setRects(Arrays.asList(new Rect(130, 40, 174, 76)));
            models.add(model);
        }
        // The intent is built by hand with the two extras the batch screen reads, so the redact
        // screen is not involved.
        PhotoBatchActivity batch = runBatch(new Intent().putParcelableArrayListExtra("key_data", models).putExtra("key_action", 0));
        // A single failed item turns the back button into batch_redeal.
        assertEquals(batch.getString(R.string.batch_redeal), text(batch, R.id.tv_back));

        batch.findViewById(R.id.tv_back).performClick();
        // Tapping batch_redeal starts a service rather than an activity, and its key_data list
        // holds only the failed item.
        Intent rerun = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        List<WaterMarkModel> again = rerun.getParcelableArrayListExtra("key_data");
        assertEquals(1, again.size());
        assertEquals(bad.getPath(), again.get(0).getPath());

        // Once it is readable, the re-run cleans it and leaves save and back home.
        PhotoDevice.photo("bad.png", LOGO);
        // runServices executes that re-run service, which now sees a full bad.png.
        runServices();
        assertTrue(new File(FileUtil.TEMP_DIR, "bad.png").exists());
        // With no failures left, back returns to batch_back.
        assertEquals(batch.getString(R.string.batch_back), text(batch, R.id.tv_back));
    }

    @Test
    public void aSecondSaveTapWhileTheFirstSaveWaitsCopiesNothingTwice() throws Exception {
        ArrayList<WaterMarkModel> models = new ArrayList<>();
        for (String name : new String[]{"one.png", "two.png"}) {
            WaterMarkModel model = new WaterMarkModel();
            model.setFileType(1);
            model.setPath(PhotoDevice.photo(name, LOGO).getPath());
            model.setOutputPath(FileUtil.TEMP_DIR + "/" + name);
            model.setRects(Arrays.asList(new Rect(130, 40, 174, 76)));
            models.add(model);
        }
        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        // The licence is set before the screen opens, so save reads redact_save_vip and goes
        // straight to copying.
        VipManager.getInstance().setLicense(licence, false);
        PhotoBatchActivity batch = runBatch(new Intent().putParcelableArrayListExtra("key_data", models).putExtra("key_action", 0));
        assertEquals(batch.getString(R.string.redact_save_vip), text(batch, R.id.tv_save));

        // The pool is busy, so the first save has not started when save is tapped again.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPool.getInstance();
        // One count per pool thread: each blocker counts down once it runs, so busy.await returns
        // only when every thread is held.
        CountDownLatch busy = new CountDownLatch(pool.getMaximumPoolSize());
        CountDownLatch free = new CountDownLatch(1);
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            pool.execute(() -> {
                busy.countDown();
                try {
                    // Each blocker holds its thread until free is released, so both save taps
                    // below are queued before any copy starts.
                    free.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        busy.await();
        batch.findViewById(R.id.tv_save).performClick();
        batch.findViewById(R.id.tv_save).performClick();
        free.countDown();
        // The test waits for the popup and also for every submitted task, blockers and copies
        // alike, to finish, so a late second copy cannot slip past the count below.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SavedPopup && pool.getCompletedTaskCount() == pool.getTaskCount());

        // presenter is a private field, so it is read by reflection; a savedPaths size of 2 means
        // each of the two models was saved once despite the two taps.
        Field presenter = PhotoBatchActivity.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        assertEquals(2, ((PhotoBatchDialog) presenter.get(batch)).savedPaths.size());
    }
}
