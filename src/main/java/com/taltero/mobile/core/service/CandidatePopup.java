package com.taltero.mobile.core.service;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.AtokBaseKeyboard;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Candidate list shown in a popup. keyboardListener gets onPressed when the popup is shown and
 * onReleased when it is dismissed.
 */
public class CandidatePopup extends AbsCandidateView {

	/** Notified when the popup is shown and dismissed. */
	private final AtokBaseKeyboard keyboardListener;

	/** Popup class. */
	protected final DimmedPopupWindow popupWindow;
	private AtokInputView inputView;
	/**
	 * One row's vertical padding, counted for both top and bottom.
	 */
	private final int verticalPadding2;

	/**
	 * Creates a new instance for the specified service.
	 *
	 * @param service the service which creates this object
	 * @param listener the key listener
	 */
	public CandidatePopup(BaseAtokInputMethodService service, AtokBaseKeyboard listener, KeyboardSettings ks) {
		super(service);

		candidates.setMode(SuggestionList.SuggestionType.CANDIDATE);
		keyboardListener = listener;
		popupWindow = new FadePopup(service);

		verticalPadding2 = service.getResources().getDimensionPixelSize(
				R.dimen.poplist_padding_vertical) * 2;

		resetStyle();
	}

	/**
	 * Private popup class.
	 */
	private final class FadePopup extends DimmedPopupWindow {

		/**
		 * Creates a new instance for the specified context.
		 *
		 * @param context the context
		 */
		public FadePopup(Context context) {
			super(context, R.style.AnimationFadePopup);

			applyBackground(ContextCompat.getDrawable(CandidatePopup.this.getContext(), R.drawable.bg_shadow_popup));
            setFocusable(true);
            boolean isFloating = BaseAtokInputMethodService.from(context).isFloatingKeyboard();
            if (isFloating) {
                CandidatePopup.this.setFocusableInTouchMode(true);
            }
        }

		@Override
		public void dismiss() {
			// onDismiss runs before the window closes and onReleased after it, pairing with the
			// onPressed sent when shown.
			CandidatePopup.this.onDismiss();
			super.dismiss();
			keyboardListener.onReleased();
		}

		@Override
		public boolean handleKeyDown(int keyCode, KeyEvent msg) {
			// Keys the candidate view does not handle fall back to the window's own handling.
			if (!CandidatePopup.this.onKeyDown(keyCode, msg))
				return super.handleKeyDown(keyCode, msg);
			return true;
		}

		@Override
		public boolean handleKeyUp(int keyCode, KeyEvent msg) {
			if (!CandidatePopup.this.onKeyUp(keyCode, msg))
				return super.handleKeyUp(keyCode, msg);
			return true;
		}

		@Override
		protected void showPopup(AtokInputView parent) {
			CandidatePopup.this.showPopup(parent);
			keyboardListener.onPressed();
		}

	}

	/**
	 * Also called by refreshIfShowing to re-measure after the list changes. With a null parent
	 * nothing is shown.
	 */
	private void showPopup(AtokInputView parent) {
		LogHelper.logDebugTagged(this, "show");
		final AtokInputView view = parent;
		if (view == null)
			return;

		inputView = parent;

		// measure popup size
		Rect visibleRect = BaseAtokInputMethodService.getInstance()
				.getKeyboardPopupHost()
				.getContentRect(true);

		Rect padding = new Rect();
		popupWindow.getBackground().getPadding(padding);
		// Background padding is subtracted so content plus padding fits the visible popup bounds.
		final int maxWidth = visibleRect.width() - padding.left - padding.right;

		final int vm = View.MeasureSpec.AT_MOST;
		int maxHeight = visibleRect.height() - padding.top - padding.bottom;

		final int wms = MeasureSpec.makeMeasureSpec(maxWidth, vm);
		final int hms = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

		cachedRowCount = -1;
		applyMeasureSpecs(wms, hms);

		// measure content view
		final View popupView = createPopupView();
		popupView.measure(wms, hms);

		popupWindow.setContentView(popupView);

		// setup popup size
		final int popupWidth = popupView.getMeasuredWidth() + padding.left + padding.right;
		final int popupHeight = popupView.getMeasuredHeight() + padding.top + padding.bottom;
		popupWindow.setWidth(popupWidth);
		popupWindow.setHeight(popupHeight);

		// show popup window
		final int[] viewLocation = new int[2];
		parent.getLocationOnScreen(viewLocation);

		// On a floating keyboard the popup is anchored to the bottom with clipping off. With the
		// emoji picker enabled it is raised by the navigation bar height.
		if (inputService.isFloatingKeyboard()) {
            popupWindow.setClippingEnabled(false);
            if (SystemUtils.isEmojiPickerEnabled()) {
                int y = SystemUtils.getNavigationBarHeight(inputService);
                popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, y);
            } else {
                popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
        } else
            popupWindow.showAtInputView(parent);

		refresh();
	}

	/**
	 * Creates the content view of the popup window.
	 *
	 * @return the content view of the popup window
	 */
	protected View createPopupView() {
		boolean eisukana = candidates.getMode() == SuggestionList.SuggestionType.EISUKANA;
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final int res = eisukana
				? R.layout.popup_menu_eisukana
				: R.layout.popup_menu_postconv;
		final LinearLayout layout = (LinearLayout) inflater.inflate(res, null);

		final ThemeColors theme = inputService.getInputSettings().getThemeColors();
		layout.setBackgroundColor(theme.backgroundColor);

		Typeface tf = TypefaceCache.getInstance().getTypeface(
				Typeface.BOLD);

		if (eisukana) {
			RadioButton bt = layout.findViewById(R.id.radio_half_width);
			bt.setTextColor(theme.textColor);
			bt.setTypeface(tf);

			bt = layout.findViewById(R.id.radio_full_width);
			bt.setTextColor(theme.textColor);
			bt.setTypeface(tf);
		} else {
			TextView tv = layout.findViewById(R.id.MenuHeader);
			tv.setTextColor(theme.textColor);
			tv.setTypeface(tf);
		}

		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		layout.addView(this);
		return layout;
	}

