/*
 * Turns a localized policy sentence into text with three tappable links, and opens an in-app page
 * for whichever link is tapped. applyPolicyText splits the resource string on '#', strips the
 * markers, computes character ranges for the second, fourth and sixth pieces and attaches a
 * clickable span to each. Every span routes through openPolicyPage with the piece's own text as
 * the page title and a URL chosen by host package and language. The LinkMovementMethod set at the
 * end is what lets taps reach the spans.
 */
package com.pelnemex.account.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.activity.AccountPolicyActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.common.LanguageHelper;

public class PolicyUtil {

    private static String logTag = "AccountPolicyUtil";

    /**
     * True only when the running app's package name equals one fixed value; the span handlers use
     * it to pick between two sets of policy URLs.
     */
    private static boolean isLightMvApp(Context context) {
        return "com.pelnemex.lightmv".equals(context.getPackageName());
    }

    /**
     * 设置 协议、隐私政策相关显示文案
     *
     * @param activity  上下文 Activity
     * @param textView 待设置的 TextView
     */
    public static void applyPolicyText(final Activity activity, TextView textView) {
        // 文案以 # 分隔，第 2、4、6 段分别为可点击的服务条款、隐私政策和 Cookie 政策
        String policy = activity.getResources().getString(R.string.account_policy);
        final String[] policyParts = policy.split("#");
        // Fewer than six pieces means the string has fewer than five markers, so at least one link
        // text is missing and the TextView is left unchanged.
        if (policyParts.length < 6) {
            return;
        }
        // The offsets below index into this marker-free text, so each start is the summed length
        // of all earlier pieces. Example: "Agree to #Terms# and #Privacy# and #Cookies#." gives
        // piece lengths 9, 5, 5, 7, 5, 7, so terms covers [9,14), privacy [19,26) and cookies
        // [31,38) of "Agree to Terms and Privacy and Cookies.".
        String policyVal = policy.replace("#", "");

        int terms_start = policyParts[0].length();
        int terms_end = terms_start + policyParts[1].length();

        int privacy_start = terms_end + policyParts[2].length();
        int privacy_end = privacy_start + policyParts[3].length();

        int cookie_start = privacy_end + policyParts[4].length();
        int cookie_end = cookie_start + policyParts[5].length();

        // Read once and captured by all three spans, so every link draws in the same accent color.
        final int colorAccent = activity.getResources().getColor(R.color.account_dominant_color);
        SpannableStringBuilder spanStr = new SpannableStringBuilder(policyVal);
        // 设置超链接
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Four URLs are possible: the host package picks between two site families and
                // LanguageHelper.isChinese picks the regional or the international host; the title
                // passed is the tapped link's own text.
                if (isLightMvApp(activity)) {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[1], "https://studio-cn.example/terms");
                    } else {
                        openPolicyPage(activity, policyParts[1], "https://studio.example/terms");
                    }
                } else {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[1], "https://www.company-cn.example/terms");
                    } else {
                        openPolicyPage(activity, policyParts[1], "https://www.company.example/terms");
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // On every draw pass the link text is colored with the accent and underlined.
                ds.setColor(colorAccent);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        };
        // Exclusive-exclusive bounds keep text inserted at either edge of the range out of the
        // link.
        spanStr.setSpan(termsSpan, terms_start, terms_end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (isLightMvApp(activity)) {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[3], "https://studio-cn.example/privacy");
                    } else {
                        openPolicyPage(activity, policyParts[3], "https://studio.example/privacy");
                    }
                } else {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[3], "https://www.company-cn.example/privacy");
                    } else {
                        openPolicyPage(activity, policyParts[3], "https://www.company.example/privacy");
                    }
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(colorAccent);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        };
        spanStr.setSpan(privacySpan, privacy_start, privacy_end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan cookiesSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (isLightMvApp(activity)) {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[5], "https://studio-cn.example/cookies-policy");
                    } else {
                        openPolicyPage(activity, policyParts[5], "https://studio.example/cookies-policy");
                    }
                } else {
                    if (LanguageHelper.isChinese()) {
                        openPolicyPage(activity, policyParts[5], "https://www.company-cn.example/cookies-policy");
                    } else {
                        openPolicyPage(activity, policyParts[5], "https://www.company.example/cookies-policy");
                    }
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(colorAccent);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        };
        spanStr.setSpan(cookiesSpan, cookie_start, cookie_end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spanStr);
        // Without this movement method, touches on the TextView are not dispatched to the
        // ClickableSpans and none of the links respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Starts the in-app policy page, passing the title and URL as string extras under the keys
     * "title_key" and "url_key", and delegates the actual start to ActivityNavigator.
     */
    public static void openPolicyPage(Activity activity, String pageTitle, String policyUrl) {
        Intent intent = new Intent(activity, AccountPolicyActivity.class);
        intent.putExtra("title_key", pageTitle);
        intent.putExtra("url_key", policyUrl);
        ActivityNavigator.startActivityWithAnim(activity, intent);
    }
}
