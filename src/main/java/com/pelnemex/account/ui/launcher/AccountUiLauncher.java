/*
 * Starts the account login screen with an explicit intent.
 */
package com.pelnemex.account.ui.launcher;

import android.content.Context;
import android.content.Intent;

import com.pelnemex.account.ui.activity.AccountLoginActivity;

/**
 * Opens the account screens from any context, such as the application's.
 */
public class AccountUiLauncher {

    public static void launch(Context context) {
        Intent intent = new Intent(context, AccountLoginActivity.class);
        // Starting an activity from a context that is not an Activity, such as the application's,
        // requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
