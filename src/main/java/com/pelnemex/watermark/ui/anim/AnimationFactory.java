/*
 * Builds a 300 ms entrance animation that grows a view from 40% to full size and opacity around
 * its center. Each call returns a new AnimationSet for the caller to start.
 */
package com.pelnemex.watermark.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class AnimationFactory {

    public static AnimationSet createZoomFade() {
        // Passing false lets each child keep its own interpolator, so the scale overshoots past
        // 1.0 while the fade stays linear.
        AnimationSet set = new AnimationSet(false);
        //缩放
        ScaleAnimation animation = new ScaleAnimation(
                0.4f, 1.0f, 0.4f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);// 设置动画持续时间
        animation.setFillAfter(false);
        animation.setInterpolator(new OvershootInterpolator());//回弹效果
        //透明
        AlphaAnimation alphaAnim = new AlphaAnimation(0.4f, 1.0f);
        alphaAnim.setDuration(300);
        alphaAnim.setFillAfter(false);
        alphaAnim.setInterpolator(new LinearInterpolator());//匀速动画
        set.addAnimation(animation);
        set.addAnimation(alphaAnim);
        return set;
    }
}
