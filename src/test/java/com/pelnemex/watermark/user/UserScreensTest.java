/*
 * Tests the user centre and the screens it leads to against local passport, licence and feedback
 * servers. The passport and licence servers start once for the class, and their base URLs go into
 * system properties. Every test starts and ends logged out with no licence. logIn signs in at the
 * passport over HTTP and hands the reply's data to the app as a login event. It then waits until
 * the app holds an API token and has made a new licence request. waitFor alternates real sleeps
 * with main-looper idling, because the work finishes on worker threads and HTTP replies.
 */
package com.pelnemex.watermark.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.activity.AccountPolicyActivity;
import com.pelnemex.stub.FeedbackServer;
import com.pelnemex.stub.LicenseServer;
import com.pelnemex.stub.PassportServer;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.AccountRefresher;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.ui.activity.AboutActivity;
import com.pelnemex.watermark.ui.activity.AccountActivity;
import com.pelnemex.watermark.ui.activity.FeedbackActivity;
import com.pelnemex.watermark.ui.activity.MemberActivity;
import com.pelnemex.watermark.ui.activity.UserActivity;
import com.pelnemex.watermark.ui.dialog.WebViewHelper;
import com.pelnemex.watermark.util.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The user centre and the screens it leads to, against the local passport, licence and feedback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * The servers are static so that the class-level start and stop can reach them.
     */
    private static final LicenseServer licenseServer = new LicenseServer();
    private static final PassportServer passportServer = new PassportServer();
    /**
     * The data object from the latest logIn, read later for the nickname, tokens and uid.
     */
    private JSONObject login;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception {
        // Each start() result goes into a system property before any test runs.
        System.setProperty("pelnemex.license.url", licenseServer.start());
        System.setProperty("pelnemex.passport.url", passportServer.start());
    }

    @AfterClass
    public static void stopServers() {
        licenseServer.stop();
        passportServer.stop();
        // Clearing the properties keeps other test classes from seeing these URLs.
        System.clearProperty("pelnemex.license.url");
        System.clearProperty("pelnemex.passport.url");
    }

    /**
     * The same reset runs before and after each test, so no login or licence leaks between tests.
     */
    @Before
    @After
    public void loggedOut() {
        LoginManager.getInstance().logout();
        VipManager.getInstance().clearLicense();
    }

    /** Signs in at the passport as the account module does and hands its login data to the app as a login event. */
    private void logIn() throws Exception {
        // The sign-in posts provider, unique_id and access_token as a form to /sessions and reads
        // the whole body as a string.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(passportServer.url() + "/sessions").post(new FormBody.Builder()
                .add("provider", "google").add("unique_id", "ann").add("access_token", "t").build()).build()).execute().body().string();
        login = new JSONObject(reply).getJSONObject("data");
        // The licence request count is taken before the login event, so the wait below needs a
        // request caused by this login.
        final int licenceRequests = licenseServer.requestCount();
        // The refresher is started before the event is dispatched.
        AccountRefresher.getInstance().start();
        AccountObservable.getInstance().dispatchEvent(login.toString());
        // The app exchanges the identity token at the passport and asks the licence server.
        waitFor(() -> LoginManager.getInstance().getCurrentUser().getAs_api_token() != null
                && licenseServer.requestCount() > licenceRequests);
    }

    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // 600 ms of main-looper time is run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Lets worker threads and HTTP replies run until done holds, for up to 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms give about 10 s of real time. Each round also idles the main
        // looper.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The final call fails the test if the condition still does not hold.
        assertTrue(done.call());
    }

    private static String nextScreen(Activity activity) {
        // Reading the next started activity takes it off the queue, so each call sees the start
        // caused by the latest click.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void userCentreRoutesLoggedOutToLoginAndLoggedInToAccountAndMember() throws Exception {
        UserActivity loggedOut = open(UserActivity.class);
        // Logged out, the name field shows the click-to-login text, and the portrait and buy rows
        // lead to login.
        assertEquals(loggedOut.getString(R.string.user_click_login), ((TextView) loggedOut.findViewById(R.id.tv_user_name)).getText().toString());
        loggedOut.findViewById(R.id.iv_user_portrait).performClick();
        assertEquals(AccountLoginActivity.class.getName(), nextScreen(loggedOut));
        loggedOut.findViewById(R.id.rl_buy).performClick();
        assertEquals(AccountLoginActivity.class.getName(), nextScreen(loggedOut));

        logIn();
        idle();
        // The same activity, not reopened, now shows the nickname from the login reply.
        assertEquals(login.getJSONObject("user").getString("nickname"), ((TextView) loggedOut.findViewById(R.id.tv_user_name)).getText().toString());
        loggedOut.findViewById(R.id.iv_user_portrait).performClick();
        assertEquals(AccountActivity.class.getName(), nextScreen(loggedOut));
        loggedOut.findViewById(R.id.rl_buy).performClick();
        assertEquals(MemberActivity.class.getName(), nextScreen(loggedOut));
        loggedOut.findViewById(R.id.rl_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextScreen(loggedOut));
        loggedOut.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextScreen(loggedOut));
    }

    @Test
    public void memberCentreWithRefusedLicenceShowsPlansAndOpensCheckout() throws Exception {
        logIn();
        final int before = licenseServer.requestCount();
        MemberActivity member = open(MemberActivity.class);
        // Opening the member page must cause a new licence request.
        waitFor(() -> licenseServer.requestCount() > before);
        // The extra real sleep and idle let the licence reply be handled on the main thread before
        // the page is checked.
        Thread.sleep(300);
        idle();
        // The licence server gives no licence here, so the page shows the privilege hint and the
        // buy layout.
        assertNull(VipManager.getInstance().getCurrentLicense());
        assertEquals(member.getString(R.string.member_privilege), ((TextView) member.findViewById(R.id.tv_vip_hint)).getText().toString());
        assertEquals(View.VISIBLE, member.findViewById(R.id.ll_vip_buy_layout).getVisibility());

        member.findViewById(R.id.tv_buy_now).performClick();
        Intent checkout = shadowOf(member).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        // The checkout is a view intent whose URI must hold the product parameter.
        assertTrue(checkout.getDataString(), checkout.getDataString().contains("PRODS=21988876"));
    }

    @Test
    public void accountPageShowsTheUserAndLogoutClearsUserAndLicence() throws Exception {
        logIn();
        LicenseInfo lifetime = new LicenseInfo();
        lifetime.setPassport_license_type("lifetime");
        // A lifetime licence is set so that clearing it on logout can be seen.
        VipManager.getInstance().setLicense(lifetime, false);
        AccountActivity account = open(AccountActivity.class);
        android.webkit.WebView webView = account.findViewById(R.id.fwv_webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_asset/account/index.html?lang="));
        // The page URL starts with the bundled account page and a lang parameter and ends with the
        // identity token and API token from the login reply.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&token=" + login.getString("identity_token") + "&apitoken=" + login.getString("api_token")));

        // The bridge is registered under the name "account".
        WebViewHelper.JsBridge bridge = (WebViewHelper.JsBridge) shadowOf(webView).getJavascriptInterface("account");
        assertTrue(bridge.getData().contains(login.getJSONObject("user").getString("uid")));
        // onLogout must log out, drop the licence and finish the activity.
        bridge.onLogout();
        idle();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertNull(VipManager.getInstance().getCurrentLicense());
        assertTrue(account.isFinishing());
    }

    @Test
    public void accountPageKeepsToTheBundledPagesAndJumpsOnTheMainThread() throws Exception {
        AccountActivity account = open(AccountActivity.class);
        android.webkit.WebView webView = account.findViewById(R.id.fwv_webView);
        // The bundled page reads no other origin.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // A link to a web site does not load into the page that carries the account bridge.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        // The bundled page's own routes are not overridden and load in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/account/index.html#/bind?lang=en"));

        // The page's jump arrives on the bridge thread; the web view loads it on the main thread.
        final WebViewHelper.JsBridge bridge = (WebViewHelper.JsBridge) shadowOf(webView).getJavascriptInterface("account");
        String shown = shadowOf(webView).getLastLoadedUrl();
        // The arguments ("", "account", "bind", "lang=en") are expected to load
        // index.html#/bind?lang=en.
        Thread page = new Thread(() -> bridge.onWebJump("", "account", "bind", "lang=en"));
        page.start();
        page.join();
        // Right after the bridge thread ends, the URL is unchanged, because the load was posted to
        // the main looper.
        assertEquals(shown, shadowOf(webView).getLastLoadedUrl());
        idle();
        assertEquals("file:///android_asset/account/index.html#/bind?lang=en", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void feedbackChecksItsFieldsThenSendsTextAndZippedLogs() throws Exception {
        FeedbackServer feedbackServer = new FeedbackServer();
        // A per-test feedback server stores submissions in a temporary folder, and its property is
        // cleared in finally.
        final File store = folder.newFolder();
        System.setProperty("pelnemex.feedback.url", feedbackServer.start(store));
        try {
            FileUtil.ensureDir(FileUtil.logDir);
            // A log file is written first so the sent zip has something to include.
            Files.write(new File(FileUtil.logDir, "running_log.txt").toPath(), "log line".getBytes(StandardCharsets.UTF_8));
            FeedbackActivity feedback = open(FeedbackActivity.class);
            EditText email = feedback.findViewById(R.id.et_email);
            final EditText content = feedback.findViewById(R.id.et_content);
            View send = feedback.findViewById(R.id.tv_right);

            content.setText("It works");
            send.performClick();
            idle();
            // Content without an email gives the empty-field toast.
            assertEquals(feedback.getString(R.string.feedback_toast_no_null), ShadowToast.getTextOfLatestToast());
            email.setText("ann.example.com");
            send.performClick();
            idle();
            assertEquals(feedback.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast());
            // After both rejections the store is still empty, so nothing was sent.
            assertEquals(0, store.list().length);

            email.setText("ann@example.com");
            send.performClick();
            // The content field being cleared marks a finished send.
            waitFor(() -> content.getText().length() == 0);
            // The first submission is stored in a folder named "1".
            File received = new File(store, "1");
            assertEquals("ann@example.com", new String(Files.readAllBytes(new File(received, "email.txt").toPath()), StandardCharsets.UTF_8));
            assertEquals("It works", new String(Files.readAllBytes(new File(received, "content.txt").toPath()), StandardCharsets.UTF_8));
            File[] zips = received.listFiles((dir, name) -> name.endsWith(".zip"));
            assertEquals(1, zips.length);
            try (ZipFile zip = new ZipFile(zips[0])) {
                // The zip holds the log folder's own name as a directory with running_log.txt
                // inside.
                assertTrue(zip.getEntry(new File(FileUtil.logDir).getName() + "/running_log.txt") != null);
            }
            assertEquals(feedback.getString(R.string.feedback_toast_success_hint), ShadowToast.getTextOfLatestToast());
        } finally {
            feedbackServer.stop();
            System.clearProperty("pelnemex.feedback.url");
        }
    }

    @Test
    public void aboutOpensThePolicyPages() {
        AboutActivity about = open(AboutActivity.class);
        about.findViewById(R.id.tv_terms_service).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(AccountPolicyActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(about.getString(R.string.terms_of_service), terms.getStringExtra("title_key"));
        // The terms page is opened with the terms title and a URL ending in /terms.
        assertTrue(terms.getStringExtra("url_key").endsWith("/terms"));
    }
}
