/*
 * Wraps activity start and finish with the account module's slide animations, skipping any
 * activity that is null or already finishing. finishActivityDelayed posts the animated finish to
 * the main handler, so the null-or-finishing check runs when the delay ends rather than when the
 * call is scheduled.
 */
package com.pelnemex.account.ui.flow;

import android.app.Activity;
import android.content.Intent;

import com.pelnemex.account.R;
import com.pelnemex.common.MainHandler;

/**
 * Description: Activity导航工具
 */
public class ActivityNavigator {

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    public static void startActivityWithAnim(Activity activity, Intent intent) {
        if (!isActivityInvalid(activity)) {
            activity.startActivity(intent);
            // overridePendingTransition must come right after startActivity to replace the default
            // transition: the new screen slides in from the right while the current one leaves to
            // the left.
            activity.overridePendingTransition(R.anim.account_translate_right_in,
                    R.anim.account_translate_left_out);
        }
    }

    public static void finishActivityWithAnim(Activity activity) {
        if (!isActivityInvalid(activity)) {
            activity.finish();
            // Mirror of the start animation: the screen underneath enters from the left while this
            // one exits to the right.
            activity.overridePendingTransition(R.anim.account_translate_left_in,
                    R.anim.account_translate_right_out);
        }
    }

    public static void finishActivityDelayed(final Activity activity, int delay) {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivityWithAnim(activity);
            }
        }, delay);
    }
}
