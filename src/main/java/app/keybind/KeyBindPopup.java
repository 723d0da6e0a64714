/*
 * Shows a popup listing the hardware-key bindings that apply in the current conversion state.
 * showPopup compares the engine state, orientation and keyboard type with those recorded at the
 * previous show. It rebuilds the rows through fillActions, or fillCodeListActions for list-style
 * keyboards, only when the state or list-style keyboard changed, and re-measures the window when
 * orientation changed too. Each row is a KeyBindItem whose bound code comes from the
 * HardKeyboardState map or is given directly, and KeyBindAdapter draws it as a one- or two-binding
 * row depending on whether it has a modifier.
 */
package app.keybind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.welralin.atokmobile2.pv.service.R;

public class KeyBindPopup extends DimmedPopupWindow {
	private BaseAtokInputMethodService service;
	private HardKeyboardState bindSource;
	private KeyNameMap labels;
	/**
	 * Conversion state, orientation and keyboard type at the last show, compared by showPopup to
	 * skip rebuilding and re-measuring; lastMode starts null and lastOrientation 0, so the first
	 * show with a non-null state always rebuilds and measures, and lastType starts as UNKNOWN so
	 * its kind can be read before any show.
	 */
	private AtokEngine.ConversionState lastMode;
	private int lastOrientation;
	private KeyboardType lastType = KeyboardType.UNKNOWN;

	private View contentView;
	private ListView bindList;
	/**
	 * Created once in the constructor and refilled in place by the fill methods, so the ListView
	 * keeps the same adapter across shows.
	 */
	private KeyBindAdapter adapter;

	public KeyBindPopup(BaseAtokInputMethodService service,
			HardKeyboardState bindSource) {
		super(service);
		this.service = service;
		this.bindSource = bindSource;
		this.labels = new KeyNameMap(service.getResources());

		final Drawable bg = ContextCompat.getDrawable(service, R.drawable.bg_shadow_popup);
		applyBackground(bg);
		setFocusable(true);

		// Inflated once; showPopup measures this view, and the list inside it, to size the window.
		contentView = LayoutInflater.from(service).inflate(R.layout.key_bind,
				null);
		setContentView(contentView);

		// スキンの色設定を取得
		ThemeColors colors = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors();

		bindList = (ListView) contentView.findViewById(R.id.bindList);
		bindList.setFocusable(true);
		bindList.setBackgroundColor(colors.listBackgroundColor);
		bindList.setDivider(new ColorDrawable(colors.dividerColor));
		bindList.setDividerHeight(2);
		adapter = new KeyBindAdapter(service, R.layout.key_bind_item_double,
				android.R.id.text1, labels);
		bindList.setAdapter(adapter);
	}

