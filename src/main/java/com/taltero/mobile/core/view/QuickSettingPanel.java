/*
 * Builds a popup grid of quick keyboard-setting tiles plus a transparency slider, and applies any
 * toggled settings when the popup closes. The constructor checks each tile id from 0 to 7 for
 * availability, builds a QuickSettingItem and its label view for each available one, lays the
 * labels out three per row, and stores each item in entries keyed by id. A click on a tile toggles
 * it and calls dismiss, which writes changed preferences and then runs per-id side effects in a
 * fixed order. Keypad navigation maps the inherited selection (x column, y row counted upward from
 * the bottom) onto grid children through getGridChild.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.keyboard.KeyboardController;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.Skin;
import com.taltero.mobile.core.theme.SkinStorage;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;
import app.prefs.PrefWriter;
import analytics2.Analytics;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public final class QuickSettingPanel extends MenuPopup implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * One tile's state: initialChecked is read from settings once, checked is flipped by clicks,
	 * and isChanged compares the two so dismiss acts only on tiles the user toggled. Its label
	 * view gets id + 100, so ids 100 to 107, which placeInGrid uses for RIGHT_OF and BELOW rules.
	 */
	private static final class QuickSettingItem implements Checkable
	{
		private final int labelRes;
		private final boolean initialChecked;
		private boolean checked;
		private final TextView label;

		private QuickSettingItem(Context context, KeyboardSettings settings, int id, int orientation, Drawable drawable, ColorStateList colors)
		{
			// getTitleRes returns 0 for ids 0, 6 and 7, and dismiss skips writing a preference for
			// those.
			labelRes = getTitleRes(id, orientation);
			// Id 6 always starts unchecked, so any click on it counts as a change.
			initialChecked  = computeInitialChecked(settings, id, orientation);
			checked = initialChecked;
			
			Resources res = context.getResources();
			label = new TextView(context);
			label.setTypeface(TypefaceCache.getInstance().getTypeface(Typeface.BOLD));
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.setting_panel_panel_height));
			label.setTextColor(colors);
			label.setGravity(Gravity.CENTER);
			
			ThemeColors tc = settings.getThemeColors();
			
			// Only ids 1, 2 and 7 get different text for the two states; activated drives the
			// activated entries of the shared StateListDrawable and ColorStateList, and id 7 never
			// sets it.
			if (initialChecked) {
				label.setText(buildCheckedLabel(res, id, tc));
				if (supportsActivated(id)) {
					label.setActivated(true);
				}
			} else {
				label.setText(buildUncheckedLabel(res, id, tc));
				if (supportsActivated(id)) {
					label.setActivated(false);
				}
			}
			label.setBackground(drawable);
			label.setId(id + 100);
		}
					
		private static boolean computeInitialChecked(KeyboardSettings settings, int id, int orientation)
		{
			switch(id) {
				case 0:
					return settings.isOnKeyboardBarActive();
				case 1:
					return (orientation == Configuration.ORIENTATION_PORTRAIT) ?
						settings.portFloating() : settings.landFloating();
				case 2:
					return settings.isLearningEnabled();
				case 3:
					return settings.isSipAutoFullscreen(orientation);
				case 4:
					return settings.isAutoSpace();
				case 5:
					return settings.isQwertyDirectAlpha();
				case 7:
				{
					// Id 7 reads the live service state rather than a stored setting.
					return BaseAtokInputMethodService.getInstance().isSeparated();
				}
			}
			return false;
		}

		private boolean supportsActivated(int id)
		{
			return (id != 7);
		}

		/**
		 * The returned resource is the preference key that dismiss passes to
		 * PrefWriter.saveBoolean.
		 */
		private static int getTitleRes(int id, int orientation)
		{
			switch(id) {
				case 1:
				{
					return (orientation == Configuration.ORIENTATION_PORTRAIT) ?
						R.string.pref_sip_floating_kbd_port : R.string.pref_sip_floating_kbd_land;
				}
				case 2:
				{
					return R.string.pref_learning;
				}
				
				case 3:
				{
					return (orientation == Configuration.ORIENTATION_PORTRAIT) ?
						R.string.pref_sip_auto_fullscreen_port : R.string.pref_sip_auto_fullscreen_land;
				}

				case 4:
				{
					return R.string.pref_auto_space;
				}
			
				case 5:
				{
					return R.string.pref_kbd_qwerty_direct_alpha;
				}
			}
			return 0;
		}

		/**
		 * Decides whether a tile is shown at all; ids with no case, and unavailable ones, get no
		 * entry in entries.
		 */
		static boolean isAvailable(KeyboardSettings settings, int id, int orientation, boolean flipped, KeyboardController control)
		{
			final boolean normalKeyboard = control.isQwertyKeyboard();
			final boolean isTenkeyKeyboard = control.isTenkeyKeyboard();
			final boolean isJpKeyboard = control.isHiraganaKeyboard();
			switch(id) {
				case 0:
					return !flipped;
					
				case 1:
					{
						// Floating is hidden when flipped, when legacy IME settings are
						// unavailable, in fullscreen mode, or when not already floating on a split
						// layout. Example: portrait, non-Hiragana keyboard, portrait tenkey layout
						// 2, not floating gives splitLayout true, so the tile is hidden.
						if (flipped) {
							return false;
						}
						final boolean isFullScreen = BaseAtokInputMethodService.getInstance().isFullscreenMode();
						final boolean isFloating = (orientation == Configuration.ORIENTATION_LANDSCAPE ? settings.landFloating() : settings.portFloating());
						
						boolean splitLayout;
						if(isJpKeyboard) {
							splitLayout = (orientation == Configuration.ORIENTATION_PORTRAIT) ? settings.isQwertyTabletPort() : settings.isQwertyTabletLand();
						} else {
							int flickLayout = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? settings.getTenkeyLayoutLand() : settings.getTenkeyLayoutPort();
							splitLayout = (flickLayout == 1) || (flickLayout == 2);
						}
						return !(SystemUtils.isLegacyImeSettingsUnavailable() || isFullScreen || (!isFloating && splitLayout));
					}

				case 2:
					{
						return true;
					}

				case 3:
					{
						return orientation != Configuration.ORIENTATION_PORTRAIT;
					}

				case 4:
					{
						if (flipped) {
							return false;
						}
						// Auto-space needs a QWERTY keyboard, and on a Hiragana QWERTY keyboard
						// only while direct alpha input is off.
						return (normalKeyboard && (!isJpKeyboard || !settings.isQwertyDirectAlpha()));
					}

				case 5:
					{
						if (flipped) {
							return false;
						}
						return (normalKeyboard && isJpKeyboard);
					}

				case 6:
					{
						if (flipped || !isTenkeyKeyboard) {
							return false;
						}
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							return settings.getTenkeyLayoutPort() == 2;
						}
						return settings.getTenkeyLayoutLand() == 2;
					}

				case 7:
					{
						// Unlike most other ids, this case does not check flipped.
						if (!isJpKeyboard) {
							return false;
						}
						final boolean splitLayout;
		                splitLayout = (orientation == Configuration.ORIENTATION_PORTRAIT) ? settings.isQwertyTabletPort() : settings.isQwertyTabletLand();
						return (splitLayout && settings.isQwertyTabletShowSeparate());
					}
			}
			return false;
		}

		private CharSequence buildCheckedLabel(Resources res, int id, ThemeColors tc)
		{
			switch(id) {
				case 0:
				{
					return res.getString(R.string.quick_setting_ic_adjuster);
				}
				
				case 1:
				{
					SpannableStringBuilder builder = new SpannableStringBuilder(res.getString(R.string.quick_setting_ic_transparent));
					// Masking with 0x80ffffff keeps the RGB and only the top alpha bit, e.g.
					// 0xff112233 becomes 0x80112233 and any alpha below 0x80 becomes 0. The first
					// character is drawn in that color and the second in the background color.
					ForegroundColorSpan spanBG = new ForegroundColorSpan(tc.keyPressedTextColor & 0x80ffffff);
					ForegroundColorSpan spanFG = new ForegroundColorSpan(tc.keyPressedBackgroundColor);
					builder.setSpan(spanBG, 0, 1, 0);
					builder.setSpan(spanFG, 1, 2, 0);
					return builder;
				}
				
				case 2:
				{
					return res.getString(R.string.quick_setting_ic_learning_on);					
				}
				
				case 3:
				{
					return res.getString(R.string.quick_setting_ic_full_screen);
				}

				case 4:
				{
					return res.getString(R.string.quick_setting_ic_auto_space);
				}
				
				case 5:
				{
					return res.getString(R.string.quick_setting_ic_direct);
				}
				
				case 6:
				{
					return res.getString(R.string.quick_setting_ic_flip_horizontal);
				}
				
				case 7:
				{
					return res.getString(R.string.quick_setting_ic_separated);
				}
			}
			return null;
		}

		private CharSequence buildUncheckedLabel(Resources res, int id, ThemeColors tc)
		{
			switch(id) {
				case 0:
				{
					return res.getString(R.string.quick_setting_ic_adjuster);
				}
				
				case 1:
				{
					SpannableStringBuilder builder = new SpannableStringBuilder(res.getString(R.string.quick_setting_ic_transparent));
					ForegroundColorSpan spanBG = new ForegroundColorSpan(tc.keyTextColor & 0x80ffffff);
					ForegroundColorSpan spanFG = new ForegroundColorSpan(tc.keyBackgroundColor);
					builder.setSpan(spanBG, 0, 1, 0);
					builder.setSpan(spanFG, 1, 2, 0);
					return builder;					
				}
				
				case 2:
				{
					return res.getString(R.string.quick_setting_ic_learning_off);					
				}
				
				case 3:
				{
					return res.getString(R.string.quick_setting_ic_full_screen);
				}

				case 4:
				{
					return res.getString(R.string.quick_setting_ic_auto_space);
				}
				
				case 5:
				{
					return res.getString(R.string.quick_setting_ic_direct);
				}
				
				case 6:
				{
					return res.getString(R.string.quick_setting_ic_flip_horizontal);
				}
				
				case 7:
				{
					return res.getString(R.string.quick_setting_ic_separatable);
				}
			}
			return null;
		}

		static int getLabelRes(QuickSettingItem item)
		{
			return item.labelRes;
		}

		static TextView getLabel(QuickSettingItem item)
		{
			return item.label;
		}

		static boolean getInitialChecked(QuickSettingItem item)
		{
			return item.initialChecked;
		}
		
		@Override
		public boolean isChecked()
		{
			return checked;
		}

		public boolean isChanged()
		{
			return (checked != initialChecked);
		}

		@Override
		public void setChecked(final boolean check)
		{
			checked = check;
		}

		@Override
		public void toggle()
		{
			checked = !checked;
		}
	};
	
	/**
	 * Raw SparseArray keyed by tile id; only available ids are present, so every lookup is
	 * null-checked and cast.
	 */
	private final SparseArray entries = new SparseArray();
	private BaseAtokInputMethodService service;
	private RelativeLayout panel;
	/**
	 * Non-null only in the non-transparent floating mode, where it decides that onProgressChanged
	 * writes to the skin file instead of the preference.
	 */
	private Skin transparencyStore;

	static final private int COL = 3; //cols
	
	public QuickSettingPanel(View parentView, PopupMenuWindow.MenuItemSelectListener listener, final int selection)
	{
		super(parentView, listener, selection);

		service = BaseAtokInputMethodService.getInstance();
		KeyboardController kbc = service.getKeyboardPopupHost().getHelper();
		KeyboardSettings settings = service.getSettings();
		Resources res = service.getResources();
		final int orientation = res.getConfiguration().orientation;

		final int panelWidth = res.getDimensionPixelSize(R.dimen.setting_panel_panel_width);
		final int panelHeight = res.getDimensionPixelSize(R.dimen.setting_panel_panel_height);
		final int borderPadding = res.getDimensionPixelSize(R.dimen.setting_panel_padding);
		final int focusEdge = res.getDimensionPixelSize(R.dimen.key_focus_edge);
		
		// StateListDrawable and ColorStateList take the first matching state in insertion order.
		// Example: a tile that is activated but not selected skips the first three entries and
		// matches attrEnabled, giving the pressed background without a stroke.
		final int[] attrDisabled = { -android.R.attr.state_selected };
		final int[] attrActivated = { android.R.attr.state_selected, android.R.attr.state_activated };
		final int[] attrSelected = { android.R.attr.state_selected };
		final int[] attrPressed = { android.R.attr.state_pressed };
		final int[] attrEnabled = { android.R.attr.state_activated };
		
		ThemeColors tc = settings.getThemeColors();
		
		StateListDrawable panelBackground = new StateListDrawable();
		Drawable d = androidx.core.content.ContextCompat.getDrawable(service, R.drawable.suggestion_button);
		// Mutating, and building each variant from a fresh constant state, keeps these color
		// changes from being shared between the five drawables.
		GradientDrawable disabled = (GradientDrawable)(d.mutate());
		disabled.setColor(tc.keyBackgroundColor);
		
		GradientDrawable activated = (GradientDrawable)(d.getConstantState().newDrawable().mutate());
		activated.setColor(tc.keyPressedBackgroundColor);
		activated.setStroke(focusEdge, tc.pressedFocusColor);
		
		GradientDrawable pressed = (GradientDrawable)(d.getConstantState().newDrawable().mutate());
		pressed.setColor(tc.keyPressedBackgroundColor);

		GradientDrawable enabled = (GradientDrawable)(d.getConstantState().newDrawable().mutate());
		enabled.setColor(tc.keyPressedBackgroundColor);

		GradientDrawable selected = (GradientDrawable)(d.getConstantState().newDrawable().mutate());
		selected.setColor(tc.keyBackgroundColor);
		selected.setStroke(focusEdge, tc.focusColor);
		
		panelBackground.addState(attrActivated, activated);
		panelBackground.addState(attrPressed, pressed);
		panelBackground.addState(attrSelected, selected);
		panelBackground.addState(attrEnabled, enabled);
		panelBackground.addState(attrDisabled, disabled);
				
		ColorStateList foregroundColors = new ColorStateList(
			new int[][] {
				attrPressed,
				attrEnabled,
				attrSelected,
				attrDisabled,
			},
			new int[] { tc.keyPressedTextColor, tc.keyPressedTextColor, tc.keyTextColor, tc.keyTextColor }
		);
		
		TextView title = (TextView)parentView.findViewById(R.id.quickSettingTitle);
		title.setTextColor(tc.titleTextColor);
		title.setBackgroundColor(tc.titleBackgroundColor);
		// title now points at the transparency title, and that is the view changed or hidden
		// further down.
		title = (TextView)parentView.findViewById(R.id.transparencyTitle);
		title.setTextColor(tc.titleTextColor);
		title.setBackgroundColor(tc.titleBackgroundColor);
		
		panel = (RelativeLayout)parentView.findViewById(R.id.panelParent);
		
		// Without the grid container the constructor stops here, leaving the slider and popup
		// height untouched.
		if(panel == null) return;

		// Ids are visited in ascending order, so grid position follows id order among the
		// available tiles.
		for(int i=0; i < 8; ++ i) {
			if (!QuickSettingItem.isAvailable(settings, i, orientation, service.isFlipped(), kbc)) {
				continue;
			}
			// Each tile needs its own drawable instance because state such as pressed or activated
			// is tracked per drawable.
			Drawable dd = panelBackground.getConstantState().newDrawable();
			
			QuickSettingItem item = new QuickSettingItem(service, settings, i, orientation, dd, foregroundColors);
			
			TextView tv = QuickSettingItem.getLabel(item);
			tv.setOnClickListener(this);
			
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
			params.setMargins(borderPadding, borderPadding, borderPadding, borderPadding);
			// Must run before addView, since placeInGrid uses the current child count as the new
			// tile's index.
			placeInGrid(params, panel);
			panel.addView(tv, params);
		
			entries.put(i, item);
		}
		
		int optionalHeight = 0;
		SeekBar seekBar = (SeekBar)parentView.findViewById(R.id.transparency);
		seekBar.setBackgroundColor(tc.panelBackgroundColor);
		seekBar.getProgressDrawable().setColorFilter(tc.keyTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
		// The thumb is tinted through reflection only when debug logging is not disabled; any
		// reflection failure leaves the thumb untinted.
		if (!SystemUtils.isDebugLoggingDisabled()) {
			Drawable thumb = null;
			try {
				thumb = (Drawable)SeekBar.class.getMethod("getThumb").invoke(seekBar);
				if(thumb != null) thumb.setColorFilter(tc.keyTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (IllegalArgumentException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
		
		// The slider is shown only in floating mode. Transparent mode maps the stored fraction
		// onto 0 to 60: 0.5 gives 50, so progress 30, and onProgressChanged stores progress + 20.
		// Otherwise it edits the red channel, 0 to 255, of the skin saved as "transparent", which
		// defaults to 0xff808080.
		if((orientation == Configuration.ORIENTATION_LANDSCAPE ? settings.landFloating() : settings.portFloating())) {
			if(settings.isTransparentFloating(orientation)) {
				final int progress = (int)(settings.getKbdTransparency(orientation) * 100.f);
				seekBar.setMax(60);
				seekBar.setProgress(progress - 20);
				// The listener is attached after setProgress, so the initial value does not
				// trigger a save.
				seekBar.setOnSeekBarChangeListener(this);
			} else {
				title.setText(R.string.key_front_color);
				File transparency = SkinStorage.getSkinDir(parentView.getContext());
				transparencyStore = new Skin(transparency, 0xff808080);
				transparencyStore.load("transparent");
				final int progress = transparencyStore.getRed();
				seekBar.setMax(255);
				seekBar.setProgress(progress);
				seekBar.setOnSeekBarChangeListener(this);
			}
		} else {
			// The hidden title and slider heights are subtracted from the popup height below.
			optionalHeight = title.getMeasuredHeight() + seekBar.getMeasuredHeight();
			title.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
		}
		
		// Rows are rounded up: five tiles give 2 rows, each adding panelHeight plus top and bottom
		// padding.
		double d2 = Math.ceil(panel.getChildCount() / 3.0);
		
		int height = getHeight();

		setHeight(height + ((panelHeight + (borderPadding * 2)) * (int)d2) - optionalHeight);
	}

	/**
	 * Places the next tile by index: with four children the new tile is index 4, column 1, row 1,
	 * so it goes right of child 3 and below child 1.
	 */
	private static void placeInGrid(RelativeLayout.LayoutParams params, RelativeLayout panel)
	{
		final int posY = panel.getChildCount();
		final int posX = posY % COL;
		
		switch(posX) {
		case 1:
		case 2:
			params.addRule(RelativeLayout.RIGHT_OF, panel.getChildAt(posY - 1).getId());
			break;
		case 0:
		default:
			{
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
		
		if(posY / COL == 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			params.addRule(RelativeLayout.BELOW, panel.getChildAt(posY - COL).getId());
		}
	}

	/**
	 * Rows count upward from the bottom, so row getRowCount() is the top grid row and row 1 the
	 * bottom one. With five tiles, row 2 maps to indices 0 to 2 and row 1 to 3 to 5. Indices past
	 * the last child give null from getChildAt.
	 */
	private View getGridChild(final int col, final int row)
	{
		final int index = (getRowCount() - row) * COL + col;
		return panel.getChildAt(index);
	}

	/**
	 * Rounded-up row count; it matches the grid because each entry adds exactly one child.
	 */
	private int getRowCount()
	{
		int size = entries.size();
		size = (size / COL) + ((size % COL > 0) ? 1 : 0);
		return size;
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		
		// Preferences are written for every changed tile with a key. If nothing changed, the
		// method returns before any side effect, refresh or reload.
		boolean anyChanged = false;
		for(int i=0; i<8; ++i) {
			QuickSettingItem item = (QuickSettingItem)entries.get(i);
			if(item == null || !item.isChanged()) continue;
			anyChanged = true;
			
			final int labelRes = QuickSettingItem.getLabelRes(item);
			if(labelRes == 0 || labelRes == 0) continue;
			PrefWriter.saveBoolean(service, labelRes, item.isChecked());					
		}
		if (!anyChanged) {
			return;
		}
		
		QuickSettingItem item = (QuickSettingItem)entries.get(1);
		if(item != null && item.isChanged()) {
            final boolean isPortrait = (service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			
			// Turning floating on applies forced margins and shows the hint message, counted in
			// default preferences, only while the count is below 3, so at most three times.
			// Turning it off clears the margins.
			if (!QuickSettingItem.getInitialChecked(item)) {
				KeyboardSettings.applyForceMargins(service, isPortrait);
				
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
				final String key = service.getResources().getString(R.string.pref_floating_on_count);
				int count = pref.getInt(key, 0);
				if(count < 3) {
					service.getKeyboardPopupHost().setContentSize(R.string.quick_setting_msg_to_floating, 5);
					SharedPreferences.Editor e = pref.edit();
					e.putInt(key, ++count);
					e.commit();
				}
			} else {
				KeyboardSettings.clearForcedMargins(service, isPortrait);
			}
			
            // The keyboard is reset after the margin change, and the logged value is the new
            // state, the negation of the initial one.
            service.getKeyboardPopupHost().getHelper().resetKeyboard();
			Analytics a = Analytics.getInstance();
			if (isPortrait) {
				a.logSettingChangeDetail(service.getString(R.string.pref_sip_floating_kbd_port), null, Boolean.toString(!QuickSettingItem.getInitialChecked(item)), "atok_menu");
			} else {
				a.logSettingChangeDetail(service.getString(R.string.pref_sip_floating_kbd_land), null, Boolean.toString(!QuickSettingItem.getInitialChecked(item)), "atok_menu");
			}
		}
		
		item = (QuickSettingItem)entries.get(0);
		if (item != null && item.isChanged()) {
			// The adjuster has no preference key, so its toggle only affects the popup host's
			// height adjuster.
			service.getKeyboardPopupHost().setHeightAdjusterVisible(item.isChecked());
			if (item.isChecked()) {
				Analytics.getInstance().logAdjusterOpened("atok_menu");
			}
		}
		// This refresh runs whenever any tile changed, before the learning, fullscreen, flip and
		// separate changes below.
		service.refreshKeyboard();

		item = (QuickSettingItem)entries.get(2);
		if (item != null && item.isChanged()) {
			// If the service rejects the change, the preference written in the first loop is
			// restored to the initial value.
			if (!service.setLearningEnabled(item.isChecked())) {
				PrefWriter.saveBoolean(service, QuickSettingItem.getLabelRes(item), QuickSettingItem.getInitialChecked(item));
			}
		}
		
		item = (QuickSettingItem)entries.get(3);
		if (item != null && item.isChanged()) {
			service.setAutoFullscreen(item.isChecked());
		}
		
		// Flip and separate have no preference key; a change is applied by sending the service a
		// fixed key code.
		item = (QuickSettingItem)entries.get(6);
		if(item != null && item.isChanged()) {
			service.processKey(-93, null);
		}
		
		item = (QuickSettingItem)entries.get(7);
		if(item != null && item.isChanged()) {
			service.processKey(-90, null);
		}

		// Reloads the keyboard view's settings only after all the changes above have been applied.
		service.getKeyboardView().reloadSettings();
	}

	/**
	 * Up and down move between grid rows and skip gaps of up to two rows; row 0 is the
	 * superclass's area. Example with four tiles: from row 2, column 2, DOWN finds no child at row
	 * 1 index 5, so it jumps to row 0. Right in the grid is consumed without moving when there is
	 * no tile to the right.
	 */
	@Override
	public boolean handleKeyDown(final int keyCode, final KeyEvent event)
	{
		int x = selection.x;
		int y =	selection.y;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				if(y < 0 || y == 0 || x >= COL || getGridChild(x + 1, y) != null) break;
				return true;
			}
		case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				if(y <= 0) break;
				else if((y - 1) == 0 || getGridChild(x, y - 1) != null) --y;
				else if((y - 2) == 0 || getGridChild(x, y - 2) != null) y -= 2;
				break;
			}
		case KeyEvent.KEYCODE_DPAD_UP:
			{
				if(y == getRowCount() || y < 0) break;
				else if(getGridChild(x, y + 1) != null) ++y;
				else if(getGridChild(x, y + 2) != null) y += 2;
				break;
			}
		default:
			return super.handleKeyDown(keyCode, event);
		}
		selectPosition(x, y);
		
		return super.handleKeyDown(keyCode, event);
	}

	/**
	 * A click toggles the matching tile and closes the popup at once, so each opening changes one
	 * tile; clicks on other views go to the superclass.
	 */
	@Override
	public void onClick(final View view)
	{
		QuickSettingItem item;
		for(int i=0; i < 8; ++ i) {
			item = (QuickSettingItem)entries.get(i);
			if(item == null) continue;
			
			if(view == QuickSettingItem.getLabel(item)) {
				item.toggle();
				dismiss();
				return;
			}
		}
		super.onClick(view);
	}

	/**
	 * Saves on every progress change, so each step rewrites the skin file or preference and
	 * refreshes the keyboard.
	 */
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		if(transparencyStore != null) {
			transparencyStore.setGray(progress);
			transparencyStore.save("transparent");
		} else {
			PrefWriter.saveInt(service, R.string.pref_sip_transparency, progress + 20);
		}
		service.refreshKeyboard();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar)
	{
		;
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar)
	{
		;
	}

	/**
	 * Row 0 is delegated to the superclass; other rows resolve to a grid tile, or null when that
	 * cell is empty.
	 */
	@Override
	protected View getSelectedView()
	{
		int y = selection.y;
		if(y == 0) return super.getSelectedView();
		
		return getGridChild(selection.x, y);
	}
}
