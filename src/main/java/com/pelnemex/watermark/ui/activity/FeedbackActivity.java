/*
 * Collects user feedback from an email field and a content field, with a send action in the title
 * bar. On send, both fields are trimmed and checked (both non-empty, and the email contains '@'),
 * then network availability is checked. A worker thread then optionally zips the log directory
 * into a uniquely named archive in the temp directory and submits the email, content and archive
 * path through FeedbackApi. A toast reports the outcome, and the content field is cleared only on
 * success. The keyboard is requested for the content field half a second after setup and is hidden
 * when Enter is pressed in the email field.
 */
package com.pelnemex.watermark.ui.activity;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.hash.HashUtil;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.FeedbackBindingBase;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;
import com.pelnemex.watermark.ui.util.InputUtil;
import com.pelnemex.watermark.util.FileUtil;
import com.melvovan.lib.feedback.FeedbackApi;
import com.melvovan.lib.zip.ZipUtil;

import java.io.File;
import java.util.UUID;

public class FeedbackActivity extends CommonActivity {

    private CommonActivity activity;
    private FeedbackBindingBase binding;
    /**
     * This is obtained in onCreate before initView, because both the key listener and the delayed
     * runnable set up there use it.
     */
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.binding = DataBindingUtil.setContentView(activity, R.layout.activity_feedback);
        this.inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.initView(binding.getRoot());
    }

    private void initView(View rootView) {
        final TitleBarHolder titleBar = TitleBarHolder.of(rootView);
        titleBar.title.setText(R.string.user_feedback);
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });
        titleBar.rightText.setText(R.string.send);
        titleBar.rightText.setVisibility(View.VISIBLE);
        titleBar.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        // These two calls force the default font and plain, unmasked characters in the email
        // field, whatever the layout declares for it.
        binding.emailEdit.setTypeface(Typeface.DEFAULT);
        binding.emailEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        binding.emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the Enter event continue to the field's normal handling;
                // the listener only adds hiding the keyboard.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.hideSoftInputFromWindow(binding.emailEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        // The 500 ms delay runs after setup has returned, and the isFinishing check skips the
        // keyboard if the user has already left in that time.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    inputMethodManager.showSoftInput(binding.contentEdit, 0);
                }
            }
        }, 500);
    }

    private void submitFeedback() {

        String email = binding.emailEdit.getText().toString().trim();
        String content = binding.contentEdit.getText().toString().trim();

        // The check runs after trimming, so whitespace-only input counts as empty, and both fields
        // are required.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(email)) {
            ToastUtils.showWarning(activity, getString(R.string.feedback_toast_no_null));
            return;
        }

        // This is only a minimal format check: "a@" passes, while "user.example" fails.
        if (!email.contains("@")) {
            ToastUtils.showWarning(activity, getString(R.string.email_format_error));
            return;
        }

        // This path always requests the log upload, so the flag passed on is always true.
        boolean sendLog = true;
        uploadFeedback(email, content, sendLog);

    }

    private void uploadFeedback(final String email, final String content, final boolean zipAndSendLog) {

        // The check runs before the thread is created, so an offline attempt shows a toast and
        // never starts the worker.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(activity, getString(R.string.current_no_net));
            return;
        }
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(activity, getString(R.string.feedback_toast_uploading));
                String zippedLogPath = null;
                final File logDir = new File(FileUtil.logDir);
                // An archive is made only when the log directory exists; otherwise zippedLogPath
                // stays null and is passed to submit as null.
                if (zipAndSendLog && logDir.exists()) {
                    // The name is a hash of a random UUID plus ".zip", so each submission writes
                    // its own archive in the temp directory, which HomeActivity's cleanup prunes
                    // of files older than a day.
                    String outputFileName = HashUtil.hash(UUID.randomUUID().toString()) + ".zip";
                    zippedLogPath = FileUtil.tempDir + File.separator + outputFileName;
                    String[] paths = new String[]{FileUtil.logDir};
                    ZipUtil.zip(paths, zippedLogPath);
                }
                // The submit call runs synchronously on this worker thread, and its boolean result
                // picks the toast; because the content is kept on failure, the same text can be
                // sent again.
                boolean success = FeedbackApi.submit(email, content, zippedLogPath, false);
                if (success) {
                    InputUtil.setText(binding.contentEdit, "");
                    ToastUtils.show(activity, getString(R.string.feedback_toast_success_hint));
                } else {
                    ToastUtils.show(activity, getString(R.string.feedback_toast_upload_fail));
                }
            }
        });
        workThread.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }
}
