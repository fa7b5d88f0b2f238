/*
 * Hosts the account pages in a WebView. The layout is bound, its container view is hidden,
 * WebViewHelper is given the activity and binding to set up the view, and then a bundled local
 * HTML page is loaded with query parameters. The address always carries the current language, and
 * it carries the identity and API tokens only when LoginManager reports a current user. The back
 * key walks back through the WebView history before it closes the screen.
 */
package com.pelnemex.watermark.ui.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.common.LanguageHelper;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.pelnemex.watermark.binding.WebViewBindingBase;
import com.pelnemex.watermark.ui.dialog.WebViewHelper;

public class AccountActivity extends CommonActivity {

    /**
     * This is a public static flag, so it is shared across the whole process; this class only
     * declares it with its initial false value.
     */
    public static boolean accountChanged = false;
    private CommonActivity activity;
    private WebViewBindingBase binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.binding = DataBindingUtil.setContentView(activity, R.layout.activity_account);
        this.initView(binding.getRoot());
        this.loadAccountPage();
    }

    private void initView(View rootView) {
        // The container is hidden before WebViewHelper.create runs, and the helper receives this
        // same binding.
        binding.container.setVisibility(View.GONE);
        WebViewHelper.create(activity, binding);
    }

    private void loadAccountPage() {
        binding.webView.loadUrl(buildAccountUrl());
    }

    /**
     * With language "en" and no user, the result is the asset page followed by "?lang=en". With a
     * user, "&token=" plus the identity token and "&apitoken=" plus the API token follow, appended
     * exactly as returned by UserInfo.
     */
    private String buildAccountUrl() {
        UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
        String lang = LanguageHelper.getLanguage();
        final String prefix = "file:///android_asset/account/index.html";
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append("?lang=");
        builder.append(lang);
        if (userInfo != null) {
            String token = userInfo.getIdentity_token();
            String apiToken = userInfo.getApi_token();
            builder.append("&token=");
            builder.append(token);
            builder.append("&apitoken=");
            builder.append(apiToken);
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        // The WebView history is popped first; only when it is empty does the activity finish with
        // the slide animation, and super.onBackPressed is not called here.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack();
        } else {
            finishWithSlide();
        }
    }
}
