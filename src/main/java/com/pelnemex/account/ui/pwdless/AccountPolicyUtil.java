/*
 * Turns the account policy string into a TextView with three tappable link segments, and opens a
 * policy page for whichever segment is tapped. applyPolicyText splits the resource text on '#' to
 * find the segments, removes the markers, and attaches a ClickableSpan to each range. Each span's
 * click calls openPolicyPage with the segment's visible text as title and a URL chosen by
 * LanguageHelper.isChina(). openPolicyPage puts the title and URL into an Intent for
 * AccountPolicyActivity and starts it through ActivityNavigator.
 */
package com.pelnemex.account.ui.pwdless;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Spannable;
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

public class AccountPolicyUtil {
    /**
     * These link targets are public mutable statics read when a link is tapped, so the value held
     * at tap time is the one opened; the Cn set is used while LanguageHelper.isChina() is true.
     */
    public static String termsUrl = "https://www.vendor.example/terms";
    public static String privacyUrl = "https://www.vendor.example/privacy";
    public static String cookiesPolicyUrl = "https://www.vendor.example/cookies-policy";

    public static String termsCnUrl = "https://www.vendor-cn.example/terms";
    public static String privacyCnUrl = "https://www.vendor-cn.example/privacy";
    public static String cookiesPolicyCnUrl = "https://www.vendor-cn.example/cookies-policy";

    private static String tag = "AccountPolicyUtil";

    public static void applyPolicyText(Activity activity, TextView textView) {
        String policy = activity.getResources().getString(R.string.account_policy);
        // The policy text uses '#' to mark the terms, privacy and cookies link segments
        String[] policyParts = policy.split("#");
        // Fewer than six parts means the three marked segments are not all there; the method then
        // returns before setText, leaving the view's text unchanged. split drops trailing empty
        // strings, so text ending in '#' still yields six parts.
        if (policyParts.length < 6) {
            return;
        }
        policy = policy.replace("#", "");
        // Offsets are running sums of part lengths, which equal positions in the text once '#' is
        // removed. For "Agree to #Terms#, #Privacy# and #Cookies#" the parts are "Agree to ",
        // "Terms", ", ", "Privacy", " and ", "Cookies", giving terms 9 to 14, privacy 16 to 23 and
        // cookies 28 to 35. Parts after the sixth get no span, but replace still removes every
        // '#'.
        int termsStart = policyParts[0].length();
        int termsEnd = termsStart + policyParts[1].length();
        int privacyStart = termsEnd + policyParts[2].length();
        int privacyEnd = privacyStart + policyParts[3].length();
        int cookiesStart = privacyEnd + policyParts[4].length();
        int cookiesEnd = cookiesStart + policyParts[5].length();
        int dominantColor = activity.getResources().getColor(R.color.account_dominant_color);

        SpannableStringBuilder builder = new SpannableStringBuilder(policy);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // The language is checked on each tap, not when the spans are built.
                if (LanguageHelper.isChina()) {
                    openPolicyPage(activity, policyParts[1], termsCnUrl);
                } else {
                    openPolicyPage(activity, policyParts[1], termsUrl);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // All three spans draw their text in the same dominant colour with an underline.
                ds.setColor(dominantColor);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (LanguageHelper.isChina()) {
                    openPolicyPage(activity, policyParts[3], privacyCnUrl);
                } else {
                    openPolicyPage(activity, policyParts[3], privacyUrl);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(dominantColor);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (LanguageHelper.isChina()) {
                    openPolicyPage(activity, policyParts[5], cookiesPolicyCnUrl);
                } else {
                    openPolicyPage(activity, policyParts[5], cookiesPolicyUrl);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(dominantColor);
                ds.setUnderlineText(true);
                textView.postInvalidate();
            }
        }, cookiesStart, cookiesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void openPolicyPage(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, AccountPolicyActivity.class);
        // The title is the tapped segment's visible text, for example "Terms" in the example
        // above.
        intent.putExtra("title_key", title);
        intent.putExtra("url_key", url);
        ActivityNavigator.startActivityWithAnim(activity, intent);
    }
}