	private void fillActions(Resources resources, AtokEngine.ConversionState mode,
			KeyboardType currentType, SparseIntArray actionId2Code,
			SparseIntArray code2ActionId) {
		// Clearing first makes each call replace the whole list instead of appending to the
		// previous state's rows.
		adapter.clear();

		// kind 5: list-style keyboards (code list, template, ...)
		if (currentType.kind == 5) {
			fillCodeListActions(resources, currentType, actionId2Code);
			// Returning here keeps the common trailing rows added after the switch out of
			// list-style keyboards; fillCodeListActions adds only the two of them it needs itself.
			return;
		}

		final KeyboardSettings settings = service.getInputSettings();

		switch (mode) {
		case BEFORE_INPUT:
			adapter.add(new KeyBindItem(21, 0, actionId2Code));
			adapter.add(new KeyBindItem(22, 0, actionId2Code));

			// This row carries a fixed bound code instead of a map lookup and is listed only while
			// a hardware keyboard is active.
			if(service.isHardKeyboardActive()) {
				adapter.add(new KeyBindItem(4163, 0, -19));
			}

			adapter.add(new KeyBindItem(12425, 0,
					resources.getString(R.string.action_change_to_pict)));
			adapter.add(new KeyBindItem(12426,
					0, resources
							.getString(R.string.action_change_to_emoticon)));
			adapter.add(new KeyBindItem(12427, 0,
					resources.getString(R.string.action_change_to_symbol)));
			adapter.add(new KeyBindItem(12428,
					0, resources
							.getString(R.string.action_change_to_code_list)));
			adapter.add(new KeyBindItem(12429,
					0, resources
							.getString(R.string.action_change_to_template)));
			break;

		case BEFORE_CONVERT:
			adapter.add(new KeyBindItem(4137, 0, actionId2Code));
			adapter.add(new KeyBindItem(4138, 0, actionId2Code));

			adapter.add(new KeyBindItem(21, 4135, actionId2Code));
			adapter.add(new KeyBindItem(22, 4136, actionId2Code));

			adapter.add(new KeyBindItem(67, 4132, actionId2Code));
			adapter.add(new KeyBindItem(112, 4131, actionId2Code));

			adapter.add(new KeyBindItem(136, 4145, actionId2Code));
			adapter.add(new KeyBindItem(137, 4133, actionId2Code));
			adapter.add(new KeyBindItem(138, 4139, actionId2Code));
			adapter.add(new KeyBindItem(139, 4140, actionId2Code));

			// With the hardware-keyboard option on, the 140 and 111 rows take second bindings 4173
			// and 4167; with it off, 4167 and 4168. The same choice repeats in each conversion
			// state below.
			if(settings.isHwKbdEnabled()) {
				adapter.add(new KeyBindItem(140, 4173, actionId2Code));
				adapter.add(new KeyBindItem(111, 4167, actionId2Code));
			} else {
				adapter.add(new KeyBindItem(140, 4167, actionId2Code));
				adapter.add(new KeyBindItem(111, 4168, actionId2Code));
			}

			adapter.add(new KeyBindItem(KeyEvent.KEYCODE_TAB,
					KeyEvent.KEYCODE_DPAD_RIGHT, resources
							.getString(R.string.action_pred_focus_in)));
			adapter.add(new KeyBindItem(KeyEvent.KEYCODE_DEL, 0, resources
					.getString(R.string.action_pred_focus_out)));
			// The down-key setting decides which row carries DPAD_DOWN as its second binding: when
			// on, it goes to the convert (SPACE) row and the forward and backward rows get none;
			// when off, forward gets DPAD_DOWN and backward DPAD_UP.
			if (settings.isHwDownKeyBeforeConv()) {
				adapter.add(new KeyBindItem(KeyEvent.KEYCODE_TAB, 0,
						resources.getString(R.string.action_pred_forward)));
				adapter.add(new KeyBindItem(8253, 0,
						resources.getString(R.string.action_pred_backward)));
				adapter.add(new KeyBindItem(KeyEvent.KEYCODE_SPACE,
						KeyEvent.KEYCODE_DPAD_DOWN, resources
								.getString(R.string.action_convert)));
			} else {
				adapter.add(new KeyBindItem(KeyEvent.KEYCODE_TAB,
						KeyEvent.KEYCODE_DPAD_DOWN, resources
								.getString(R.string.action_pred_forward)));
				adapter.add(new KeyBindItem(8253,
						KeyEvent.KEYCODE_DPAD_UP, resources
								.getString(R.string.action_pred_backward)));
				adapter.add(new KeyBindItem(KeyEvent.KEYCODE_SPACE, 0, resources
						.getString(R.string.action_convert)));
			}

			adapter.add(new KeyBindItem(4188, 0,
					resources.getString(R.string.action_cand_maximise)));
			adapter.add(new KeyBindItem(4189, 0,
					resources.getString(R.string.action_cand_normarize)));
			break;

		case CANDIDATES:
			adapter.add(new KeyBindItem(4137, 0, actionId2Code));
			// While candidates are listed, the down-key setting adds DPAD_DOWN as the second
			// binding of the 4138 row.
			if (settings.isHwDownKeyConverting()) {
				adapter.add(new KeyBindItem(4138,
						KeyEvent.KEYCODE_DPAD_DOWN, actionId2Code));
			} else {
				adapter.add(new KeyBindItem(4138, 0, actionId2Code));
			}

			// Here the 67 and 112 rows use the cancel-conversion label rather than a map lookup,
			// so their action column shows that label.
			adapter.add(new KeyBindItem(67,
					4132, resources
							.getString(R.string.action_cancel_conversion)));
			adapter.add(new KeyBindItem(112,
					4131, resources
							.getString(R.string.action_cancel_conversion)));

			adapter.add(new KeyBindItem(136, 4145, actionId2Code));
			adapter.add(new KeyBindItem(137, 4133, actionId2Code));
			adapter.add(new KeyBindItem(138, 4139, actionId2Code));
			adapter.add(new KeyBindItem(139, 4140, actionId2Code));

			if(settings.isHwKbdEnabled()) {
				adapter.add(new KeyBindItem(140, 4173, actionId2Code));
				adapter.add(new KeyBindItem(111, 4167, actionId2Code));
			} else {
				adapter.add(new KeyBindItem(140, 4167, actionId2Code));
				adapter.add(new KeyBindItem(111, 4168, actionId2Code));
			}

			// The page-send rows take their first code from the user's custom key settings for
			// slots 6 and 7, so the listed key follows whatever the user assigned.
			final int cand_page_send_code = settings.getCustomKeyCode(6);
			adapter.add(new KeyBindItem(cand_page_send_code, 0,
					resources.getString(R.string.action_cand_page_send)));

			final int cand_page_send_reverse_code = settings
					.getCustomKeyCode(7);
			adapter.add(new KeyBindItem(cand_page_send_reverse_code, 0,
					resources.getString(R.string.action_cand_page_send_reverse)));

			adapter.add(new KeyBindItem(4188, 0,
					resources.getString(R.string.action_cand_maximise)));
			adapter.add(new KeyBindItem(4189, 0,
					resources.getString(R.string.action_cand_normarize)));
			break;

		// All four post-conversion states share one list, ending with a convert row bound to SPACE
		// with DPAD_DOWN as its second binding.
		case CONVERTING:
		case POST_CONV_HALF:
		case POST_CONV_KANA:
		case POST_CONV_RAW:
			adapter.add(new KeyBindItem(4137, 0, actionId2Code));
			adapter.add(new KeyBindItem(4138, 0, actionId2Code));

			adapter.add(new KeyBindItem(67,
					4132, resources
							.getString(R.string.action_cancel_conversion)));
			adapter.add(new KeyBindItem(112,
					4131, resources
							.getString(R.string.action_cancel_conversion)));

			adapter.add(new KeyBindItem(136, 4145, actionId2Code));
			adapter.add(new KeyBindItem(137, 4133, actionId2Code));
			adapter.add(new KeyBindItem(138, 4139, actionId2Code));
			adapter.add(new KeyBindItem(139, 4140, actionId2Code));

			if(settings.isHwKbdEnabled()) {
				adapter.add(new KeyBindItem(140, 4173, actionId2Code));
				adapter.add(new KeyBindItem(111, 4167, actionId2Code));
			} else {
				adapter.add(new KeyBindItem(140, 4167, actionId2Code));
				adapter.add(new KeyBindItem(111, 4168, actionId2Code));
			}

			adapter.add(new KeyBindItem(KeyEvent.KEYCODE_SPACE,
					KeyEvent.KEYCODE_DPAD_DOWN, resources
							.getString(R.string.action_convert)));
			break;

		// Moving the clause gap lists the same rows as converting, minus the convert row.
		case MOVE_CLAUSE_GAP:
			adapter.add(new KeyBindItem(4137, 0, actionId2Code));
			adapter.add(new KeyBindItem(4138, 0, actionId2Code));

			adapter.add(new KeyBindItem(67,
					4132, resources
							.getString(R.string.action_cancel_conversion)));
			adapter.add(new KeyBindItem(112,
					4131, resources
							.getString(R.string.action_cancel_conversion)));

			adapter.add(new KeyBindItem(136, 4145, actionId2Code));
			adapter.add(new KeyBindItem(137, 4133, actionId2Code));
			adapter.add(new KeyBindItem(138, 4139, actionId2Code));
			adapter.add(new KeyBindItem(139, 4140, actionId2Code));

			if(settings.isHwKbdEnabled()) {
				adapter.add(new KeyBindItem(140, 4173, actionId2Code));
				adapter.add(new KeyBindItem(111, 4167, actionId2Code));
			} else {
				adapter.add(new KeyBindItem(140, 4167, actionId2Code));
				adapter.add(new KeyBindItem(111, 4168, actionId2Code));
			}
			break;

		// Any other state adds nothing here but still receives the common rows below.
		default:
			break;
		}

		// Common rows for every non-list keyboard; the -53 row is listed under 211 with 16446 as
		// second binding when the hardware-keyboard option is on, and under 16446 alone when it is
		// off.
		if(settings.isHwKbdEnabled()) {
			adapter.add(new KeyBindItem(211, 16446, -53));
		} else {
			adapter.add(new KeyBindItem(16446, 0, -53));
		}

		adapter.add(new KeyBindItem(4237, 0,
				actionId2Code));

		adapter.add(new KeyBindItem(4238, 0,
				actionId2Code));

		adapter.add(new KeyBindItem(142, 0,
				resources.getString(R.string.action_show_atokdirect)));

		adapter.notifyDataSetChanged();
	}

