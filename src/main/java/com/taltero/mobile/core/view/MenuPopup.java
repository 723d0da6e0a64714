/*
 * A themed popup menu with three buttons in a single row (setting, word registration, input mode)
 * that the user picks by touch or by D-pad. The constructor styles the buttons from the current
 * theme, sizes the window from the keyboard popup host's content area, and preselects the first
 * button when the IME is bound. Key events reach handleKeyDown and handleKeyUp through onKey. Left
 * and right move the shared selection point, and Enter on key-up clicks the selected button. The
 * button's onClick then sends a key code to the listener and dismisses the popup, and tapping the
 * header dismisses it too.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateTheme;

public abstract class MenuPopup
	extends DimmedPopupWindow
	implements View.OnClickListener, View.OnKeyListener
{

	private final View header;
	private final TextView settingButton;
	private final TextView wordRegisterButton;
	private final TextView inputModeButton;
	private final PopupMenuWindow.MenuItemSelectListener listener;
	private final Context context;

	/**
	 * Column of the highlighted button, 0 to 2, with -1 meaning none; y is stored but does not
	 * affect which button is chosen.
	 */
	protected final Point selection = new Point(-1, -1);
	protected final Point lastPoint = new Point(-1, -1);

	public MenuPopup(View contentView,
		PopupMenuWindow.MenuItemSelectListener listener, int unlocks)
	{
		super(contentView.getContext(), unlocks);
		this.context = contentView.getContext();
		final Resources res = context.getResources();

		final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getInputSettings();
		final ThemeColors colors = settings.getThemeColors();

		// キー操作可に
		contentView.setFocusable(true);
		// Routes the content view's key events into onKey, so D-pad and Enter drive the menu
		// selection; the setFocusable call above lets it receive them.
		contentView.setOnKeyListener(this);

		// コンテンツ
		contentView.setBackgroundColor(colors.popupBackgroundColor);
		applyBackground(ContextCompat.getDrawable(context, R.drawable.bg_shadow_popup));
		this.listener = listener;
		header = contentView.findViewById(R.id.MenuHeader);
		// Header touches go to onTouch, which consumes them and dismisses the popup on release.
		header.setOnTouchListener(this);
		{
			TextView title = (TextView) contentView.findViewById(R.id.MenuTitle);
			title.setTextColor(colors.titleTextColor);
			title.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
		}
		Rect anchorRect = BaseAtokInputMethodService.getInstance().getKeyboardPopupHost().getContentRect(true);

		Rect bgMargin = new Rect();
		getBackground().getPadding(bgMargin);
		// Space left inside the background's padding, used as AT_MOST bounds when measuring the
		// content; for a 720x400 host rect and 12 px of padding on each side this gives 696x376.
		final int internalWidth = anchorRect.width() - bgMargin.left - bgMargin.right;
		final int internalHeight = anchorRect.height() - bgMargin.top - bgMargin.bottom;
		final int maxWidth = View.MeasureSpec.makeMeasureSpec(internalWidth, View.MeasureSpec.AT_MOST);
		final int maxHeight = View.MeasureSpec.makeMeasureSpec(internalHeight, View.MeasureSpec.AT_MOST);

		final int[] STATE_UNSELECTED = new int[] { -android.R.attr.state_selected };
		final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
		final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
		final CandidateTheme candidateColors = settings.getCandidateView().theme;

		// StateListDrawable matches states in the order they were added, so pressed wins over
		// selected, and the unselected entry covers everything else.
		StateListDrawable buttonBackground = new StateListDrawable();
		buttonBackground.addState(
			STATE_PRESSED,
			new ColorDrawable(candidateColors.selectedBgColor));

		GradientDrawable selectedBg = new GradientDrawable();
		selectedBg.setColor(colors.focusBackgroundColor);
		if (colors.isThickFocusEdge()) {
			selectedBg.setStroke(
				res.getDimensionPixelSize(R.dimen.key_focus_edge_thick),
				colors.focusColor);
		} else {
			selectedBg.setStroke(
				res.getDimensionPixelSize(R.dimen.key_focus_edge),
				colors.focusColor);
		}
		buttonBackground.addState(
			STATE_SELECTED,
			selectedBg);
		buttonBackground.addState(
			STATE_UNSELECTED,
			new ColorDrawable(candidateColors.backColor));

		// Same precedence as the background: pressed text gets the selected text color, while
		// selected and unselected text both use the normal color.
		ColorStateList ctextcolor = new ColorStateList(new int[][] {
			STATE_PRESSED,
			STATE_SELECTED,
			STATE_UNSELECTED, },
			new int[] {
				candidateColors.selectedTextColor,
				candidateColors.normalTextColor,
				candidateColors.normalTextColor, });

		Typeface face = TypefaceCache.getInstance().getTypeface(Typeface.BOLD);
		settingButton = (TextView) contentView.findViewById(R.id.atokSetting);
		settingButton.setTypeface(face);
		settingButton.setBackground(buttonBackground);
		settingButton.setTextColor(ctextcolor);
		settingButton.setOnClickListener(this);
		wordRegisterButton = (TextView) contentView.findViewById(R.id.wordResister);
		wordRegisterButton.setTypeface(face);
		// Each button gets its own copy from the constant state, because one drawable instance
		// holds a single state and sharing it would make every button show the same highlight.
		wordRegisterButton.setBackground(buttonBackground.getConstantState().newDrawable());
		wordRegisterButton.setTextColor(ctextcolor);
		wordRegisterButton.setOnClickListener(this);
		inputModeButton = (TextView) contentView.findViewById(R.id.inputMode);
		inputModeButton.setTypeface(face);
		inputModeButton.setBackground(buttonBackground.getConstantState().newDrawable());
		inputModeButton.setTextColor(ctextcolor);
		inputModeButton.setOnClickListener(this);

		// 初期選択肢
		if (BaseAtokInputMethodService.getInstance().isImeBound()) {
			selectPosition(0, 0);
		}

		// 領域
		contentView.measure(maxWidth, maxHeight);

		DisplayMetrics dispMMetrics = res.getDisplayMetrics();
		// Adds the background padding back to the measured content so the window also covers the
		// shadow border.
		int pixel = contentView.getMeasuredWidth() + bgMargin.left + bgMargin.right;
		int width = pixel;

		pixel = contentView.getMeasuredHeight() + bgMargin.top + bgMargin.bottom;
		int height = pixel;

		// 高さを画面の高さから余白を引いた値までに制限する
		pixel = res.getDimensionPixelSize(R.dimen.poplist_margin_y);
		// Example: a measured height of 320 on a 1920 px screen with a margin of 100 gives
		// min(320, 1820) = 320; only content taller than 1820 is cut.
		height = Math.min(height, dispMMetrics.heightPixels - pixel);

		// UNSPECIFIED has zero mode bits, so the spec holds just the pixel size and the window
		// gets a plain width and height.
		this.setWidth(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED));
		this.setHeight(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
		this.setContentView(contentView);
		this.setFocusable(true);
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {

		int x = selection.x;
		// A negative y is clamped to 0. When nothing is selected, x stays -1, so LEFT gives -2,
		// which is clamped to 0, and RIGHT gives 0; both land on the first button.
		int y = Math.max(selection.y, 0);

		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER: // 選択
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Consumed on key-down so that the click happens once, on key-up.
				return true; // @see handleKeyUp()
			case KeyEvent.KEYCODE_DPAD_LEFT: // 左
				if (--x < 0) {
					x = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
				// The three buttons occupy columns 0 to 2, so the selection stops at either end
				// instead of wrapping.
				if (++x > 2) {
					x = 2;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP: // 上
			case KeyEvent.KEYCODE_DPAD_DOWN: // 下
				// Up and down leave the column unchanged but still reapply the current selection
				// below.
				break;

			default:
				return super.handleKeyDown(keyCode, event);
		}

		selectPosition(x < 0 ? 0 : x, y >= 0 ? y : 0);
		return true;
	}

	@Override
	public boolean handleKeyUp(final int keyCode, final KeyEvent event) {

		View selectedView = null;

		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER: // 選択
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				selectedView = getSelectedView();
				break;

			default:
				return super.handleKeyUp(keyCode, event);
		}

		// With nothing selected, Enter does nothing but is still consumed.
		if (selectedView != null) {
			selectedView.performClick();
		}
		return true;
	}

	@Override
	protected void showPopup(final AtokInputView inputView) {
		LogHelper.logInfoTagged(this, "showDefault");
		showAtInputView(inputView);
	}

	// View.OnClickListener
	@Override
	public void onClick(View v) {
		// Each button sends its own key code through the listener; any click, whether it matches a
		// button or not, then dismisses the popup.
		if (v == settingButton) {
			listener.sendKey(-96);
		} else if (v == wordRegisterButton) {
			listener.sendKey(-72);
		} else if (v == inputModeButton) {
			listener.sendKey(-89);
		}
		dismiss();
	}

	// View.OnKeyListener
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only down and up actions are handled; any other action returns false so it passes on.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				return handleKeyDown(keyCode, event);
			case KeyEvent.ACTION_UP:
				return handleKeyUp(keyCode, event);
			default:
				return false;
		}
	}

	// View.OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and move on the header are consumed so they go no further; touches on other views
		// return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (header == v) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (header == v) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (header == v) {
					this.dismiss();
					return true;
				}
				break;
		}
		return false;
	}

	protected View getSelectedView() {
		// Maps the selection column to a button; -1 or any column outside 0 to 2 yields null.
		switch (selection.x) {
			case 0:
				return settingButton;
			case 1:
				return wordRegisterButton;
			case 2:
				return inputModeButton;
			default:
				return null;
		}
	}

	protected final void selectPosition(int x, int y) {
		// 選択の消去
		if (selection.x >= 0) {
			clearSelection();
		}

		// 設定
		selection.set(x, y);

		// 選択の反映
		View selectedView = getSelectedView();
		if (selectedView != null) {
			selectedView.setSelected(true);
		}
	}

	protected final void clearSelection() {
		final View selectedView = getSelectedView();
		if (selectedView != null) {
			// The pressed state is read before deselecting and set again afterwards, so a button
			// held down keeps its pressed look.
			final boolean isPressed = selectedView.isPressed();
			selectedView.setSelected(false);
			if (isPressed) {
				selectedView.setPressed(true);
			}
			// Resets to no selection only when a button was actually selected.
			selection.set(-1, 0);
		}
	}

}
