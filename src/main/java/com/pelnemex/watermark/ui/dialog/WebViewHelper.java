/*
 * Hosts the account web pages in a WebView and exposes a JavaScript bridge through which those
 * pages report login, logout, data changes, sharing and navigation back to native code. Login data
 * from a page is stored through LoginManager, then its identity token is exchanged at the
 * /sessions endpoint for an api token, and the user is stored again. The license is fetched at the
 * same time. Bridge methods run off the main thread, so anything touching the WebView or finishing
 * the activity is posted to MainHandler. PageLoadClient keeps navigation inside bundled asset
 * pages, and DownloadHandler hands downloads to an external viewer.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnemex.common.AppUtil;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.api.ApiUrl;
import com.pelnemex.watermark.account.api.LicenseRequest;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.pelnemex.watermark.binding.WebViewBindingBase;
import com.pelnemex.watermark.ui.activity.AccountActivity;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.util.ShareUtil;

import java.net.URLDecoder;

import okhttp3.Call;

import org.json.JSONObject;

public class WebViewHelper {
    private String tag = "AccountDlg";
    private CommonActivity activity;
    private WebViewBindingBase binding;

    public WebViewHelper(CommonActivity activity, WebViewBindingBase binding) {
        this.activity = activity;
        this.binding = binding;
        // Setup runs in the constructor, so the WebView is fully wired as soon as the helper
        // exists.
        setupWebView();
    }

    public static WebViewHelper create(CommonActivity activity, WebViewBindingBase binding) {
        return new WebViewHelper(activity, binding);
    }

    /**
     * 设置WebView
     */
    private void setupWebView() {
        WebView webView = binding.webView;
        // The WebView is passed to the media package's restrictFileUrlAccess before the bridge is
        // attached.
        com.pelnemex.watermark.ui.media.WebViewHelper.restrictFileUrlAccess(webView);
        // Pages reach the methods marked with @JavascriptInterface as window.account.
        webView.addJavascriptInterface(new JsBridge(activity), "account");

        webView.setWebViewClient(new PageLoadClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setDownloadListener(new DownloadHandler());
    }

    /**
     * 供网页调用的账户接口
     */
    public class JsBridge {
        private Context context;
        private String tag = "WebAppInterface";

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public boolean isNetConnect() {
            return NetworkUtils.isNetworkAvailable(context);
        }

        @JavascriptInterface
        public boolean isWifiConnect() {
            return NetworkUtils.isWifiConnected(context);
        }

        /*register*/
        @JavascriptInterface
        public void onRegister() {
            AppLogger.info(tag, "onRegister");
        }

        /*android JS 调用已经登录的方法*/
        @JavascriptInterface
        public String getData() {
            // Hands the page the raw JSON the current user was parsed from, or an empty string
            // when nobody is logged in.
            AppLogger.info(tag, "getData");
            UserInfo user = LoginManager.getInstance().getCurrentUser();
            if (user != null) {
                return user.getOriginal_data();
            }
            return "";
        }

        /*login*/
        @JavascriptInterface
        public void onLogin(String response) {
            AppLogger.info(tag, "onLogin：" + (response == null ? "" : response.length()));
            // A missing body and an empty object "{}" are both treated as a failed login.
            // saveUser(null) then returns without touching the stored user.
            if (TextUtils.isEmpty(response) || response.equals("{}")) {
                ToastUtils.showError(activity, R.string.login_fail);
                saveUser(null);
                return;
            }
            UserInfo info = UserInfo.parse2Bean(response);
            // Passing true makes the activity finish once the token exchange succeeds. The license
            // request below runs in parallel and does not wait for it.
            syncLogin(info, true);
            if (info != null) {
                LicenseRequest.fetchLicenseInfo(info, new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.d(tag, "loadVipLicenseInfo onError");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (response == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            String status = object.optString("status");
                            String msg = object.optString("data");
                            // The license is applied only when status is the string "1". The
                            // "data" field is passed on as text, and an empty string results when
                            // it is absent.
                            if ("1".equals(status)) {
                                VipManager.getInstance().setLicenseFromJson(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /*logout*/
        @JavascriptInterface
        public void onLogout() {
            AppLogger.info(tag, "onLogout");
            LoginManager.getInstance().logout();
            VipManager.getInstance().clearLicense();
            AccountActivity.accountChanged = true;
            // The delay of 0 still goes through MainHandler, so the activity finishes on the main
            // thread after this bridge call returns.
            closeAfterDelay(0);
        }

        /*dataChanged*/
        @JavascriptInterface
        public void onDataChanged(String response) {
            AppLogger.info(tag, "onDataChanged:" + (response == null ? "" : response.length()));
            if (TextUtils.isEmpty(response) || response.equals("{}")) {
                saveUser(null);
            } else {
                UserInfo newUser = UserInfo.parse2Bean(response);
                if (newUser == null) {
                    saveUser(null);
                    return;
                }
                // There are three outcomes. An identical raw response changes nothing. A matching
                // identity token re-stores the new data but keeps the local api token, without a
                // network call. Any other case runs a full token exchange that leaves the activity
                // open.
                UserInfo localUser = LoginManager.getInstance().getCurrentUser();
                if ((localUser != null) && (newUser != null)) {
                    if (response.equals(localUser.getOriginal_data())) {
                        AppLogger.info(tag, "onDataChanged return 1");
                        return;
                    }
                    String localIdentityToken = localUser.getIdentity_token();
                    if ((localIdentityToken != null) && (localIdentityToken.equals(newUser.getIdentity_token()))) {
                        // The page data carries no api token of its own, so the one obtained
                        // earlier is copied over to avoid a new /sessions request.
                        newUser.setApi_token(localUser.getApi_token());
                        LoginManager.getInstance().setUser(newUser, false);
                        AppLogger.info(tag, "onDataChanged return 2");
                        return;
                    }
                }
                syncLogin(newUser, false);
            }
        }

        /*backToNative*/
        @JavascriptInterface
        public void onBackToNative() {
            AppLogger.info(tag, "onBackToNative");
            closeAfterDelay(0);
        }

        /*跳转页面*/
        @JavascriptInterface
        public void onWebJump(String l, String folder, String path, String params) {
            final String url = "file:///android_asset/" + folder + "/index.html" + "#" + "/" + path + "?" + params;
            // Bridge calls come on the bridge thread; the WebView is used on the main thread only.
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    binding.webView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void onSaveLog(String log) {
            AppLogger.info(tag, "onSaveLog: " + log);
        }

        @JavascriptInterface
        public void onShare(String channel, String val) {
            AppLogger.info(tag, "onShare: " + channel + ", " + val);
            shareContent(activity, channel, val);
        }

        @JavascriptInterface
        public String getDeviceModel() {
            JSONObject json = new JSONObject();
            try {
                // Returns a JSON string such as {"model":"Pixel"}, or "{}" if the put fails.
                json.put("model", Build.MODEL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String result = json.toString();
            AppLogger.info(tag, "getDeviceModel: " + result);
            return result;
        }

        @JavascriptInterface
        public void onOpenBrowser(String url) {
            // Failures such as an unparseable url or no app to view it are printed and ignored, so
            // the page gets no error back.
            try {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shareContent(Context context, String channel, String val) {
        String title = activity.getString(R.string.about_share);
        String appName = activity.getString(R.string.app_name);
        // An empty channel goes straight to the generic share. A channel that matches no case
        // leaves the result at Unknown, and any result other than Success also falls back to the
        // generic share.
        if (TextUtils.isEmpty(channel)) {
            ShareUtil.shareGeneric(context, appName, title, val);
            return;
        }
        ShareUtil.StartResult result = ShareUtil.StartResult.Unknown;
        switch (channel) {
            case "facebook":
                result = ShareUtil.shareToFacebook(activity, val, null);
                break;
            case "twitter":
                result = ShareUtil.shareToTwitter(activity, val, null);
                break;
            case "weibo":
                result = ShareUtil.shareToWeibo(activity, val, null);
                break;
            case "weixin":
                result = ShareUtil.shareToWeixin(activity, val);
                break;
            case "douban":
                result = ShareUtil.shareToDouban(activity, val);
                break;
            case "google":
                result = ShareUtil.shareToGoogle(activity, val);
                break;
        }
        if (!ShareUtil.StartResult.Success.equals(result)) {
            ShareUtil.shareGeneric(context, appName, title, val);
        }
    }

    /**
     * The user is stored before the network call, so if the exchange fails, the user from the page
     * stays in place without an api token. The activity finishes only on a response, and only when
     * finishAfterSync is true.
     */
    private void syncLogin(final UserInfo userInfo, final boolean finishAfterSync) {
        if (userInfo == null || userInfo.getIdentity_token() == null) {
            return;
        }
        LoginManager.getInstance().setUser(userInfo, true);
        String url = ApiUrl.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder request = com.zhy.http.okhttp.OkHttpUtils.post().url(url);
        // The identity token is the only credential sent. The response supplies the api token.
        request.addParams("identity_token", userInfo.getIdentity_token());
        request.build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " exchangeToken onError: ");
                saveUser(null);
            }

            @Override
            public void onResponse(String response, int id) {
                // The user is saved whether or not a token was found, so a response without one
                // still marks the account as changed.
                boolean found = parseApiToken(userInfo, response);
                AppLogger.info(tag, "replaceApiToken: " + found);
                saveUser(userInfo);
                if (finishAfterSync && activity != null) {
                    activity.finishWithSlide();
                }
            }
        });
    }

    /**
     * This expects the shape {"status":"1","data":{"user":{"api_token":"..."}}}. It writes the
     * token into userInfo and returns true only when the token is non-empty. Every other shape,
     * including malformed JSON, leaves userInfo untouched and returns false.
     */
    protected boolean parseApiToken(UserInfo userInfo, String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(response);
            String status = object.optString("status");
            if ("1".equals(status)) {
                JSONObject dataObj = object.optJSONObject("data");
                if (dataObj != null) {
                    JSONObject userObj = dataObj.optJSONObject("user");
                    if (userObj != null) {
                        String apiToken = userObj.optString("api_token");
                        if (!TextUtils.isEmpty(apiToken)) {
                            userInfo.setApi_token(apiToken);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null user leaves both the stored user and the accountChanged flag unchanged.
     */
    private void saveUser(UserInfo user) {
        if (user == null) {
            return;
        }
        LoginManager.getInstance().setUser(user, true);
        // The flag tells AccountActivity to refresh its account state.
        AccountActivity.accountChanged = true;
    }

    private void closeAfterDelay(int delay) {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.finishWithSlide();
                }
            }
        }, delay);
    }

    public class PageLoadClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar stays visible from the start of each page load until it finishes.
            binding.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            binding.progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Google Play links open outside. Only the bundled pages load here, because this
            // WebView carries the account bridge; other pages are not loaded.
            boolean overridden = false;
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (!TextUtils.isEmpty(url) && hitTestResult != null) {
                AppLogger.info(tag, "shouldOverrideUrlLoading: type=" + hitTestResult.getType() + ","
                        + "extra=" + hitTestResult.getExtra());
                // A Play Store link opens outside only when the hit test has an extra value, which
                // ties it to an element the user touched. A redirect without one is simply blocked
                // by the check below.
                if (!TextUtils.isEmpty(hitTestResult.getExtra())
                        && (url.startsWith("https://play.google.com/store/apps/details"))) {
                    AppUtil.openUrl(activity, url);
                    overridden = true;
                }
            }
            if (url == null || !url.startsWith("file:///android_asset/")) {
                overridden = true;
            }
            return overridden;
        }
    }

    /**
     * 下载处理类
     */
    public class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            try {
                AppLogger.info(tag, "onDownloadStart: url=" + url + ", contentLength=" + contentLength);
                // Only http and https URLs are handed on. Other schemes are logged and ignored.
                if (URLUtil.isNetworkUrl(url)) {
                    // The URL is percent-decoded before parsing. For example, "%20" becomes a
                    // space.
                    String decodedUrl = URLDecoder.decode(url, "UTF-8");
                    //启动系统浏览器下载
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(decodedUrl));
                    // The flag starts the viewer as a new task, apart from this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                // A decoding error or having no app to handle the intent is logged here instead of
                // reaching the WebView.
                AppLogger.error(e, "onDownloadStart Exception");
            }
        }
    }
}
