/*
 * Builds a confirm-or-cancel dialog on BaseDialog. The constructor inflates dialog_confirm and
 * finds its three text views, the chained setters change their text, and onCreateView wires the
 * buttons and returns the inflated view. Because the views exist from construction, the setters
 * work both before and after show.
 */
package com.pelnemex.watermark.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.flyco.dialog.widget.base.BaseDialog;
import com.pelnemex.watermark.R;

/**
 * A message with confirm and cancel. Either button closes the dialog and tells the listener.
 */
public class ConfirmDialog extends BaseDialog<ConfirmDialog> {

    /**
     * One of the two methods runs on each button tap; closing the dialog any other way calls
     * neither.
     */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final Listener listener;
    private final View contentView;
    private final TextView messageText;
    private final TextView confirmText;
    private final TextView cancelText;

    public ConfirmDialog(Activity activity, Listener listener) {
        super(activity);
        // Called on every tap with no null check, so it must not be null.
        this.listener = listener;
        this.contentView = View.inflate(activity, R.layout.dialog_confirm, null);
        this.messageText = (TextView) contentView.findViewById(R.id.tv_message);
        this.confirmText = (TextView) contentView.findViewById(R.id.tv_confirm);
        this.cancelText = (TextView) contentView.findViewById(R.id.tv_cancel);
    }

    public ConfirmDialog setMessage(String message) {
        messageText.setText(message);
        return this;
    }

    public ConfirmDialog setConfirmText(String text) {
        confirmText.setText(text);
        return this;
    }

    public ConfirmDialog setCancelText(String text) {
        cancelText.setText(text);
        return this;
    }

    @Override
    public View onCreateView() {
        // Sets the dialog width to 0.85 of the screen width, as BaseDialog applies it.
        widthScale(0.85f);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the listener, so the dialog is already closing when
                // onConfirm starts.
                dismiss();
                listener.onConfirm();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });
        return contentView;
    }

    /**
     * Left empty because all setup happens in the constructor and onCreateView.
     */
    @Override
    public void setUiBeforShow() {

    }
}
