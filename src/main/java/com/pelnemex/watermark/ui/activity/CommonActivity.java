/*
 * Base activity for the screens in this package. It adds navigation helpers that pair starting or
 * finishing an activity with slide animations: opening a screen slides it in from the right, while
 * finishing or returning home slides the other way.
 */
package com.pelnemex.watermark.ui.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.pelnemex.watermark.R;

public class CommonActivity extends AppCompatActivity {

    public void startActivityWithSlide(Intent intent) {
        // This is skipped while the activity is finishing, so a tap that arrives during teardown
        // does not open another screen.
        if (!isFinishing()) {
            startActivity(intent);
            overridePendingTransition(R.anim.translate_right_in, R.anim
                    .translate_left_out);
        }
    }

    public void finishWithSlide() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim
                .translate_right_out);
    }

    public void returnToHome() {
        if (!isFinishing()) {
            Intent intent = new Intent(this, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so
            // HomeActivity becomes the only screen on the stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.translate_left_in, R.anim
                    .translate_right_out);
        }
    }
}
