/*
 * Chains two animations on the login screen: when the first ends, the given next animation starts
 * on both animated views and both are enabled again.
 */
package com.miveren.chat;

import android.view.animation.Animation;

class LoginAnimationListener implements Animation.AnimationListener {

    final LoginActivity activity;
    private final Animation nextAnimation;

    LoginAnimationListener(LoginActivity activity, Animation animation) {
        this.activity = activity;
        this.nextAnimation = animation;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationStart(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationEnd(Animation animation) {
        // Both views are given the same Animation object, so they run the second step together.
        this.activity.firstAnimatedView.startAnimation(this.nextAnimation);
        this.activity.secondAnimatedView.startAnimation(this.nextAnimation);
        this.activity.firstAnimatedView.setEnabled(true);
        this.activity.secondAnimatedView.setEnabled(true);
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationRepeat(Animation animation) {
    }
}
