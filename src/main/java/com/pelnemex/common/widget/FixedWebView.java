/*
 * Each constructor ends in setUp, so a view built in code and one inflated from XML get the same
 * settings.
 */
package com.pelnemex.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView set up for the app's pages: JavaScript and DOM storage on, pages fitted to the width.
 */
public class FixedWebView extends WebView {

    public FixedWebView(Context context) {
        super(context);
        setUp();
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The wide view port honours the page's viewport meta tag, and overview mode zooms out so
        // the page fits the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