	private void fillCodeListActions(Resources resources, KeyboardType type,
			SparseIntArray actionId2Code) {
		int keyboardId = type.getLayoutId();

		adapter.add(new KeyBindItem(8213,
				0, resources.getString(R.string.action_prev_category)));
		adapter.add(new KeyBindItem(8214,
				0, resources.getString(R.string.action_next_category)));

		// Only the code-list and template layouts offer the category-list row; other list-style
		// layouts skip it.
		if (keyboardId == R.xml.kbd_code_list
				|| keyboardId == R.xml.kbd_template)
			adapter.add(new KeyBindItem(
					8211,
					8212, resources
							.getString(R.string.action_show_category_list)));

		adapter.add(new KeyBindItem(KeyEvent.KEYCODE_PAGE_UP, 0, resources
				.getString(R.string.action_page_send)));
		adapter.add(new KeyBindItem(KeyEvent.KEYCODE_PAGE_DOWN, 0, resources
				.getString(R.string.action_page_send_reverse)));

		// Home and end rows appear on every list-style layout except the code list.
		if(keyboardId != R.xml.kbd_code_list) {
			adapter.add(new KeyBindItem(KeyEvent.KEYCODE_MOVE_HOME, 0, resources
				.getString(R.string.action_move_home)));
			adapter.add(new KeyBindItem(KeyEvent.KEYCODE_MOVE_END, 0, resources
				.getString(R.string.action_move_end)));
		}

		adapter.add(new KeyBindItem(4188, 0,
				resources.getString(R.string.key_prev_expand)));
		adapter.add(new KeyBindItem(4189, 0,
				resources.getString(R.string.key_prev_shrink)));

		adapter.add(new KeyBindItem(12425, 0,
				resources.getString(R.string.action_change_to_pict)));
		adapter.add(new KeyBindItem(12426, 0,
				resources.getString(R.string.action_change_to_emoticon)));
		adapter.add(new KeyBindItem(12427, 0,
				resources.getString(R.string.action_change_to_symbol)));
		adapter.add(new KeyBindItem(12428, 0,
				resources.getString(R.string.action_change_to_code_list)));
		adapter.add(new KeyBindItem(12429, 0,
				resources.getString(R.string.action_change_to_template)));

		adapter.add(new KeyBindItem(4238, 0,
				actionId2Code));
		
		adapter.add(new KeyBindItem(142, 0,
				resources.getString(R.string.action_show_atokdirect)));

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void showPopup(AtokInputView inputView) {
		LogHelper.logInfoTagged(this, "showDefault");

		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		AtokEngine.ConversionState mode = service.currentImeState();
		int currentOrientation = service.getResources().getConfiguration().orientation;
		KeyboardType currentType = inputView.getKeyboardView().getCurrentType();

		boolean modeChanged = (mode != lastMode);
		boolean orientationChanged = (currentOrientation != lastOrientation);
		// journeyBoardChanged covers switching between two list-style layouts, which keeps kind 5
		// but changes the layout id; the next two flags cover leaving and entering a list-style
		// keyboard.
		boolean journeyBoardChanged = (currentType.kind == 5
				&& lastType.kind == 5 && currentType.getLayoutId() != lastType
				.getLayoutId());
		boolean outOfJourneyBoard = (currentType.kind != 5
				&& lastType.kind == 5);
		boolean intoJourneyBoard = (currentType.kind == 5
				&& lastType.kind != 5);

		// Orientation is left out here because no row depends on it; a rotation alone only
		// re-measures below.
		if (modeChanged || journeyBoardChanged || outOfJourneyBoard
				|| intoJourneyBoard) {
			fillActions(inputView.getResources(), mode, currentType,
					bindSource.getKeyCodeMap(), bindSource.getActionCodeMap());
		}

		if (modeChanged || orientationChanged || journeyBoardChanged
				|| outOfJourneyBoard || intoJourneyBoard) {
			Rect screen = BaseAtokInputMethodService
					.getInstance()
					.getKeyboardPopupHost().getContentRect(true);
			Rect background = new Rect();
			getBackground().getPadding(background);

			// Available size is the host's content rect minus the background's padding; e.g. a
			// 1080 px wide rect with 24 px padding on each side gives an AT_MOST width of 1032.
			int popupWidth = screen.width() - background.left
					- background.right;
			int popupHeight = screen.height() - background.top
					- background.bottom;
			int popupWidthSpec = View.MeasureSpec.makeMeasureSpec(popupWidth,
					View.MeasureSpec.AT_MOST);
			int popupHeightSpec = View.MeasureSpec.makeMeasureSpec(popupHeight,
					View.MeasureSpec.AT_MOST);
			contentView.measure(popupWidthSpec, popupHeightSpec);

			// Measuring the list unconstrained yields its natural width, so the popup is as wide
			// as its widest row rather than the whole screen, while the height comes from the
			// constrained content measurement so a long list stays within the screen.
			bindList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int listWidth = bindList.getMeasuredWidth();

			// Padding is added back so the window also covers the background drawn around the
			// content.
			int widthSpec = listWidth + background.left + background.right;
			int heightSpec = contentView.getMeasuredHeight() + background.top
					+ background.bottom;
			setWidth(widthSpec);
			setHeight(View.MeasureSpec.makeMeasureSpec(heightSpec, 0));
		}

		// Recorded after any rebuild so the next show compares against what is now displayed.
		lastMode = mode;
		lastOrientation = currentOrientation;
		lastType = currentType;

		// Shown on every call, reusing the previous rows and size when nothing changed.
		showAtInputView(inputView);
	}

	/**
	 * One row: the first value is shown as a key combination, the modifier as a second combination
	 * (0 means none and selects the single-binding layout), and the action text comes from
	 * bindCode when non-zero, otherwise from label.
	 */
	private final static class KeyBindItem {
		private final int actionId;
		private final int modifier;
		private final int bindCode;
		private final String label;

		public KeyBindItem(int actionId, int modifier, int bindCode) {
			this.actionId = actionId;
			this.modifier = modifier;
			this.bindCode = bindCode;
			label = null;
		}

		public KeyBindItem(int actionId, int modifier, String label) {
			this.actionId = actionId;
			this.modifier = modifier;
			this.bindCode = 0;
			this.label = label;
		}

		/**
		 * Looks up actionId in the given map; SparseIntArray.get returns 0 for a missing key,
		 * which sends the row down the label path, and its label is null.
		 */
		public KeyBindItem(int actionId, int modifier, SparseIntArray code2ActionId) {
			this.actionId = actionId;
			this.modifier = modifier;
			this.bindCode = code2ActionId.get(actionId);
			this.label = null;
		}

		static int getBindCode(KeyBindItem item) {
			return item.bindCode;
		}

		@Override
		public String toString() {
			return null;
		}

		static String getLabel(KeyBindItem item) {
			return item.label;
		}

		static int getActionId(KeyBindItem item) { return item.actionId; }

		static int getModifier(KeyBindItem item) {
			return item.modifier;
		}
	}

	/**
	 * Renders KeyBindItem rows in a single- or double-binding layout, narrowing the columns on
	 * small screens.
	 */
	private final static class KeyBindAdapter extends ArrayAdapter {
		final boolean smallScreen;
		private final int actionWidth;
		private final int singleBindWidth;
		private final int bindWidth;
		private final int margin;
		private final KeyNameMap labels;

		public KeyBindAdapter(Context context, int resource,
				int textViewResourceId, KeyNameMap labels) {
			super(context, resource, textViewResourceId);
			this.labels = labels;

			Resources resources = context.getResources();
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Smallest screen side in pixels divided by scaledDensity, truncated; e.g. 720 px at
			// 2.0 gives 360 (not small) and at 2.25 gives 320 (small). scaledDensity includes the
			// user font scale, so a larger font setting can make a device count as small.
			float smallestWidthDp = Math.min(metrics.widthPixels,
					metrics.heightPixels)
					/ metrics.scaledDensity;
			smallScreen = (int) smallestWidthDp <= 320;

			// These fixed widths and margins are applied only when smallScreen is true; otherwise
			// the row layouts keep their own sizes.
			actionWidth = resources
					.getDimensionPixelSize(R.dimen.popup_keybind_action_w320dp);
			singleBindWidth = resources
					.getDimensionPixelSize(R.dimen.popup_keybind_bind_single_w320dp);
			bindWidth = resources
					.getDimensionPixelSize(R.dimen.popup_keybind_bind_w320dp);
			margin = resources
					.getDimensionPixelSize(R.dimen.popup_keybind_margin_w320dp);
		}

		private View getDoubleRowView(final int position,
				View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflation and the theme text colour happen only when no recycled view is offered, so
			// a recycled row keeps the colour it was inflated with; reuse is sound because
			// getItemViewType keeps single and double layouts apart.
			if (convertView == null) {
				// スキンの色設定を取得
				int textColor = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors().textColor;

				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				convertView = layoutInflater.inflate(R.layout.key_bind_item_double, null);
				viewHolder = new ViewHolder();

				// アクション名の設定
				TextView actionView = (TextView) convertView.findViewById(R.id.action);
				actionView.setTextColor(textColor);
				if (smallScreen) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
					params.width = actionWidth;
					params.leftMargin = params.rightMargin = margin;
				}
				viewHolder.actionText = actionView;

				// 割り当て1の設定
				TextView bind1 = (TextView) convertView.findViewById(R.id.bind1);
				if (smallScreen) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bind1.getLayoutParams();
					params.width = bindWidth;
					params.leftMargin = params.rightMargin = margin;
				}
				bind1.setTextColor(textColor);
				viewHolder.bind1Text = bind1;

				// 割り当て2の設定
				TextView bind2 = (TextView) convertView.findViewById(R.id.bind2);
				if (smallScreen) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bind2.getLayoutParams();
					params.width = bindWidth;
					params.leftMargin = params.rightMargin = margin;
				}
				bind2.setTextColor(textColor);
				viewHolder.bind2Text = bind2;

				convertView.setTag(viewHolder);
			} else { // view already defined, retrieve view holder
				viewHolder = (ViewHolder) convertView.getTag();
			}

