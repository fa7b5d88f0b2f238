/*
 * Shows a consent dialog for the terms of service and privacy policy. The constructor inflates the
 * layout and runs applyLinks, which turns two marked segments of a localized string into clickable
 * links to the policy pages. onCreateView then sets the size, makes the dialog non-cancelable and
 * wires the two buttons. Agreeing stores a preference flag through TermsFlags so that
 * shouldShowTerms returns false afterwards. Disagreeing dismisses and restarts the app without
 * storing anything. show widens the window to the full display width once the base class has shown
 * it.
 */
package com.pelnemex.watermark.ui.dialog2;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.account.ui.register.PolicyUtil;
import com.pelnemex.common.LanguageHelper;
import com.pelnemex.common.metadata.MetaDataUtil;
import com.pelnemex.common.storage.PreferenceStorage;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.flyco.dialog.widget.base.BaseDialog;

public class TermsDialog extends BaseDialog<TermsDialog> {

    private View contentView;
    private TextView contentText;
    private TextView agreeText;
    private TextView disagreeText;

    public TermsDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        this.contentView = View.inflate(this.mContext, R.layout.dialog_terms, null);
        this.contentText = (TextView) this.contentView.findViewById(R.id.tv_content);
        this.agreeText = (TextView) this.contentView.findViewById(R.id.tv_agree);
        this.disagreeText = (TextView) this.contentView.findViewById(R.id.tv_disagree);
        // mContext is cast to Activity here and in show, so the dialog must be built with an
        // Activity.
        applyLinks((Activity) this.mContext, this.contentText);
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is persisted before dismiss, so a later shouldShowTerms check skips the
                // dialog.
                TermsFlags.saveTermsAgreed();
                dismiss();
            }
        });
        this.disagreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No flag is saved, so the dialog appears again after the restart.
                dismiss();
                GlobalApplication.getInstance().restartApp();
            }
        });
        return this.contentView;
    }

    @Override
    public void setUiBeforShow() {

    }

    @Override
    public void show() {
        super.show();
        WindowUtils.fitWindowWidth((Activity) this.mContext, getWindow());
    }

    /**
     * The source string marks link segments with '#'. Splitting gives segment 0 (plain), 1
     * (service link), 2 (plain) and 3 (privacy link); with fewer than four segments the TextView
     * is left untouched. Span offsets are cumulative lengths in the '#'-free text. Example: "Read
     * #Terms# and #Privacy#." splits into "Read ", "Terms", " and ", "Privacy" and "."; with the
     * '#' removed, the service span runs from 5 to 10 and the privacy span from 15 to 22.
     */
    public static void applyLinks(final Activity context, final TextView tvContent) {
        String content = context.getResources().getString(R.string.terms_service_and_privacy_content);
        final String[] arrayContent = content.split("#");

        if (arrayContent.length < 4){
            return;
        }
        content = content.replace("#","");

        int startService = arrayContent[0].length();
        int endService = startService + arrayContent[1].length();
        int startPrivacy = endService + arrayContent[2].length();
        int endPrivacy = startPrivacy + arrayContent[3].length();

//        第一段从0开始，到第一个#结束
//        第二段从第一个#结束开始，到第2个#结束
//        第三段从第二个#结束开始，到第3个#结束
//        第四段从第三个#结束开始，到第4个#结束

        final int color = context.getResources().getColor(R.color.account_dominant_color);
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);

        ClickableSpan serviceClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The page title is the segment text with the 《 and 》 brackets stripped; the page
                // address depends on whether the current language is Chinese.
                String title = arrayContent[1].replace("《","").replace("》","");
                if (LanguageHelper.isChinese()) {
                    PolicyUtil.openPolicyPage(context, title, "https://www.vendor-cn.example/terms");
                } else {
                    PolicyUtil.openPolicyPage(context, title, "https://www.vendor.example/terms");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
                tvContent.postInvalidate();
            }
        };
        spannable.setSpan(serviceClickableSpan, startService, endService, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String title = arrayContent[3].replace("《","").replace("》","");
                if (LanguageHelper.isChinese()) {
                    PolicyUtil.openPolicyPage(context, title, "https://www.vendor-cn.example/privacy");
                } else {
                    PolicyUtil.openPolicyPage(context, title, "https://www.vendor.example/privacy");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
                tvContent.postInvalidate();
            }
        };
        spannable.setSpan(privacyClickableSpan, startPrivacy, endPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannable);
        // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpans.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class TermsFlags {
        /**
         * Returns true only when the language is Chinese and the stored flag is absent or true.
         * The flag defaults to true, so the first qualifying launch shows the dialog.
         */
        public static boolean shouldShowTerms(Context context) {
            MetaDataUtil.getMetaData(context, "category");
            return LanguageHelper.isChinese() && PreferenceStorage.getInstance().getBoolean("tip_info", "FLAG_SHOW_TERMS_DIALOG", true);
        }

        public static void saveTermsAgreed() {
            PreferenceStorage.getInstance().putBoolean("tip_info", "FLAG_SHOW_TERMS_DIALOG", false);
        }
    }

}