	/**
	 * Called when the popup window is dismissed.
	 */
	protected void onDismiss() {
	}

	/**
	 * Moves the focused index by the given amount, wrapping around at both ends.
	 *
	 * @param amount the number of items to move
	 */
	protected final void moveSelection(int amount) {
		// Wrapping needs a valid focus: with focusedIndex -1 an upward move does nothing. With 5
		// items, focus 3 and a move of 4, index 7 wraps to 0.
		final int index = focusedIndex + amount;
		final int count = candidates.countNonNull();

		if (index >= 0 && index < count) {
			focusedIndex = index;
			refresh();
		} else if (index < 0 && focusedIndex >= 0) {
			focusedIndex = count - 1;
			refresh();
		} else if (index >= count && focusedIndex < count) {
			focusedIndex = 0;
			refresh();
		}
	}

	/** Original candidate identifer. */
	protected int[] candidateCodes;
	private int cachedRowCount = -1;

	/**
	 * Sets the candidate list.
	 *
	 * @param converted the candidate list
	 */
	final void setCandidates(InputUtilities.Candidate[] converted) {
		final SuggestionList candidates = this.candidates;
		final int length = converted.length;
		candidates.clear();
		// Parallel to candidates by index; commitCandidate looks codes up here.
		candidateCodes = new int[length];
		for (int i = 0; i < length; i++) {
			candidates.addParsed(converted[i].text);
			candidateCodes[i] = converted[i].index;
		}
		refreshIfShowing();
	}

	/** Refreshes the candidate list view if the popup window is showing. */
	protected final void refreshIfShowing() {
		if (popupWindow != null && popupWindow.isShowing()) {
			showPopup(inputView);
		}
	}

	/**
	 * Halves the rows, rounding up, until they fit the height or one row is left. For example, 7
	 * rows that never fit go to 4, then 2, then 1. A positive cached count is returned without
	 * recomputing.
	 */
	private int computeRowCount(int widthMeasureSpec, int heightMeasureSpec) {
		if (cachedRowCount > 0)
			return cachedRowCount;

		final int rowHeight = getPreferredRowHeight();
		int rows = candidates.size();
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);
		while (rowHeight * rows > height && rows > 1) {
			rows++;
			rows /= 2;
		}

		cachedRowCount = rows;
		return rows;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected float getFontHeight() {
		return theme.normalTextSize;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected int getPreferredRowHeight() {
		// Truncated to int. For example, font height 20.6 plus 2×6 padding gives 32.
		return (int) (theme.normalTextSize + verticalPadding2);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected int getRowCount() {
		return cachedRowCount;
	}

	/**
	 * Returns the popup window.
	 *
	 * @return the popup window
	 */
	public DimmedPopupWindow getPopupWindow() {
		return popupWindow;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected int measureDefaultWidth(int widthMeasureSpec, int heightMeasureSpec) {
		final int length = candidates.size();
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		final int rows = computeRowCount(widthMeasureSpec, heightMeasureSpec);
		// One column more than the candidates need. For example, 10 candidates in 4 rows need 3
		// columns, so the default width is width / 4.
		final int columns = (length - 1) / rows + 2;
		return width / columns;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected void measureHeight(int widthMeasureSpec, int heightMeasureSpec) {
		final int defaultHeight = getPreferredRowHeight() * computeRowCount(widthMeasureSpec, heightMeasureSpec);

		int desiredWidth = 0;
		for (int i : computeColumnWidths()) {
			desiredWidth += i;
		}

		// resolveSize keeps the desired size unless the spec caps or fixes it.
		final int actualWidth = View.resolveSize(desiredWidth, widthMeasureSpec);
		final int actualHeight = View.resolveSize(defaultHeight, heightMeasureSpec);
		setMeasuredDimension(actualWidth, actualHeight);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only a mostly horizontal fling scrolls: vx 100, vy 140 counts, since 150 > 140. It
		// scrolls only when the columns overflow the layout width.
		if (Math.abs(velocityX) * 1.5F > Math.abs(velocityY)) {
			final boolean overflow = computeHorizontalScrollRange() > getLayoutRect().width();
			if (overflow) {
				flinger.addVelocity(velocityX, 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the key code and move the selection index or confirms the selection.
	 *
	 * @param keyCode the key code
	 * @param msg the event
	 * @return true if the key code is processed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		LogHelper.logVerboseTagged(this, "onKeyDown : code=" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The press is consumed here; the commit happens on key up.
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			moveSelection(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			moveSelection(1);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Left and right move by the row count, one column over.
			moveSelection(-getRowCount());
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveSelection(getRowCount());
			return true;
		}

		return false;
	}

	/**
	 * Confirms the selection.
	 *
	 * @param keyCode the key code
	 * @param msg the event
	 * @return true if the key code is processed
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return commitCandidate(focusedIndex);
		}
		return false;
	}

	/**
	 * Commits the candidate in the index.
	 *
	 * @param index the candidate index
	 * @return true on success
	 */
	protected boolean commitCandidate(int index) {
		// Out-of-range indexes, including -1 for no focus or touch, commit nothing and return
		// false.
		if (index >= 0 && index < candidateCodes.length) {
			inputService.commitCandidateCode(candidateCodes[index]);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected void onTapUp() {
		commitCandidate(touchedIndex);
		// Clears the touch highlight once the tap is handled.
		touchedIndex = -1;
		invalidate();
	}

}
