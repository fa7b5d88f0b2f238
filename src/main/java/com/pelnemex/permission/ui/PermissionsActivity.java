/*
 * Checks a list of runtime permissions handed over in the launching intent, asks the user for any
 * not yet granted, and finishes. start() packs the permission list and two flags into the intent
 * and launches this activity for a result. onCreate reads the flags into fields before calling
 * checkPermissions. The system's reply arrives in onRequestPermissionsResult, which either
 * finishes, shows a dialog offering app settings or exit, or finishes straight away, depending on
 * the flags.
 */
package com.pelnemex.permission.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pelnemex.common.PermissionUtil;
import com.pelnemex.permission.PermissionResources;

/**
 * 权限校验使用类，开发者可以直接根据静态方法来动态校验所需的权限组
 */
public class PermissionsActivity extends AppCompatActivity {
    private final String tag = "PermissionsActivity";
    /**
     * True only when the extra set by start() is present, so result codes are set only for
     * launches made through start().
     */
    private boolean startType = false;
    private boolean showSecondDialog = false;

    /**
     * 启动权限校验页面
     *
     * @param activity         启动类
     * @param showSecondDialog 是否显示二次对话框
     * @param requestCode      请求码
     * @param permissions      所需校验的权限组
     */
    public static void start(Activity activity, boolean showSecondDialog, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("com.pelnemex.extra.permission", permissions);
        // Marks the launch as coming from start(); any other launch leaves the flag false and gets
        // no explicit result.
        intent.putExtra("com.pelnemex.extra.start_type", true);
        intent.putExtra("com.pelnemex.extra.show_second_dialog", showSecondDialog);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent() calls read the newest launch intent
        // instead of the one that created the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        // Without the permission extra there is nothing to check, so a launch missing it fails at
        // once.
        if (getIntent() == null || !getIntent().hasExtra("com.pelnemex.extra.permission")) {
            throw new RuntimeException("PermissionsActivity intent illegal!");
        }

        startType = getIntent().getBooleanExtra("com.pelnemex.extra.start_type", false);
        showSecondDialog = getIntent().getBooleanExtra("com.pelnemex.extra.show_second_dialog", false);
        checkPermissions();
    }

    private void checkPermissions() {
        String[] permissions = getRequestedPermissions();
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(getApplicationContext(), permissions);
        // A non-null array from PermissionUtil is taken as the permissions still to request; null
        // goes straight to finishing.
        if (deniedPermissions != null) {
            requestPermissions(deniedPermissions);
        } else {

            finishWithResult();
        }
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.pelnemex.extra.permission");
    }

    private void requestPermissions(String... permissions) {
        // Request code 0 is the value onRequestPermissionsResult tests before treating the reply
        // as granted.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    private void finishWithResult() {
        // Result codes used here: 0 when everything is granted, 1 when exit is chosen or a
        // permission is denied without the dialog, 2 when settings is chosen. They are only set
        // for launches through start().
        if (startType) setResult(0);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or any result that is not granted, takes the denial path.
        if (requestCode == 0 && PermissionUtil.allGranted(grantResults)) {
            finishWithResult();
        } else {
            if (showSecondDialog) {
                showSettingsDialog();
            } else {
                // A denial without the dialog ends as "exit" does (1), since 0 means all granted.
                if (startType) {
                    setResult(1);
                }
                finish();
            }
        }
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(PermissionResources.StringResources.permission_title);
        builder.setMessage(PermissionResources.StringResources.help_text);
        builder.setNegativeButton(PermissionResources.StringResources.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (startType) {
                    setResult(1);
                }
                finish();
            }
        });
        builder.setPositiveButton(PermissionResources.StringResources.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (startType) {
                    setResult(2);
                }

                // The settings screen is started before finish() so it is launched from this
                // activity while it is still running.
                openAppSettings();
                finish();
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, so it can only be left through
        // one of its two buttons, and each button sets a result and finishes.
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds the URI "package:" followed by this app's package name, which points the settings
        // screen at this app's own details page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
}
