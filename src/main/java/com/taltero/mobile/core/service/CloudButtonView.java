/*
 * A keyboard button that runs a cloud dictionary search for a stored query and shows its progress.
 * startSearch arms it with a query: a delayed search is scheduled through the handler at once,
 * otherwise the button waits for a click, which is honoured only in state 0. The handler message
 * shows the loading image and starts a pool task that calls the service's searchCloud in the
 * background. The outcome goes to applySearchResult, with state 2 for a result with entries and 3
 * otherwise. reset2 drops pending messages and cancels a running task, and setBaseColor tints the
 * base layer.
 */
package com.taltero.mobile.core.service;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import analytics2.CloudDicPrefs;
import analytics2.SatisfactionPrefs;
import app.net.ApiResult;
import app.cloud.dic.SearchResult;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;

public final class CloudButtonView extends AppCompatImageView {

	/**
	 * 0 means ready for a click, 1 a search was requested by click, 2 a result with entries
	 * arrived, 3 the search ended without entries.
	 */
	private int state;
	/**
	 * Delayed searches start without a click, do not spin the icon and never trigger a candidate
	 * refresh.
	 */
	private boolean delayed;
	private long delayMillis;
	private String query;
	private int baseColor;

	protected final BaseAtokInputMethodService service;

	private final Handler handler = new SearchHandler();
	private SearchTask searchTask;
	private RotateAnimation rotateAnimation;

	/**
	 * Creates a new instance for the specified context.
	 *
	 * @param context the context
	 */
	public CloudButtonView(BaseAtokInputMethodService context) {
		super(context);

		service = context;
		// A full 0 to 360 degree turn about the view's centre, repeated indefinitely at 500 ms per
		// turn; started only for searches not marked delayed.
		if (rotateAnimation == null) {
			rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setDuration(500);
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks during or after a search are ignored until startSearch sets state back to
				// 0.
				if (state != 0) {
					return;
				}
				state = 1;
				final CloudButtonView view = (CloudButtonView) v;
				sendSearchMessage(view);

				CloudDicPrefs.disableCloudService(context);
				SatisfactionPrefs.setCloudServiceUsed(CloudButtonView.this.getContext(), true);
			}
		});
	}

	/**
	 * Leaves state untouched; startSearch resets it right after calling this.
	 */
	public void reset2() {
		handler.removeMessages(0);
		if (searchTask != null) {
			rotateAnimation.reset();
			setAnimation(null);
			searchTask.cancel(true);
			searchTask = null;
		}

		setImageResource(R.drawable.cloud_search_button_on_base);
	}

	/**
	 * Removing pending messages first keeps at most one search queued; a delayed search fires
	 * after delayMillis, otherwise on the next handler turn.
	 */
	private void sendSearchMessage(CloudButtonView v) {
		if (handler != null) {
			handler.removeMessages(0);
		}
		if (delayed) {
			LogHelper.logInfoTagged("CloudDic", "search handle time:" + System.currentTimeMillis());
			handler.sendMessageDelayed(handler.obtainMessage(0, v), delayMillis);
		} else {
			handler.sendMessage(handler.obtainMessage(0, v));
		}
	}

	/**
	 * Resetting first stops a previous message or task from running against the new query.
	 */
	public void startSearch(boolean delayed, long delayMillis, String query) {
		reset2();
		state = 0;
		updateButtonColor(this);
		this.delayMillis = delayMillis;
		this.query = query;
		this.delayed = delayed;
		if (delayed) {
			sendSearchMessage(this);
		}
	}

	public boolean hasFoundResult() {
		return (state == 2);
	}

	public boolean hasResults() {
		return !service.getDictionaryStates().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// While a click-started search is running, each layout pass restarts the rotation.
		if (!delayed && state == 1) {
			rotateAnimation.reset();
		}
	}

	/**
	 * Sets the cloud button base color and updates the color filter.
	 *
	 * @param baseColor the base color
	 */
	public void setBaseColor(int baseColor) {
		// Recolours only when the value actually changes.
		if (this.baseColor != baseColor) {
			this.baseColor = baseColor;
			updateButtonColor(this);
		}
	}

	final class SearchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (handler != null) {
				if (msg.what == 0) {
					LogHelper.logInfoTagged("CloudDic", "search start time:" + System.currentTimeMillis());
					final CloudButtonView v = (CloudButtonView) msg.obj;
					v.setImageResource(R.drawable.search_loading);
					if (!delayed) {
						v.startAnimation(rotateAnimation);
					}
					searchTask = new SearchTask(v);
					searchTask.executeOnPool(new String[0]);
				}
			}
		}
	}

	private class SearchTask extends PoolTask {

		CloudButtonView button;

		public SearchTask(CloudButtonView v) {
			button = v;
		}

		/**
		 * Cancellation is checked before and after the network call. A cancelled task, a null
		 * ApiResult and an IOException all yield null.
		 */
		protected SearchResult search(String... arg0) {
			try {
				if (isCancelled()) {
					return null;
				}
				LogHelper.logInfoTagged("CloudDic", "search task start time:" + System.currentTimeMillis());
				final ApiResult ar = service.searchCloud(query);

				if (ar == null) {
					return null;
				}

				final SearchResult sr = (SearchResult) ar.value;
				if (!isCancelled()) {
					return sr;
				} else {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
		}

		protected void handleResult(SearchResult result) {

			rotateAnimation.reset();
			button.setAnimation(null);
			updateButtonColor(button);
			// A null result or one without entries is still passed to applySearchResult, and the
			// state becomes 3.
			if (result == null || result.entries == null) {
				service.applySearchResult(result);
				button.state = 3;
			} else {
				button.state = 2;
				boolean updated = service.applySearchResult(result);
				// Candidates are refreshed only when the service reports a change and the search
				// was click-started.
				if (updated && !delayed) {
					service.refreshCandidates();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return search((String[]) params);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((SearchResult) result);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * If the current image is not a LayerDrawable, the layered base image is restored first. Its
	 * base layer is then replaced by cloud_search_base tinted with baseColor in SRC_IN mode, which
	 * keeps the shape's alpha and takes the colour.
	 */
	private void updateButtonColor(CloudButtonView v) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof LayerDrawable)) {
			v.setImageResource(R.drawable.cloud_search_button_on_base);
			drawable = getDrawable();
		}
		LayerDrawable layerDrawable = (LayerDrawable) drawable;
		Drawable baseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.cloud_search_base);
		baseDrawable.setColorFilter(new PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_IN));
		layerDrawable.setDrawableByLayerId(R.id.cloud_button_base, baseDrawable);
		layerDrawable.invalidateSelf();
	}

}
