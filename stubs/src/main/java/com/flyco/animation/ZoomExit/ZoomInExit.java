/*
 * Stand-in for FlycoAnimation's ZoomInExit (the library is not served by Maven Central), written
 * for this project: the view shrinks and fades out.
 */
package com.flyco.animation.ZoomExit;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

public class ZoomInExit extends BaseAnimatorSet {
    @Override
    public void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.25f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.25f));
    }
}
