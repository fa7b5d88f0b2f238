/*
 * Drives the app's start-up screens under Robolectric and checks what they do. It covers the
 * launcher chain ending on HomeActivity with working entries, and how WelcomeActivity and
 * HomeActivity react to the permission screen's two results. It also covers the clean-up of old
 * files in the temp folder and which channel ends up in AppConfig. Several tests build on
 * AppStart.launch and PhotoDevice.waitFor. Results are fed back with receiveResult on the intent
 * the screen itself started: RESULT_CANCELED means granted, and RESULT_FIRST_USER means the user
 * left without the permission.
 */
package com.pelnemex.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.melvovan.channel.util.ChannelUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.time.TimeUtil;
import com.pelnemex.permission.ui.PermissionsActivity;
import com.pelnemex.watermark.ui.activity.HomeActivity;
import com.pelnemex.watermark.ui.activity.PhotoActivity;
import com.pelnemex.watermark.ui.activity.UserActivity;
import com.pelnemex.watermark.ui.activity.VideoActivity;
import com.pelnemex.watermark.ui.activity.WelcomeActivity;
import com.pelnemex.watermark.util.AppConfig;
import com.pelnemex.watermark.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesHomeWithItsEntries() {
        Activity home = AppStart.launch();
        assertTrue(home instanceof HomeActivity);
        List<String> texts = AppStart.visibleTexts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Photo", "Video", "Me")));
        // The two arrays are paired by index: clicking entries[i] must start screens[i].
        int[] entries = {R.id.tv_picture, R.id.tv_video, R.id.rl_user};
        Class<?>[] screens = {PhotoActivity.class, VideoActivity.class, UserActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            // Each click's intent is consumed here, so the next round reads only the following
            // click's.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void welcomeActsOnThePermissionScreensResult() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        // With storage not granted, Welcome opens the permission screen during setup; that one
        // intent is reused for both results below.
        Intent request = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());

        // Granted (RESULT_CANCELED): the app finishes its set-up, the folders exist, and its log
        // writes each line once and carries the manifest's build date.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // receiveResult hands the original request back, so the request code matches what Welcome
        // asked for.
        shadowOf(welcome).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(new File(FileUtil.tempDir).isDirectory());
        AppLogger.info("after the grant");
        File log = new File(FileUtil.rootDir, TimeUtil.getDateString() + "/running_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences. For example, "a X b" split on X gives two parts, which is one
        // occurrence; exactly one means the line was not written twice.
        assertEquals(1, text.split("after the grant", -1).length - 1);
        assertTrue(text, text.contains("1.0 code=12026-12-15"));
        assertFalse(welcome.isFinishing());

        // "Exit" (RESULT_FIRST_USER) with storage still denied closes the app.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(welcome).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        assertTrue(welcome.isFinishing());
        // The exit is detected as a message with what 0 waiting on the application's handler.
        assertTrue(((GlobalApplication) welcome.getApplication()).handler.hasMessages(0));
    }

    @Test
    public void homeExitsOnlyWhenStorageIsStillMissing() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent request = null;
        // The request may arrive after setup returns, so the test polls every 20 ms for at most
        // 100 tries, about two seconds.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
            request = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());
        GlobalApplication app = (GlobalApplication) home.getApplication();
        // A granted result must leave nothing queued; only the exit result may queue the message.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(app.handler.hasMessages(0));
        shadowOf(home).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        assertTrue(app.handler.hasMessages(0));
    }

    @Test
    public void homeDeletesExpiredFilesAndKeepsFreshOnes() throws Exception {
        // Launching first runs the app's set-up, which creates the temp folder.
        AppStart.launch();
        File dir = new File(FileUtil.tempDir, "day");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old.png");
        File fresh = new File(FileUtil.tempDir, "fresh.png");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Two days back in milliseconds: 2 * 24 * 3600 * 1000 = 172800000, with the L making the
        // product a long.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        // A second HomeActivity runs the clean-up with the files now in place; it finishes later,
        // so waitFor polls until the emptied folder is gone.
        Robolectric.buildActivity(HomeActivity.class).setup();
        PhotoDevice.waitFor(() -> !dir.exists());
        assertFalse(old.exists());
        // The emptied day folder goes too, while fresh.png, modified just now, stays.
        assertFalse(dir.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void theSavedChannelWinsOverTheManifests() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // With nothing saved yet, both the configured category and ChannelUtil report the
        // manifest's channel.
        assertEquals("official", AppConfig.category);
        assertEquals("official", ChannelUtil.getChannel(app));
        ChannelUtil.saveChannel(app, "store");
        // initApp runs again so the channel is read anew, and the saved value replaces the
        // manifest's.
        app.initApp();
        assertEquals("store", AppConfig.category);
    }
}
