/*
 * Feeds each sign-in provider's answer to the login screen the way its SDK delivers it: WeChat and
 * DingTalk responses through their entry activities' onResp, and Google and Facebook through
 * activity results. Setup and teardown match AccountTest's, with both servers started and
 * LoginManager logged out. A success means the login screen finishes while LoginManager is logged
 * in. A failure means the toast shows the login-failed text followed by the provider's code, the
 * screen stays open and there is no user. The screen-driving helpers click and waitFor come from
 * AccountTest.
 */
package com.pelnemex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnemex.account.AccountTest.click;
import static com.pelnemex.account.AccountTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelnemex.account.R;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.stub.LicenseServer;
import com.pelnemex.stub.PassportServer;
import com.pelnemex.watermark.account.AccountRefresher;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.ddshare.DDShareActivity;
import com.pelnemex.watermark.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

/** Each provider's answer, as its SDK hands it to the app, run through the login pages. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private final PassportServer passport = new PassportServer();
    private final LicenseServer license = new LicenseServer();
    /**
     * Kept so tearDown can restore the default locale that openLogin changes.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        System.setProperty("pelnemex.passport.url", passport.start());
        System.setProperty("pelnemex.license.url", license.start());
        LoginManager.getInstance().logout();
        AccountRefresher.getInstance().start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        passport.stop();
        license.stop();
    }

    @Test
    public void weChatCodeLogsIn() throws Exception {
        Activity login = openLogin(Locale.CHINA, false);
        // Makes the WeChat package resolvable, so the tap below launches it instead of failing.
        install("com.tencent.mm");
        tap(login, R.id.iv_wechat);
        assertEquals("com.tencent.mm", shadowOf(login).getNextStartedActivity().getComponent().getPackageName());
        // The entry activity is built on its own, as the WeChat SDK would start it, and its answer
        // reaches the still-open login screen.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = "wx-code";
        // A response with a code goes on to the code exchange with the passport server.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertLoggedIn(login);
    }

    @Test
    public void dingTalkCodeLogsIn() throws Exception {
        Activity login = openLogin(Locale.CHINA, true);
        install("com.alibaba.android.rimet");
        tap(login, R.id.iv_dingtalk);
        // The tap must have started the DingTalk package installed just above.
        assertEquals("com.alibaba.android.rimet", shadowOf(login).getNextStartedActivity().getComponent().getPackageName());
        DDShareActivity entry = Robolectric.buildActivity(DDShareActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "dd-code";
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertLoggedIn(login);
    }

    @Test
    public void googleAccountLogsIn() throws Exception {
        // The US locale gives the page with the Google and Facebook buttons.
        Activity login = openLogin(Locale.US, false);
        // The sign-in screen's answer; zaa is the SDK's own JSON reader for a stored account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-1\",\"tokenId\":\"g-token\","
                + "\"expirationTime\":0,\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[]}");
        // The account goes under the extra key that Google's sign-in result is read from.
        signInWithGoogle(login, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertLoggedIn(login);
    }

    @Test
    public void facebookTokenLogsIn() throws Exception {
        Activity login = openLogin(Locale.US, true);
        tap(login, R.id.iv_facebook);
        // Peeked, not taken, so answer can later take the same started activity from the queue.
        ShadowActivity.IntentForResult started = shadowOf(login).peekNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // What FacebookActivity hands back: a token result for the request it was started with.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-1",
                Collections.singleton("public_profile"), null, null, null, null, null);
        // createTokenResult is not public, so it is found by reflection with the request's runtime
        // class and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Parcelable result = (Parcelable) tokenResult.invoke(null, request, token);
        // The result goes under the key FacebookActivity's reply uses, with RESULT_OK.
        answer(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        assertLoggedIn(login);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void phonePageShowsTheDeviceRegionsDialCode() {
        // The en-rGB qualifier sets the default locale, which is then passed on unchanged so the
        // page shows the UK dial code.
        Activity login = openLogin(Locale.getDefault(), false);
        assertEquals("+44", ((TextView) login.findViewById(R.id.tv_country_code)).getText().toString());
    }

    @Test
    public void cancelOrErrorReachesThePageFailureBranch() throws Exception {
        // With no listener left, a WeChat answer with no page waiting must still close its entry
        // activity.
        LoginCallbackManager.getInstance().setListener(null);
        WXEntryActivity orphan = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        orphan.onResp(new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp());
        assertTrue(orphan.isFinishing());

        Activity cn = openLogin(Locale.CHINA, true);
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp denied = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        // A denied authorisation must reach the page with its errCode, so the toast ends in -4.
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(denied);
        assertFailure(cn, "-4");
        SendAuth.Resp cancelled = new SendAuth.Resp();
        // DingTalk's answer keeps its code in mErrCode, and -2 must show up the same way.
        cancelled.mErrCode = -2;
        Robolectric.buildActivity(DDShareActivity.class).setup().get().onResp(cancelled);
        assertFailure(cn, "-2");

        Activity other = openLogin(Locale.US, false);
        // A cancelled Google sign-in comes back with RESULT_CANCELED and a status whose code the
        // toast must carry.
        signInWithGoogle(other, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus",
                new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertFailure(other, "12501");
        tap(other, R.id.iv_facebook);
        // A cancelled Facebook screen with no data must give the toast ending in -1.
        answer(other, Activity.RESULT_CANCELED, null);
        assertFailure(other, "-1");
    }

    @Test
    public void failedCodeExchangeShowsItsMessageOnThePasswordPage() throws Exception {
        Activity login = openLogin(Locale.CHINA, true);
        // With the server stopped the code exchange fails, and the toast must add the failure's
        // message after the login-failed text.
        passport.stop();
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = "wx-code";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        String fail = login.getString(R.string.account_login_fail);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(fail)
                && ShadowToast.getTextOfLatestToast().length() > fail.length());
        assertFalse(login.isFinishing());
    }

    /** The login screen of a region, on its password-less page or its password page. */
    private static Activity openLogin(Locale region, boolean passwordPage) {
        // Changes the JVM-wide default, which tearDown restores.
        Locale.setDefault(region);
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        if (passwordPage) {
            // Same toggle as in AccountTest: tv_right opens the password page.
            click(login, R.id.tv_right);
        }
        return login;
    }

    /**
     * GoogleLogin.login opens Google's sign-in screen once Play services has signed out; with no
     * Play services on this device the test opens it, with the request code the pages use.
     */
    private static void signInWithGoogle(Activity login, int resultCode, Intent data) throws Exception {
        // Request code 100 is the one the pages use for Google's sign-in screen.
        login.startActivityForResult(new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"), 100);
        answer(login, resultCode, data);
    }

    /** Hands the provider's screen result to the login screen that started it. */
    private static void answer(Activity login, int resultCode, Intent data) throws Exception {
        // The started activity may be recorded only after posted work runs, so it is polled before
        // being taken.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Delivers the result to the login screen's onActivityResult, as if the provider's screen
        // had closed.
        shadowOf(login).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLoggedIn(Activity login) throws Exception {
        // Both must hold: a closed screen without a logged-in user would be a failure.
        waitFor(() -> login.isFinishing() && LoginManager.getInstance().isLoggedIn());
    }

    private static void assertFailure(Activity login, String code) throws Exception {
        // Compares the whole toast, so the code must be exactly the one expected, with nothing
        // more.
        waitFor(() -> (login.getString(R.string.account_login_fail) + code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(LoginManager.getInstance().getCurrentUser());
    }

    /** Puts a provider's app, with its launcher screen, on the device. */
    private static void install(String packageName) throws Exception {
        // The package's launcher activity; its name only has to be unique inside the package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter are added, so a launcher query for the package
        // finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** A provider's button, clicked once ClickGuard's one-second window since the last one has passed. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        // 1100 ms is more than the one-second window, so the click is not swallowed after an
        // earlier tap.
        Thread.sleep(1100);
        click(activity, id);
    }
}
