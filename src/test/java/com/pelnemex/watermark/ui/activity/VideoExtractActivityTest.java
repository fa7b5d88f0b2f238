/*
 * Each test copies a share link to the clipboard, opens VideoExtractActivity, which pastes it into
 * et_url, taps extract and waits for loading to end. It then checks the player or the error
 * layout, or saves and watches tv_download_progress. setUp starts a local HttpServer on a free
 * port and an ExtractServer, whose address reaches the app through the pelnemex.extract.url system
 * property. tearDown stops both servers and clears the licence. The file's own waitFor keeps
 * idling the main looper while it polls, because downloads finish on other threads.
 */
package com.pelnemex.watermark.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.stub.ExtractServer;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The extract screen against the local extraction stand-in and a local site whose pages link a
 * video (/share/clip), a video cut short (/share/broken), a video that is not found (/share/gone),
 * a video whose address has a slash in its query (/share/tracked) or none (/share/none).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExtractActivityTest {

    /**
     * The buffer holds 200,000 bytes, refilled in setUp from Random(7), so every test serves the
     * same content and saved files can be compared byte for byte.
     */
    private static final byte[] VIDEO = new byte[200_000];

    private HttpServer site;
    private ExtractServer extractServer;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(VIDEO);
        // Port 0 asks for a free port; links are built later from getAddress().getPort().
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The name is the last path segment: /share/clip gives clip, and /media/clip.mp4 gives
            // clip.mp4.
            String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            boolean media = exchange.getRequestURI().getPath().startsWith("/media/");
            // The gone video is not found; the tracked page's video has a slash in its query.
            boolean missing = "gone.mp4".equals(name);
            // Only the tracked page's video source gets the query ?from=/feed/home.
            String query = "tracked".equals(name) ? "?from=/feed/home" : "";
            // gone.mp4 returns a 404 text body, any /media/ path returns VIDEO, the none page has
            // no video, and every other page links /media/<name>.mp4 plus the query.
            byte[] body = missing ? "<h1>Not Found</h1>".getBytes(StandardCharsets.UTF_8) : media ? VIDEO
                    : ("none".equals(name) ? "<p>Nothing to watch</p>"
                    : "<video controls><source src=\"/media/" + name + ".mp4" + query + "\"></video>").getBytes(StandardCharsets.UTF_8);
            // The announced length is always the full body, including for the broken video.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The broken video stops after 1,000 of its announced bytes: closing then throws, and
            // the server drops the connection.
            out.write(body, 0, "broken.mp4".equals(name) ? 1000 : body.length);
            out.flush();
            out.close();
        });
        site.start();
        extractServer = new ExtractServer();
        // The extraction service is found through this property, which is set to the address
        // ExtractServer.start returns.
        System.setProperty("pelnemex.extract.url", extractServer.start());
        // The device's player: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        site.stop(0);
        extractServer.stop();
        VipManager.getInstance().clearLicense();
    }

    @Test
    public void aCopiedLinkIsPlayedAndSavedIntoTheVideoFolderForAMember() throws Exception {
        File saved = new File(FileUtil.videoDir, "clip.mp4");
        // Any file left by an earlier run is removed so that the exists checks start from nothing.
        saved.delete();
        Activity activity = open("clip");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_video).getVisibility());
        View play = activity.findViewById(R.id.tv_play);
        // The play button shows once the media player is ready, which the provider set above makes
        // a one-second source.
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());

        // No licence, logged out: save leads to login and downloads nothing.
        VipManager.getInstance().clearLicense();
        LoginManager.getInstance().logout();
        activity.findViewById(R.id.tv_save).performClick();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(saved.exists());

        giveLicence();
        // On success the overlay text ends at Download finished.
        saveAndConfirm(activity, "Download finished");
        // The saved file must hold all of VIDEO.
        assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aPageWithoutAVideoShowsTheErrorLayout() throws Exception {
        Activity activity = open("none");
        assertErrorLayout(activity);
    }

    /** The error layout shows, with no player and no save button. */
    private static void assertErrorLayout(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_video).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_save).getVisibility());
    }

    @Test
    public void aFailedDownloadDeletesThePartialFileAndReportsIt() throws Exception {
        giveLicence();
        Activity activity = open("broken");
        saveAndConfirm(activity, "Download failed");
        // After the cut-short download, no partial file may remain.
        assertFalse(new File(FileUtil.videoDir, "broken.mp4").exists());
    }

    @Test
    public void aVideoThatIsNotFoundIsReportedAsFailedAndNotSaved() throws Exception {
        File saved = new File(FileUtil.videoDir, "gone.mp4");
        saved.delete();
        giveLicence();
        Activity activity = open("gone");
        saveAndConfirm(activity, "Download failed");
        assertFalse(saved.exists());
    }

    @Test
    public void aVideoAddressWithASlashInItsQueryIsSavedUnderItsOwnName() throws Exception {
        File saved = new File(FileUtil.videoDir, "tracked.mp4");
        saved.delete();
        giveLicence();
        Activity activity = open("tracked");
        // The test expects the file to be named tracked.mp4, taken from the path, and not from the
        // part of the query after its last slash.
        saveAndConfirm(activity, "Download finished");
        assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anExtractionReplyThatIsAWebPageShowsTheErrorLayout() throws Exception {
        // The extraction address answers with the site's HTML page instead of JSON.
        System.setProperty("pelnemex.extract.url", "http://127.0.0.1:" + site.getAddress().getPort() + "/share/none");
        // The extraction request now gets HTML in reply, which must lead to the error layout.
        Activity activity = open("clip");
        assertErrorLayout(activity);
    }

    private static void giveLicence() {
        LicenseInfo licence = new LicenseInfo();
        licence.setPassport_license_type("lifetime");
        VipManager.getInstance().setLicense(licence, false);
    }

    /** Copies the page's share link, opens the screen (which pastes it) and extracts. */
    private Activity open(String page) throws Exception {
        String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/share/" + page;
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is embedded in other text; the screen must pull out just the URL, as the assert
        // below checks.
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "Watch this: " + link));
        Activity activity = Robolectric.buildActivity(VideoExtractActivity.class).setup().get();
        // Idling runs the paste that the screen posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, ((TextView) activity.findViewById(R.id.et_url)).getText().toString());
        activity.findViewById(R.id.tv_extract).performClick();
        // ll_loading turning GONE marks the end of extraction, whether it succeeded or not.
        waitFor(() -> activity.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        return activity;
    }

    /** Saves, accepts the off-Wi-Fi question and waits for the overlay's final text. */
    private void saveAndConfirm(Activity activity, String result) throws Exception {
        activity.findViewById(R.id.tv_save).performClick();
        // Save first asks about downloading off Wi-Fi; the test waits for that dialog to show
        // before confirming it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        TextView progress = (TextView) activity.findViewById(R.id.tv_download_progress);
        waitFor(() -> result.equals(progress.getText().toString()));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, each one idling the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assert turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }
}
