/*
 * Runs a popup shown after output is saved, with share, return-home and close actions.
 * onCreatePopupView binds the views and renders the share row from the saved flag. setFilePaths
 * supplies the paths that share uses, and markSaved flips the flag and renders the row again.
 * Listeners are attached in setUiBeforShow. The popup ignores outside touches and cancellation but
 * dismisses itself on back.
 */
package com.pelnemex.watermark.ui.dialog2;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.util.ShareFileUtil;
import com.flyco.dialog.widget.popup.base.BasePopup;

import java.util.ArrayList;
import java.util.List;

public class SavedPopup extends BasePopup<SavedPopup> {

    private RelativeLayout shareLayout;
    private TextView shareText;
    private TextView savedText;
    private TextView backText;
    private TextView closeText;

    private String tag = "BottomSavedPop";

    private List<String> filePaths = new ArrayList<String>();

    private boolean saved = false;

    public SavedPopup(Context context) {
        super(context);
        configureDialog();
    }

    @Override
    public View onCreatePopupView() {
        View view = View.inflate(mContext, R.layout.dialog_saved, null);

        shareLayout = ButterKnife.findById(view, R.id.rl_share);
        shareText = ButterKnife.findById(view, R.id.tv_share);
        savedText = ButterKnife.findById(view, R.id.tv_saved);
        backText = ButterKnife.findById(view, R.id.tv_back);
        closeText = ButterKnife.findById(view, R.id.tv_close);

        refreshText();

        return view;
    }

    /**
     * When saved, the share row shows the saved string and the secondary label is hidden.
     * Otherwise the row shows the share string and the saved string appears beneath, wrapped in
     * parentheses. Dereferences the bound views, so it only works after onCreatePopupView.
     */
    private void refreshText() {
        if (saved) {
            shareText.setText(R.string.redact_saved);

            savedText.setVisibility(View.GONE);
        } else {
            shareText.setText(R.string.redact_share);

            savedText.setVisibility(View.VISIBLE);
            String text = "(" + mContext.getString(R.string.redact_saved) + ")";
            savedText.setText(text);
        }
    }

    @Override
    public void setUiBeforShow() {
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once marked saved, tapping the share row does nothing.
                if(saved){
                    return;
                }

                // Only the first path is shared, whether the list holds one entry or several; an
                // empty list does nothing.
                if(filePaths.size() == 1) {
                    ShareFileUtil.shareFile(mContext, filePaths.get(0));
                }else if (filePaths.size() > 0) {
                    ShareFileUtil.shareFile(mContext, filePaths.get(0));
                }
            }
        });

        // The back action casts the context to CommonActivity, so the popup must be created from
        // that activity type or the click throws ClassCastException.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CommonActivity)mContext).returnToHome();
                dismiss();
            }
        });

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void configureDialog() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Must be called after the popup view exists, since refreshText touches the bound TextViews.
     */
    public void markSaved(){
        saved = true;
        refreshText();
    }

    /**
     * Copies the entries into the popup's own list; null is ignored and leaves the earlier paths
     * in place.
     */
    public void setFilePaths(List<String> paths){
        if(paths != null){
            filePaths.clear();
            filePaths.addAll(paths);
        }
    }

    @Override
    public void onBackPressed() {
        // dismiss follows the base handling so back closes the popup even though it is not
        // cancelable.
        super.onBackPressed();
        dismiss();
    }
}
