/*
 * A view for transition animations that draws a saved bitmap and, when used as its animation's
 * listener, removes itself from its parent once the animation ends. It restarts its animation
 * across a detach and frees the bitmap after drawing it with no animation attached.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * 遷移アニメーション用のView。<br>
 * アニメーションが終了すると親Viewから取り除かれる。
 */
public final class TransitionView extends View implements Animation.AnimationListener {

	private final Paint paint;
	private Bitmap snapshot;
	private ViewGroup parent;

	public TransitionView(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(0xff000000 | -1);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (getParent() instanceof ViewGroup) {
			parent = (ViewGroup) getParent();
			parent.removeView(this);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onDetachedFromWindow() {
		final Animation animation = getAnimation();
		super.onDetachedFromWindow();
		// The animation is read before the superclass detaches the view; if the view's animation
		// has changed afterwards, the saved one is started again.
		if (animation != getAnimation()) {
			startAnimation(animation);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (snapshot != null) {
			canvas.drawBitmap(snapshot, 0f, 0f, paint);
			// Once no animation is attached, the bitmap is drawn one last time and then recycled,
			// so later draws show nothing.
			if (getAnimation() == null) {
				snapshot.recycle();
				snapshot = null;
			}
		}
	}
}
