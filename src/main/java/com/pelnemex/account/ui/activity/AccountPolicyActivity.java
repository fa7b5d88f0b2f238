/*
 * Shows a web page under a title, both taken from the launching intent's "title_key" and "url_key"
 * extras. onCreate reads the extras and binds the views. initView then installs
 * PolicyWebViewClient, which shows the progress bar while a page loads and hides it when loading
 * finishes. loadUrl runs last and starts the load. Back, from the system button or the title bar,
 * finishes the screen with the navigator's animation.
 */
package com.pelnemex.account.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;
import com.pelnemex.common.widget.FixedWebView;

/**
 * @description: 协议及隐私
 */
public class AccountPolicyActivity extends AppCompatActivity {

    private String title;
    private String url;
    private Activity activity;
    private TitleBar titleBar;
    private FixedWebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_policy);

        // Runs before initView and loadUrl, which read title and url.
        readIntent();

        View containerView = findViewById(R.id.rl_title_layout);
        activity = this;
        titleBar = TitleBar.create(containerView);
        webView = (FixedWebView) findViewById(R.id.fwv_webView);
        progressBar = (ProgressBar) findViewById(R.id.pb_progressBar);

        initView();
        loadUrl();
    }

    private void readIntent(){
        Intent intent = getIntent();
        if(intent!=null){
            title = intent.getStringExtra("title_key");
            url= intent.getStringExtra("url_key");
        }
    }

    private void initView() {
        StatusBarHelper.setStatusBar(this, true);
        titleBar.leftIcon.setOnClickListener(backListener);
        titleBar.rightText.setVisibility(View.INVISIBLE);
        titleBar.titleText.setVisibility(View.VISIBLE);
        titleBar.titleText.setText(title);
        // Installed before loadUrl, so the first page's start and finish callbacks already reach
        // this client.
        webView.setWebViewClient(new PolicyWebViewClient());

    }

    private void loadUrl(){
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(AccountPolicyActivity.this);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };


    /**
     * Inner class so it can reach this activity's progressBar directly.
     */
    public class PolicyWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The bar is shown again on each page start, so every finished load hides it.
            if(progressBar!=null){
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Refuse pages whose certificate cannot be verified
            sslErrorHandler.cancel();
        }
    }
}
