/*
 * Stand-in for FlycoAnimation's BaseAnimatorSet (the library is not served by Maven Central),
 * written for this project: an animator set that a dialog plays on its content view.
 */
package com.flyco.animation;

import android.animation.AnimatorSet;
import android.view.View;

public abstract class BaseAnimatorSet {
    protected AnimatorSet animatorSet = new AnimatorSet();
    protected long duration = 500;

    /** Fills animatorSet with the animations for view. */
    public abstract void setAnimation(View view);

    public void playOn(View view) {
        // Unlike FlycoAnimation's BaseAnimatorSet, which first resets the view's alpha, scale,
        // translation and rotation, this plays from whatever state the view is in.
        animatorSet = new AnimatorSet();
        setAnimation(view);
        animatorSet.setDuration(duration);
        animatorSet.start();
    }
}
