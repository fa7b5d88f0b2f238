/*
 * Drives the account activities under Robolectric against a local passport server and a license
 * server, whose base URLs setUp puts in system properties before any screen is built. Each test
 * builds a screen, types into its fields and clicks, then waits on the main looper until the
 * activity finishes or an error text appears. It then checks LoginManager's current user or the
 * forms the server recorded. The call helper talks to the server directly to make or log in
 * accounts outside the UI, and captcha polls the server for the code the screen asked it to send.
 */
package com.pelnemex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.account.ui.activity.AccountBindActivity;
import com.pelnemex.account.ui.activity.AccountChangePwdActivity;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.activity.AccountRegisterActivity;
import com.pelnemex.stub.LicenseServer;
import com.pelnemex.stub.PassportServer;
import com.pelnemex.watermark.account.AccountRefresher;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.bean.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The account screens, started as their callers start them, against the local passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final PassportServer passport = new PassportServer();
    private final LicenseServer license = new LicenseServer();
    /**
     * Captured at construction so tearDown can restore it, because several tests change the
     * JVM-wide default locale to pick a region's login page.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Must be set before the first screen is built so the app's requests reach this server;
        // start returns the server's base URL.
        System.setProperty("pelnemex.passport.url", passport.start());
        System.setProperty("pelnemex.license.url", license.start());
        // LoginManager is a singleton that outlives a test, so any user left by an earlier test is
        // cleared before each one, or later null checks on the current user would fail.
        LoginManager.getInstance().logout();
        AccountRefresher.getInstance().start();
    }

    @After
    public void tearDown() {
        // Restored first, so a test that failed mid-way still leaves the default locale as it
        // found it.
        Locale.setDefault(locale);
        passport.stop();
        license.stop();
    }

    @Test
    public void passwordLoginStoresTheUserAndClosesTheScreen() throws Exception {
        // Makes the account through the API so the test covers only the login page; the fields go
        // as name/value pairs, and the repeated password is the form's confirmation.
        call("/users", "email", "ann@mail.test", "password", "secret1", "password2", "secret1");
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        // tv_right moves the login screen from its password-less page to its password page.
        click(login, R.id.tv_right);
        type(login, R.id.et_account, "ann@mail.test");
        type(login, R.id.et_password, "secret1");
        click(login, R.id.tv_login);
        assertLoggedIn(login, "ann@mail.test");
    }

    @Test
    public void phoneCaptchaLoginInChina() throws Exception {
        // With the Chinese locale the screen opens on the phone page, so et_phone can be typed
        // into without switching tabs.
        Locale.setDefault(Locale.CHINA);
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800138000");
        click(login, R.id.tv_get);
        // The code is read from the server only after the tv_get click has made the screen request
        // it, which captcha waits for.
        type(login, R.id.et_captcha, captcha("13800138000"));
        click(login, R.id.tv_login);
        // The server's answer comes back asynchronously, so the check is polled until the screen
        // closes itself.
        waitFor(() -> login.isFinishing());
        assertEquals("13800138000", LoginManager.getInstance().getCurrentUser().getUser().getTelephone());
    }

    @Test
    public void captchaLoginSendsTheBrandTheCaptchaWasIssuedFor() throws Exception {
        // AccountManager's brand is global, so it is saved here and put back in the finally block
        // for the tests that follow.
        String brand = AccountManager.getInstance().getBrand();
        AccountManager.getInstance().setBrand("Watermark Remover");
        try {
            Locale.setDefault(Locale.CHINA);
            Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
            type(login, R.id.et_phone, "13900139000");
            click(login, R.id.tv_get);
            type(login, R.id.et_captcha, captcha("13900139000"));
            click(login, R.id.tv_login);
            waitFor(() -> login.isFinishing());
            Map<String, String> captchaLogin = null;
            // Keeps the last /sessions form that carries a captcha field; if none does,
            // captchaLogin stays null and the assertion below fails with a NullPointerException.
            for (Map<String, String> form : passport.formsAt("/sessions")) {
                captchaLogin = form.containsKey("captcha") ? form : captchaLogin;
            }
            // The first form posted to /captchas is the code request, and it must carry the same
            // brand as the login that uses the code.
            assertEquals("Watermark Remover", passport.formsAt("/captchas").get(0).get("brand"));
            assertEquals("Watermark Remover", captchaLogin.get("brand"));
        } finally {
            AccountManager.getInstance().setBrand(brand);
        }
    }

    @Test
    public void emailCaptchaLogin() throws Exception {
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        // Switches the password-less page from phone to email, which needs no region change.
        click(login, R.id.tv_tab_email);
        type(login, R.id.et_email, "bob@mail.test");
        click(login, R.id.tv_get);
        type(login, R.id.et_captcha, captcha("bob@mail.test"));
        click(login, R.id.tv_login);
        assertLoggedIn(login, "bob@mail.test");
    }

    @Test
    public void registerByEmailThenLogIn() throws Exception {
        Activity register = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        click(register, R.id.tv_tab_email);
        type(register, R.id.et_email, "cy@mail.test");
        type(register, R.id.et_password, "secret3");
        type(register, R.id.et_confirm_password, "secret3");
        click(register, R.id.tv_login);
        waitFor(() -> register.isFinishing());
        // A status of "1" from a direct login with the typed password shows that the account was
        // made with that password.
        assertEquals("1", call("/sessions", "email", "cy@mail.test", "password", "secret3").getString("status"));
    }

    @Test
    public void pickedCountryCodeReachesTheLoginPage() throws Exception {
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        click(login, R.id.ll_country_code);
        // The picker is built from the very intent the login screen started, so it gets the same
        // extras and request the screen sent.
        Intent picker = shadowOf(login).getNextStartedActivity();
        Activity area = Robolectric.buildActivity(AccountCountryAreaActivity.class, picker).setup().get();
        // "united k" must narrow the list to exactly one country, checked just below.
        type(area, R.id.et_search, "united k");
        ListView list = area.findViewById(R.id.lv_country_code);
        assertEquals(1, list.getAdapter().getCount());
        // Clicks row 0 with no view and an id of 0; the picker must close and the login screen
        // must then show that row's code.
        list.performItemClick(null, 0, 0);
        assertTrue(area.isFinishing());
        assertEquals("+44", text(login, R.id.tv_country_code));
    }

    @Test
    public void bindPhoneUpdatesTheAppsUser() throws Exception {
        // The bind screen needs a logged-in user, so one is made and set in LoginManager before
        // the screen starts.
        JSONObject data = loggedInUser("dan@mail.test", "secret4");
        // The uid and token go in as the extras the screen's callers pass.
        Intent intent = new Intent().putExtra("user_id", data.getJSONObject("user").getString("uid"))
                .putExtra("api_token", data.getString("api_token"));
        Activity bind = Robolectric.buildActivity(AccountBindActivity.class, intent).setup().get();
        type(bind, R.id.et_phone, "5550001234");
        click(bind, R.id.tv_captcha_get);
        type(bind, R.id.et_captcha, captcha("5550001234"));
        click(bind, R.id.tv_bind);
        waitFor(() -> bind.isFinishing());
        // The phone must reach the app's own current user, not only the server.
        assertEquals("5550001234", LoginManager.getInstance().getCurrentUser().getUser().getTelephone());
    }

    @Test
    public void changePasswordRenewsTheAppsTokens() throws Exception {
        JSONObject data = loggedInUser("eve@mail.test", "secret5");
        Intent intent = new Intent().putExtra("user_id", data.getJSONObject("user").getString("uid"))
                .putExtra("api_token", data.getString("api_token")).putExtra("nick_name", "eve");
        Activity change = Robolectric.buildActivity(AccountChangePwdActivity.class, intent).setup().get();
        type(change, R.id.et_password, "newpass5");
        type(change, R.id.et_password_confirm, "newpass5");
        click(change, R.id.tv_sure);
        waitFor(() -> change.isFinishing());
        // A fresh login with the new password gives the server's current token, and the app must
        // already hold that same token.
        JSONObject login = call("/sessions", "email", "eve@mail.test", "password", "newpass5");
        assertEquals(login.getJSONObject("data").getString("api_token"),
                LoginManager.getInstance().getCurrentUser().getApi_token());
    }

    @Test
    public void loginErrorsShowOnTheirFields() throws Exception {
        // fay exists, so the first attempt fails only on the unknown account and the second only
        // on the wrong password.
        call("/users", "email", "fay@mail.test", "password", "secret6", "password2", "secret6");
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        click(login, R.id.tv_right);
        type(login, R.id.et_account, "nobody@mail.test");
        type(login, R.id.et_password, "secret6");
        click(login, R.id.tv_login);
        waitForText(login, R.id.tv_account_error, R.string.account_error_not_exist);
        type(login, R.id.et_account, "fay@mail.test");
        type(login, R.id.et_password, "wrong1");
        click(login, R.id.tv_login);
        waitForText(login, R.id.tv_password_error, R.string.account_error_password);

        // A second tv_right click goes back to the password-less page, where the email tab is then
        // chosen.
        click(login, R.id.tv_right);
        click(login, R.id.tv_tab_email);
        type(login, R.id.et_email, "fay@mail.test");
        click(login, R.id.tv_get);
        // Waits until the code has been sent but throws it away, so the fixed wrong code gets the
        // captcha error.
        captcha("fay@mail.test");
        type(login, R.id.et_captcha, "000000");
        click(login, R.id.tv_login);
        waitForText(login, R.id.tv_captcha_error, R.string.account_captcha_error);
        // Five more code requests in a row must make the screen show the too-many-requests text
        // instead.
        for (int i = 0; i < 5; i++) {
            click(login, R.id.tv_get);
        }
        waitForText(login, R.id.tv_captcha_error, R.string.account_captcha_count);
        // After all these failures the screen must still be open and no user logged in.
        assertTrue(!login.isFinishing() && LoginManager.getInstance().getCurrentUser() == null);
    }

    @Test
    public void registerErrorsShowOnTheirFields() throws Exception {
        // gus already exists, so once the passwords match the submit can only fail as already
        // registered.
        call("/users", "email", "gus@mail.test", "password", "secret7", "password2", "secret7");
        Activity register = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        click(register, R.id.tv_tab_email);
        type(register, R.id.et_email, "gus@mail.test");
        type(register, R.id.et_password, "secret7");
        // The confirmation differs, so the page's own check reports it before the email is ever
        // tested.
        type(register, R.id.et_confirm_password, "secret8");
        click(register, R.id.tv_login);
        waitForText(register, R.id.tv_confirm_password_error, R.string.account_password_same);
        type(register, R.id.et_confirm_password, "secret7");
        click(register, R.id.tv_login);
        waitForText(register, R.id.tv_email_error, R.string.account_error_has_registered);
        assertTrue(!register.isFinishing());
    }

    /**
     * Checks a finished email login: the screen closed, the current user has the email, and its
     * as_api_token arrives later.
     */
    private void assertLoggedIn(Activity login, String email) throws Exception {
        waitFor(() -> login.isFinishing());
        UserInfo user = LoginManager.getInstance().getCurrentUser();
        assertEquals(email, user.getUser().getEmail());
        // Polls the UserInfo captured above, so it passes only if that same object is filled in,
        // not if LoginManager swaps in a new one.
        waitFor(() -> user.getAs_api_token() != null);
    }

    /** Registers and logs in through the passport API; the app holds the user, as after a login. */
    private JSONObject loggedInUser(String email, String password) throws Exception {
        // Registration and login go straight to the server; only the setUser call makes the app
        // think it logged in.
        call("/users", "email", email, "password", password, "password2", password);
        JSONObject data = call("/sessions", "email", email, "password", password).getJSONObject("data");
        LoginManager.getInstance().setUser(UserInfo.parse2Bean(data.toString()), false);
        return data;
    }

    /**
     * Posts the fields as a form to the passport server with a new OkHttpClient, waits for the
     * answer and parses its body as JSON; for example call("/sessions", "email", "a", "password",
     * "b") sends email=a&password=b. An odd number of fields throws ArrayIndexOutOfBoundsException
     * on the last name, and a body that is not JSON throws JSONException.
     */
    private JSONObject call(String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(passport.url() + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** The code the stand-in sent to the contact, once the page's request has reached it. */
    private String captcha(String contact) throws Exception {
        // The screen's code request is asynchronous, so the server is polled until it has issued a
        // code for this contact.
        waitFor(() -> passport.captchaFor(contact) != null);
        return passport.captchaFor(contact);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Public so ThirdPartyLoginTest can use it; idle runs only the main-thread work already posted
     * and does not wait for network answers.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the view's text with the resource string, so the check follows the string and not a
     * copy of its wording.
     */
    private static void waitForText(Activity activity, int id, int string) throws Exception {
        waitFor(() -> activity.getString(string).equals(text(activity, id)));
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each failed check sleeps 20 ms of real time and moves the looper clock on 50 ms, so 200
        // tries give 10 s of looper time and about 4 s of sleep before giving up.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is asked once more, so a condition that became true on the last try still
        // passes.
        assertTrue("condition not reached", condition.call());
    }

    // Cases of the password-less package's register pages (fix-a2).

    /** A refusal in a 200 reply must not go on to the auto-login, which would sign in the existing account. */
    @Test
    public void refusedRegistrationInChinaDoesNotLogIn() throws Exception {
        // Registers the phone through the API first, so the screen's later registration of the
        // same number is refused.
        call("/captchas", "country_code", "+86", "telephone", "13900139000", "scene", "register");
        call("/users", "country_code", "+86", "telephone", "13900139000", "captcha", captcha("13900139000"),
                "password", "secret9");
        // From here the server sends refusals with status 200, the case where the page must not
        // treat the reply as a success.
        passport.answerRefusalsWith200();
        // Put back in the finally block, since the flag lives in the AccountManager singleton and
        // would leak into other tests.
        AccountManager.getInstance().setDebugEnabled(true);
        try {
            Locale.setDefault(Locale.CHINA);
            Activity register = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
            type(register, R.id.et_phone, "13900139000");
            type(register, R.id.et_captcha, "123456");
            type(register, R.id.et_set_password, "secret9");
            click(register, R.id.tv_login);
            waitForText(register, R.id.tv_phone_error, R.string.account_error_has_registered);
            // Waits until the app has no request in flight, so an auto-login started after the
            // error would already have set a user before the null check.
            settle();
            assertTrue(LoginManager.getInstance().getCurrentUser() == null);
        } finally {
            AccountManager.getInstance().setDebugEnabled(false);
        }
    }

    /** Runs the main looper until no request of the app is under way and no answer waits for it. */
    private static void settle() throws Exception {
        // Only the app's OkHttpUtils client is watched; calls made by the call helper use their
        // own client and are not counted.
        okhttp3.Dispatcher dispatcher = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> {
            // Runs the looper inside the check so answers that land while polling are delivered
            // before the idle test.
            shadowOf(Looper.getMainLooper()).idle();
            return dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }
}
