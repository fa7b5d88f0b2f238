/*
 * Splash screen that makes sure external storage write permission is held before opening
 * HomeActivity. If the permission is denied, it starts PermissionsActivity with request code 9800
 * and handles the outcome in onActivityResult. Otherwise it creates the storage folders and opens
 * home after 1200 ms, unless the user has already left. The start button opens home at once.
 */
package com.pelnemex.watermark.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.PermissionUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.permission.ui.PermissionsActivity;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.util.FileUtil;
import com.pelnemex.common.display.StatusBarUtil;

/**
 * Welcome page
 */

public class WelcomeActivity extends AppCompatActivity {
    private final String logTag = "WelcomeActivity";

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        applyStatusBarPadding();

        // Tapping start finishes this activity, so the delayed launch below sees isFinishing and
        // does not open home a second time.
        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });

        if (PermissionUtil.isPermissionDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsActivity.start(this, true, 9800, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Storage is already held, so no grant will run initAfterPermission to make the folders.
            FileUtil.initDirs();
            MainHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !PermissionUtil.isPermissionDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openHome();
                    }
                }
            }, 1200);
        }
    }


    /**
     * On KitKat and later the status bar is made translucent, and the root view is padded by the
     * status bar height so that content starts below it.
     */
    public void applyStatusBarPadding() {
        View decorView = getWindow().getDecorView();
        final View contentView = decorView.getRootView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && contentView != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            contentView.setPadding(0, StatusBarUtil.getStatusBarHeight(activity), 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; finishSplash also turns off the exit
        // animation.
        super.onBackPressed();
        finishSplash();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.log("requestCode is " + requestCode + "，resultCode is " + resultCode);
        // Only request 9800 is handled. RESULT_CANCELED runs the application's post-permission
        // setup. RESULT_FIRST_USER with storage still denied closes the splash and restarts the
        // app.
        if (requestCode == 9800) {
            if (resultCode == Activity.RESULT_CANCELED) {
                GlobalApplication.getInstance().initAfterPermission();

            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                if (PermissionUtil.anyPermissionDenied(getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    finishSplash();
                    GlobalApplication.getInstance().restartApp();
                }
            }
        }
    }

    private void openHome() {
        // Full screen is turned off before HomeActivity starts.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        //Start the main interface directly
        startActivity(new Intent(activity, HomeActivity.class));
        overridePendingTransition(R.anim.alpha_out, R.anim.alpha_in);
        finishSplash();
    }

    private void finishSplash() {
        finish();
        // A 0,0 transition right after finish removes the exit animation.
        overridePendingTransition(0, 0);
    }

}
