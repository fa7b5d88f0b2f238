/*
 * Covers the single-photo flow from album and picker through the redact screen, and supplies the
 * helpers and the LOGO rect that PhotoBatchActivityTest reuses. Photos come from PhotoDevice with
 * LOGO drawn in. markLogo moves a newly added box onto LOGO in view coordinates, and assertCleaned
 * compares the output pixel by pixel with PhotoDevice.gradient. The VipManager licence and the
 * LoginManager user are singleton state set by the tests, so signOut resets both after each one.
 */
package com.pelnemex.watermark.ui.activity;

import static com.pelnemex.watermark.PhotoDevice.runServices;
import static com.pelnemex.watermark.PhotoDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovan.odbc.model.ImageModel;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.watermark.AppStart;
import com.pelnemex.watermark.PhotoDevice;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.account.bean.User;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.ui.adapter.ImageAdapter;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.watermark.ui.widget.cropimg.CropImageView;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobTest {
    /**
     * LOGO is in image pixels: 24 by 16 starting at (140, 50), with its centre at (152, 58).
     */
    static final Rect LOGO = new Rect(140, 50, 164, 66);

    /** The app starts with storage granted and sets its folders up (in this test's storage). */
    @Before
    public void grantStorage() {
        AppStart.launch();
    }

    @After
    public void signOut() {
        VipManager.getInstance().clearLicense();
        // The logout is needed as well as the licence reset, because
        // aPickedPhotoIsCleanedAndSavedBehindTheLicence sets a user to reach the member centre.
        LoginManager.getInstance().logout();
    }

    /** Opens the redact screen on two photos, as the picker hands them on, once the first shows. */
    static RedactActivity openRedact(File first, File second) throws Exception {
        // This is the same key_data_list extra the picker sends.
        Intent toRedact = new Intent().putStringArrayListExtra("key_data_list",
                new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        RedactActivity redact = Robolectric.buildActivity(RedactActivity.class, toRedact).setup().get();
        CropImageView crop = (CropImageView) redact.findViewById(R.id.csv_image);
        // The image loads asynchronously, so the helper returns only once a drawable is set.
        waitFor(() -> crop.getDrawable() != null);
        return redact;
    }

    /** Taps the second photo's thumbnail and waits until it shows. */
    static void showSecond(RedactActivity redact) throws Exception {
        CropImageView crop = (CropImageView) redact.findViewById(R.id.csv_image);
        // The current drawable is kept so that the wait below can spot a change by reference; any
        // new drawable object counts.
        Drawable shown = crop.getDrawable();
        ((LinearLayout) redact.findViewById(R.id.ll_gallery)).getChildAt(1).performClick();
        waitFor(() -> crop.getDrawable() != shown);
    }

    /** Marks the logo on the redact screen's current photo: adds a box and drags it over the logo. */
    static void markLogo(RedactActivity redact, String path) throws Exception {
        CropImageView crop = (CropImageView) redact.findViewById(R.id.csv_image);
        redact.findViewById(R.id.tv_add).performClick();
        runServices();
        // The box just added by tv_add is the last entry in getRectViews.
        Rect box = crop.getRectViews().get(crop.getRectViews().size() - 1).getRect();
        CropInfoCache.CropInfo info = CropInfoCache.getInstance().get(path);
        // The scale is view pixels per image pixel: cropRect is where the image is drawn in the
        // view, and width is its width in image pixels. For example, a cropRect 600 wide over a
        // width of 300 gives 2, so LOGO's centre (152, 58) maps to cropRect.left + 304 and
        // cropRect.top + 116.
        float scale = info.cropRect.width() / (float) info.width;
        // The drag runs from the box's centre to LOGO's centre in view coordinates, which leaves
        // the box over the logo.
        PhotoDevice.drag(crop, box.exactCenterX(), box.exactCenterY(),
                info.cropRect.left + LOGO.exactCenterX() * scale, info.cropRect.top + LOGO.exactCenterY() * scale);
        runServices();
    }

    /** The cleaned photo: inside the marked area it is the gradient again, outside it is untouched. */
    static void assertCleaned(String out, Rect area) {
        Bitmap result = BitmapFactory.decodeFile(out);
        // The marked area must cover the whole logo; otherwise the pixel loop would fail on logo
        // pixels that were left outside the box.
        assertTrue(area.contains(LOGO));
        for (int y = 0; y < PhotoDevice.H; y++) {
            for (int x = 0; x < PhotoDevice.W; x++) {
                int want = PhotoDevice.gradient(x, y), got = result.getPixel(x, y);
                // diff is the largest of the red, green and blue differences; alpha is not
                // compared.
                int diff = Math.max(Math.abs(Color.red(want) - Color.red(got)), Math.max(
                        Math.abs(Color.green(want) - Color.green(got)), Math.abs(Color.blue(want) - Color.blue(got))));
                // Inside the area up to 2 per channel is allowed, because the filled region only
                // approximates the gradient; outside it, any change at all fails. The message
                // gives the coordinates.
                assertTrue(x + "," + y + " differs by " + diff, area.contains(x, y) ? diff <= 2 : diff == 0);
            }
        }
    }

    @Test
    public void aPickedPhotoIsCleanedAndSavedBehindTheLicence() throws Exception {
        // PhotoDevice.Store is registered under the media authority, so the picker's media queries
        // reach it.
        Robolectric.setupContentProvider(PhotoDevice.Store.class, "media");
        File photo = PhotoDevice.photo("beach.png", LOGO);
        // The row puts the photo in bucket id 7, named Camera.
        PhotoDevice.addRow(photo, "7", "Camera", 1700000000L);

        PhotoActivity picker = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gv_grid);
        // The grid fills asynchronously, so the test polls until the single cell exists.
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_radio).performClick();
        View done = picker.findViewById(R.id.tv_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        Intent toRedact = shadowOf(picker).getNextStartedActivity();
        assertEquals(Collections.singletonList(photo.getPath()), toRedact.getStringArrayListExtra("key_data_list"));

        RedactActivity redact = Robolectric.buildActivity(RedactActivity.class, toRedact).setup().get();
        CropImageView crop = (CropImageView) redact.findViewById(R.id.csv_image);
        waitFor(() -> crop.getDrawable() != null);
        markLogo(redact, photo.getPath());
        View operate = redact.findViewById(R.id.tv_operate);
        // The test waits until tv_operate is enabled before tapping it.
        waitFor(operate::isEnabled);
        operate.performClick();
        runServices();
        TextView save = (TextView) redact.findViewById(R.id.tv_save);
        assertEquals(View.VISIBLE, redact.findViewById(R.id.rl_save_layout).getVisibility());
        // The cleaned file's path is carried as the save button's tag.
        String out = (String) save.getTag();
        assertCleaned(out, CropInfoCache.getInstance().get(photo.getPath()).getScaledRects().get(0));

        // Without a licence, save leads to login, or (logged in) to the member centre.
        save.performClick();
        // Save without a licence leads to login while logged out, and to MemberActivity once a
        // user is set.
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(redact).getNextStartedActivity().getComponent().getClassName());
        UserInfo user = new UserInfo();
        user.setUser(new User());
        LoginManager.getInstance().setUser(user, false);
        save.performClick();
        assertEquals(MemberActivity.class.getName(), shadowOf(redact).getNextStartedActivity().getComponent().getClassName());

        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        VipManager.getInstance().setLicense(licence, false);
        save.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SavedPopup);
        // The saved copy lands in FileUtil.MODULE_REDACT under the output's name and is checked
        // pixel by pixel again.
        File saved = new File(FileUtil.MODULE_REDACT, new File(out).getName());
        assertCleaned(saved.getPath(), CropInfoCache.getInstance().get(photo.getPath()).getScaledRects().get(0));
    }

    @Test
    public void aRemovalStillRunningWhenAnotherPhotoIsTappedLeavesThatPhotoShown() throws Exception {
        File first = PhotoDevice.photo("first.png", LOGO);
        File second = PhotoDevice.photo("second.png", LOGO);
        RedactActivity redact = openRedact(first, second);
        CropImageView crop = (CropImageView) redact.findViewById(R.id.csv_image);
        markLogo(redact, first.getPath());

        // A second box starts another removal of the first photo; the second photo is tapped before it ends.
        redact.findViewById(R.id.tv_add).performClick();
        // A second box is added on the first photo, and the switch to the second photo happens
        // before that removal has run.
        showSecond(redact);
        // runServices lets the pending removal of the first photo finish after the switch.
        runServices();
        // The view's tag_data must still name the second photo, with no boxes carried over from
        // the first.
        assertEquals(second.getPath(), crop.getTag(R.id.tag_data));
        assertEquals(0, crop.getRectViews().size());
    }

    @Test
    public void albumsListTheirPhotosWithThePriorFoldersFirst() throws Exception {
        Robolectric.setupContentProvider(PhotoDevice.Store.class, "media");
        File older = PhotoDevice.photo("old.png", LOGO);
        File newer = PhotoDevice.photo("new.png", LOGO);
        // The newer photo goes in bucket 3 (Trips) and the older one in bucket 7 (Camera) with the
        // earlier time.
        PhotoDevice.addRow(newer, "3", "Trips", 1700000500L);
        PhotoDevice.addRow(older, "7", "Camera", 1700000000L);

        AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        ListView list = (ListView) albums.findViewById(R.id.lv_list);
        waitFor(() -> list.getChildCount() == 2);
        // Camera is one of the prior folders (assets/pelnemex.properties), though its photo is older.
        assertEquals("Camera", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("Photos: 1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_count)).getText().toString());
        // The second row is Trips, so the click must pass its bucket id "3".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent toBucket = shadowOf(albums).getNextStartedActivity();
        assertEquals("3", toBucket.getStringExtra("BucketId"));

        // Opened with that intent, the picker lists only bucket 3, whose single photo is the newer
        // one.
        PhotoActivity picker = Robolectric.buildActivity(PhotoActivity.class, toBucket).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gv_grid);
        waitFor(() -> grid.getChildCount() == 1);
        List<ImageModel> items = ((ImageAdapter) grid.getAdapter()).getItems();
        assertEquals(newer.getPath(), items.get(0).mPath);
    }
}
