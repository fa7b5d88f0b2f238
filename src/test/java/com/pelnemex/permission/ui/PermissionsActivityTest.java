/*
 * Checks under Robolectric that the permission screen reports a denial as the user leaving without
 * the permission. A plain activity starts the screen, the intent it started is used to build the
 * screen itself, and a denied result is fed straight into its permission callback.
 */
package com.pelnemex.permission.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void aDenialWithoutTheSecondDialogIsNotReportedAsGranted() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Going through start rather than a hand-made intent keeps the test on the extras the
        // screen really reads.
        PermissionsActivity.start(caller, false, 7, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent request = shadowOf(caller).getNextStartedActivity();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();

        // One denied result for request code 0; the screen must finish at once rather than wait
        // for anything further.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        // 0 (RESULT_CANCELED) is this screen's "all granted"; the callers read RESULT_FIRST_USER as
        // the user leaving with the permission still missing.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
    }
}
