/*
 * Home screen and navigation hub, where three views open the photo, video and user screens with
 * slide transitions. In onCreate it starts a background cleanup of old temp and log files,
 * initializes ClientHelper, checks storage permissions on a background thread and launches
 * PermissionsActivity if any are missing, shows TermsDialog when its flags ask for it, and starts
 * AccountRefresher. onDestroy releases ClientHelper and stops the refresher, pairing the setup
 * done in onCreate. Permission results come back through onActivityResult, where a still-denied
 * write-storage permission restarts the app.
 */
package com.pelnemex.watermark.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.PermissionUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.permission.ui.PermissionsActivity;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.AccountRefresher;
import com.pelnemex.watermark.ui.dialog2.TermsDialog;
import com.pelnemex.watermark.util.AppConfig;
import com.pelnemex.watermark.util.FileUtil;
import com.melvovan.lib.client.ClientHelper;

public class HomeActivity extends CommonActivity {
    private CommonActivity activity;

    private TextView videoButton;
    private TextView pictureButton;
    private RelativeLayout userLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);
        this.activity = this;

        // The views are found by id rather than through data binding, so this has to run after
        // setContentView above.
        this.initClickListeners();
        this.cleanOldFiles();
        initConnectMateUtil();
        this.requestStoragePermission();
        this.showPrivacyDialogIfNeeded();

        AccountRefresher.getInstance().start();
    }

    private void initClickListeners() {

        pictureButton = findViewById(R.id.tv_picture);
        videoButton = findViewById(R.id.tv_video);
        userLayout = findViewById(R.id.rl_user);

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PhotoActivity.class);
                startActivityWithSlide(intent);
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VideoActivity.class);
                startActivityWithSlide(intent);
            }
        });

        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserActivity.class);
                startActivityWithSlide(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls undo setup from onCreate, and they also run when the activity is recreated,
        // after which onCreate sets things up again.
        ClientHelper.release(getApplicationContext());
        AccountRefresher.getInstance().stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug("requestCode is " + requestCode + "，resultCode is " + resultCode);
        // Only results for REQUEST_CODE are handled: RESULT_CANCELED needs no action, and
        // RESULT_FIRST_USER triggers a recheck of the write-storage permission.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                //没有获得所有权限
            } else if (resultCode == RESULT_FIRST_USER) {
                //用户同意获得权限后,再次判断是否全部同意了
                final boolean missingPermission = PermissionUtil.anyPermissionDenied(getApplicationContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                if (missingPermission) {
                    // If write storage is still denied after the permission flow, the whole
                    // application is restarted through GlobalApplication instead of staying on
                    // this screen.
                    GlobalApplication.getInstance().restartApp();
                }
            }
        }
    }

    private void initConnectMateUtil() {
        ClientHelper.init(getApplicationContext());
    }

    /**
     * The same field is used to launch PermissionsActivity and to match the result in
     * onActivityResult, so the two always agree.
     */
    private int REQUEST_CODE = 9800;

    private void requestStoragePermission() {
        // Below Marshmallow there are no runtime permission requests, so nothing is checked.
        if (!PermissionUtil.isAtLeastMarshmallow()) {
            return;
        }
        // The permission check, and the PermissionsActivity launch when something is missing, both
        // run on this background thread instead of the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean missingPermission = PermissionUtil.anyPermissionDenied(getApplicationContext(),
                        AppConfig.RequiredPermissions.storage);
                if (missingPermission) {
                    PermissionsActivity.start(activity, true, REQUEST_CODE, AppConfig.RequiredPermissions.storage);
                }
            }
        });
        thread.start();
    }

    private void showPrivacyDialogIfNeeded() {
        final boolean shouldShow = TermsDialog.TermsFlags.shouldShowTerms(this);
        if (shouldShow) {
            TermsDialog dialog = new TermsDialog(this);
            dialog.show();
        }
    }

    /**
     * Both limits are in milliseconds: one day is 86,400,000 and four days is 345,600,000, which
     * still fits in an int before being widened to long. Temp files older than a day and log files
     * older than four days are deleted off the main thread.
     */
    private void cleanOldFiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 前一天的文件会被清理掉
                final long outOfDate = 24 * 60 * 60 * 1000;
                FileUtil.deleteExpiredFiles(FileUtil.tempDir, outOfDate);

                // 日志大于 4 天会被清理掉
                final long logOutOfDate = 4 * 24 * 60 * 60 * 1000;
                FileUtil.deleteExpiredFiles(FileUtil.logDir, logOutOfDate);
            }
        });
        thread.start();
    }
}
