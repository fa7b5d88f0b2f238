/*
 * Shows the about screen. It binds the about layout, writes the app name and version into a text
 * view, and wires two text views so that tapping either one opens a policy page through PolicyUtil
 * with a localized title. The isChinaSite flag, read from LanguageHelper when the instance is
 * built, decides which of two address sets the terms and privacy pages use. The title bar's left
 * icon and the back key both close the screen with CommonActivity's slide-out animation.
 */
package com.pelnemex.watermark.ui.activity;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.account.ui.register.PolicyUtil;
import com.pelnemex.common.LanguageHelper;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.AboutBindingBase;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;

public class AboutActivity extends CommonActivity {

    private Activity activity;
    private AboutBindingBase binding;

    /**
     * The flag is evaluated when the activity is constructed, so a language change while this
     * screen is open does not switch the policy addresses until a new instance is created.
     */
    private final boolean isChinaSite = LanguageHelper.isChina();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.binding = DataBindingUtil.setContentView(activity, R.layout.activity_about);
        this.initView(binding.getRoot());
    }

    private void initView(View rootView) {
        final TitleBarHolder titleBar = TitleBarHolder.of(rootView);
        titleBar.title.setText(R.string.user_about);
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });
        // The version line is the app name, one space, then the version name; for example, "App"
        // and "1.2.0" give "App 1.2.0".
        binding.versionText.setText(activity.getString(R.string.app_name) + " " + GlobalApplication.getVersionName());
        binding.termsServiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.terms_of_service);
                String url;
                // Both branches make the same PolicyUtil call and differ only in the address
                // passed; the title comes from a string resource, so it follows the device
                // language either way.
                if (isChinaSite) {
                    url = "https://www.vendor-cn.example/terms";
                    PolicyUtil.openPolicyPage(AboutActivity.this, title, url);
                } else {
                    url = "https://www.vendor.example/terms";
                    PolicyUtil.openPolicyPage(AboutActivity.this, title, url);
                }
            }
        });
        binding.termsPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.terms_privacy_policy);
                String url;
                // This uses the same site choice as the terms handler above, so the terms and
                // privacy links always point to the same site.
                if (isChinaSite) {
                    url = "https://www.vendor-cn.example/privacy";
                    PolicyUtil.openPolicyPage(AboutActivity.this, title, url);
                } else {
                    url = "https://www.vendor.example/privacy";
                    PolicyUtil.openPolicyPage(AboutActivity.this, title, url);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }
}