			KeyBindItem item = (KeyBindItem) getItem(position);

			// アクション名の設定
			TextView actionText = viewHolder.actionText;
			// A zero bindCode marks a label-only item, so its label is shown; otherwise KeyNameMap
			// derives the action name from bindCode.
			if (KeyBindItem.getBindCode(item) == 0) {
				actionText.setText(KeyBindItem.getLabel(item));
			} else {
				actionText.setText(labels.actionName(KeyBindItem
						.getBindCode(item)));
			}

			// 割り当て1名の設定
			KeyBindItem listItem = (KeyBindItem) getItem(position);

			String bind1Text = labels
					.keyComboName(KeyBindItem.getActionId(listItem));
			viewHolder.bind1Text.setText(bind1Text);

			// 割り当て2名の設定
			int modifier = KeyBindItem.getModifier(item);
			// The second column shows the modifier as a key combination; it is never zero here,
			// since getItemViewType sends zero-modifier items to the single layout.
			viewHolder.bind2Text.setText(labels.keyComboName(modifier));

			return convertView;
		}

		private View getSingleRowView(final int position,
				View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// スキンの色設定を取得
				int textColor = BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors().textColor;

				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				convertView = layoutInflater.inflate(R.layout.key_bind_item_single, null);
				viewHolder = new ViewHolder();

				// アクション名の設定
				TextView actionView = (TextView) convertView.findViewById(R.id.action);
				actionView.setTextColor(textColor);
				if (smallScreen) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
					params.width = actionWidth;
					params.leftMargin = params.rightMargin = margin;
				}
				viewHolder.actionText = actionView;

				// 割り当て1の設定
				TextView bind1 = (TextView) convertView.findViewById(R.id.bind1);
				if (smallScreen) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bind1.getLayoutParams();
					params.width = singleBindWidth;
					params.leftMargin = params.rightMargin = margin;
				}
				bind1.setTextColor(textColor);
				viewHolder.bind1Text = bind1;

				convertView.setTag(viewHolder);
				// Single rows have no second column, so bind2Text stays null and only
				// getDoubleRowView reads it.
				viewHolder.bind2Text = null;
			} else { // view already defined, retrieve view holder
				viewHolder = (ViewHolder) convertView.getTag();
			}

			KeyBindItem item = (KeyBindItem) getItem(position);

			// アクション名の設定
			TextView actionText = viewHolder.actionText;
			if (KeyBindItem.getBindCode(item) == 0) {
				actionText.setText(KeyBindItem.getLabel(item));
			} else {
				actionText.setText(labels.actionName(KeyBindItem
						.getBindCode(item)));
			}

			// 割り当て1名の設定
			KeyBindItem listItem = (KeyBindItem) getItem(position);

			String bind1Text = labels
					.keyComboName(KeyBindItem.getActionId(listItem));
			viewHolder.bind1Text.setText(bind1Text);

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Two types make ListView keep separate recycling pools, so a single-row view is never
			// passed to getDoubleRowView or the reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			final KeyBindItem item = (KeyBindItem) getItem(position);
			// Values must stay within 0 to getViewTypeCount() - 1; e.g. KeyBindItem(21, 4135, ...)
			// gets 1 and the double layout, KeyBindItem(21, 0, ...) gets 0 and the single layout.
			return (KeyBindItem.getModifier(item) == 0) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0)
				return getSingleRowView(position, convertView, parent);
			else
				return getDoubleRowView(position, convertView, parent);
		}

		/**
		 * Holds the row's TextViews in the view tag so recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			TextView actionText;
			TextView bind1Text;
			TextView bind2Text;
		}
	}
}
