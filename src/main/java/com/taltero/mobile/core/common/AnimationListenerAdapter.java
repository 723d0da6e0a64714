package com.taltero.mobile.core.common;

import android.view.animation.Animation;

/**
 * AnimationListener with empty repeat and start callbacks.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
	/**
	 * Subclasses must still implement onAnimationEnd, which is not defined here.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		// Unused
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Unused
	}

}
