/*
 * Defines the base behaviour of a keyboard whose layout XML may hold one scrolling key area
 * (floatKeyboard) and one tab strip (tabKeyboard), both created while keys are parsed in
 * createKeyFromXml and then kept apart from the ordinary key list. Hardware key events go first to
 * activeKeyboard, which DPAD up/down switches between the scroll area and mainKeyboard, and fall
 * back to the superclass when unhandled. Drawing, hit-testing and invalidation check the tab strip
 * and scroll area before the ordinary keys. shrinkLayout and expandLayout resize the scroll area
 * and move the bottom-row keys. clearPressed refreshes keyboardSpec and splitEnabled, which
 * getPrefKey then reads.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import app.keybind.KeyHandler;
import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

/**
 * ATOKキーボードの定義(Base Class)<br>
 */
public abstract class AbstractAtokKeyboard extends SplittableKeyboard implements KeyboardNavigator {
	/**
	 * ScrollableKeyboard
	 */
	protected ScrollableKey floatKeyboard;
	protected ScrollableKey2 tabKeyboard;
	/**
	 * Field initializers run after the superclass constructor returns, so this copies whatever
	 * createKeyFromXml stored in tabKeyboard by then; specialKey and activeKeyboard are likewise
	 * reset by their own initializers at that point.
	 */
	protected KeyHandler mainKeyboard = tabKeyboard;
	
	protected AtokKey specialKey = null;

	protected KeyHandler activeKeyboard = null;
	/**
	 * Static, so one saved scroll offset is shared by every instance; zero means nothing is saved.
	 */
	private static float savedHeight;
	protected int shrinkState = 0;

	/**
	 * 全キー描画時にグループ情報を渡すかどうか
	 */
	protected boolean showDividers = false;
	private final boolean isLargeScreen;

	private KeyboardType keyboardSpec;
	protected HistoryManager.HistoryList keyboardStyle;

	protected AbstractAtokKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView keyboardView, KeyboardSettings inputSettings) {
		// Delegates with the keyboard type's default height; the delegated constructor already
		// enables and focuses floatKeyboard, and the lines below repeat that.
		this(context, keyboardType, keyboardView, inputSettings, keyboardType.getDefaultHeight());
    	BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance(context);

    	floatKeyboard.setEnabled(ims.isImeBound());

    	activeKeyboard = floatKeyboard;
		floatKeyboard.setFocused(true);
	}

	protected AbstractAtokKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView keyboardView, KeyboardSettings inputSettings, int baseHeight) {
		super(context, keyboardType, keyboardView, inputSettings, baseHeight);
		activeKeyboard = null;

    	BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance(context);

    	// The scroll area is enabled only while the input method service reports itself bound.
    	floatKeyboard.setEnabled(ims.isImeBound());
    	oneHandedEnabled = false;
    	splitEnabled     = true;

    	// The scroll area and tab strip are removed from the list super.getKeys() returns because
    	// drawKeys, getKeyAt and invalidateKey handle them separately.
    	List<Keyboard.Key> keys = super.getKeys();
    	if (floatKeyboard != null) keys.remove(floatKeyboard);
    	if (tabKeyboard   != null) keys.remove(tabKeyboard);

    	// Focus starts in the scroll area, so DPAD up is the first move to the main keys.
    	activeKeyboard = floatKeyboard;
		floatKeyboard.setFocused(true);

		isLargeScreen = SystemUtils.isLargeScreen(context.getResources());
	}

	/**
	 * キーの拡大縮小に合わせてスクロール領域の大きさを設定する
	 */
	@Override
	final void scaleKeys(float multiple) {

		// Sizes derive from the already scaled keys: with a first key height of 40 and a tab
		// strip, the tab gets height 40 and the scroll area setBounds(120, 40); without tabs, a
		// ScrollableKeyRow uses four times the second key's height as the first argument.
		super.scaleKeys(multiple);

		if (floatKeyboard != null) {
			if (tabKeyboard != null) {
				int   base = getKeys().get(0).height;
				tabKeyboard.setHeight(base);
				floatKeyboard.setBounds(base * 3, base);
			} else if (floatKeyboard instanceof ScrollableKeyRow) {
				int base   = getKeys().get(0).height;
				int unit   = getKeys().get(1).height;

				floatKeyboard.setBounds(unit * 4, base);
			}
		}
	}


	/**
	 * 親クラスの結果に合わせてサイドバーの幅を調整する
	 */
	@Override
	public int getExtraHeight(int extraHeight) {
		int defaultAdjust = super.getExtraHeight(extraHeight);
		// The side bar is shifted by the same delta the superclass returns, on the side given by
		// the inherited leftSide flag.
		adjustSideBar(leftSide, defaultAdjust);
		return defaultAdjust;
	}

	@Override
	protected String getPrefKey(Resources res, int mode, int orientation) {

		// A user-set margin takes priority over the floating-keyboard margins; mode 1 picks the
		// portrait strings, any other mode the landscape ones, and orientation 1 or 2 selects left
		// or right.
		boolean hasOwnMargin  = BaseAtokInputMethodService.getInstance().getInputSettings().hasSpecialOwnMargin();
		int     resourceId    = 0;


		if (hasOwnMargin) {
			if (mode == 1) {
				switch (orientation) {
				case 1 : resourceId = R.string.pref_special_kbd_left_margin;
					break;
				case 2 : resourceId = R.string.pref_special_kbd_right_margin;
					break;
				}
			} else {

			switch (orientation) {
			case 1 : resourceId = R.string.pref_special_kbd_left_margin_land;
				break;
			case 2 : resourceId = R.string.pref_special_kbd_right_margin_land;
				break;
			}
			}
		} else if  (isFloating()) {

			// keyboardSpec is filled in by clearPressed and cleared by onAttached; type 1 uses the
			// QWERTY margin key and type 3 the ten-key one.
			switch (keyboardSpec.type) {
			case 1: resourceId = QwertyKeyboard.getSeparationIndicatorResId(mode, orientation);
					break;
			case 3: resourceId = TenKeyKeyboard.getMarginStringId(mode, orientation);
					break;
			}
		}

		// Null is returned when no case matched, meaning no preference key applies.
		return resourceId != 0 ? res.getString(resourceId) : null;
	}

	@Override
	public void clearSelection() {
		// Calls the superclass invalidateKey directly, so the override's widening to the whole
		// scroll strip is not applied here.
		if (floatKeyboard != null) super.invalidateKey(floatKeyboard);		// 再描画
	}
	@Override
	public boolean handleKey(int keyCode, KeyEvent event, boolean longPress) {
		// Key-up events are answered only by whether a long press happened; all navigation below
		// acts on key-down.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			return longPress;
		}

		// While input is locked the scroll area is forced back on so it can still take key events.
		if (BaseAtokInputMethodService.getInstance().getInputHandler().isInputLocked()) {
			floatKeyboard.setEnabled(true);
		}

		if (activeKeyboard == null) {
			return super.handleKey(keyCode, event, longPress);
		}

		// The tab index is read before delegation so a tab switch made by the active handler can
		// be detected and onLayoutChanged called once.
		int tabIndex = getTabIndex();
		if (activeKeyboard.handleKey(keyCode, event, longPress)) {
			if (tabIndex != getTabIndex()) {
				onLayoutChanged();
			}
			clearSelection();
			return true;
		}

		// Ctrl+PageUp and Ctrl+PageDown enter and leave the SIP layout; they are consumed even
		// when the layout is already in that state.
		if (event.isCtrlPressed()) {
			if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				if (!keyboardView.isInSipLayout()) {
					keyboardView.enterSipLayout();
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				if (keyboardView.isInSipLayout()) {
					keyboardView.exitSipLayout();
				}
				return true;
			}
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Focus moves up only from the scroll area; the tab highlight is shown to mark that
			// mainKeyboard now has focus.
			if (activeKeyboard == floatKeyboard) {
				activeKeyboard = mainKeyboard;

				floatKeyboard.setFocused(false);
				setTabVisible(true);

				clearSelection();
			}
			// ここで処理済みとする
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:		// 無視する
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// ここで処理済みとする
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Focus moves down only when the scroll area has at least one item, so an empty area
			// never takes focus.
			if (activeKeyboard == mainKeyboard && floatKeyboard.getItemCount() > 0) {
				activeKeyboard = floatKeyboard;
				floatKeyboard.setFocused(true);

				clearSelection();
				setTabVisible(false);
			}
			// ここで処理済みとする
			return true;
		// Paging, Home and End act only while the scroll area has focus, but the key is consumed
		// either way.
		case KeyEvent.KEYCODE_PAGE_UP:
			if (activeKeyboard == floatKeyboard) {
				floatKeyboard.pageMove(false);

				clearSelection();
			}
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (activeKeyboard == floatKeyboard) {
				floatKeyboard.pageMove(true);

				clearSelection();
			}
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
			if (activeKeyboard == floatKeyboard) {
				floatKeyboard.selectGroup(0);

				clearSelection();
			}
			return true;
		case KeyEvent.KEYCODE_MOVE_END:
			if (activeKeyboard == floatKeyboard) {
				floatKeyboard.moveToEnd();

				clearSelection();
			}
			return true;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case 66:	// KeyEvent.KEYCODE_ENTER;
		case 160:	// KeyEvent.KEYCODE_NUMPAD_ENTER;
			// Enter on the scroll area sends its current key through the popup menu handler; a
			// missing menu, key or label drops the event while still consuming it.
			if (activeKeyboard == floatKeyboard) {
				AtokKey      key = floatKeyboard.getCurrentKey();
				KeyboardTouchHandler menu = createPopupMenu(BaseAtokInputMethodService.getInstance());

				if (menu != null && key != null && key.label != null) {
					menu.dispatchKey(key);
				}
				return true;
			}
			return super.handleKey(keyCode, event, longPress);
		}
		return super.handleKey(keyCode, event, longPress);
	}

	protected int getTabIndex() {
		// Keyboards without a tab strip always report tab 0, so tab changes are never detected for
		// them.
		return tabKeyboard == null ? 0 : tabKeyboard.getSelectedIndex();
	}

	@Override
	public void moveSelection(int xStep, int yStep) {
		// 何もしない
	}

	/**
	 * scroll属性に応じてスクロール可能なキーを生成する<br>
	 * <br>
	 * scroll="vertical"、または縦スクロール設定時のscroll="horizontal"でScrollableKeyRow<br>
	 * scroll="horizontal"でScrollableKeyboard、scroll="tab"でScrollableKey2<br>
	 */
	@Override
	protected final Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		final String scrollable       = parser.getAttributeValue(null, "scroll");
		int      resourceRows         = parser.getAttributeResourceValue(null, "rows", 0);
		// rows and cols accept either a resource reference or a plain integer, defaulting to 1
		// when neither is given.
		int      rows                 = resourceRows == 0 ? parser.getAttributeIntValue(null, "rows", 1) : res.getInteger(resourceRows);

		int      resourceCols         = parser.getAttributeResourceValue(null, "cols", 0);
		int      cols                 = resourceCols == 0 ? parser.getAttributeIntValue(null, "cols", 1) : res.getInteger(resourceCols);
		boolean  isVerticalScrollable = BaseAtokInputMethodService.getInstance().getInputSettings().isSymbolVerticalScroll();

		// The horizontal setting becomes a vertical row when the user prefers vertical symbol
		// scrolling.
		if ("vertical".equals(scrollable) || ("horizontal".equals(scrollable) && isVerticalScrollable)) {
			// Integer division: a row default height of 120, 3 rows and a key_height_code of 40
			// give 9, and 10 is passed on.
			int defaultHeight = parent.defaultHeight * rows / res.getDimensionPixelSize(R.dimen.key_height_code);
			// Each branch also records the key in floatKeyboard or tabKeyboard, which the
			// constructor and all later methods depend on.
			return floatKeyboard = new ScrollableKeyRow(res, parent, x, y, parser, this, rows, defaultHeight + 1);
		} else if ("horizontal".equals(scrollable)) {
			return floatKeyboard = new ScrollableKeyboard(res, parent, x, y, parser, this, rows, cols);
		} else if ("tab".equals(scrollable)) {
			return tabKeyboard = new ScrollableKey2(res, parent, x, y, parser, this);
		} else {
			return super.createKeyFromXml(res, parent, x, y, parser);
		}
	}

	/**
	 * スクロール位置を保存する<br>
	 */
	void saveFloatHeight() {
		savedHeight = floatKeyboard.scrollOffset;
	}

	/**
	 * 保存したスクロール位置を戻す<br>
	 */
	void restoreFloatHeight() {
		// The saved offset is applied once as a relative scroll and then cleared, so a second
		// restore does nothing.
		if (savedHeight != 0) {
			floatKeyboard.scrollBy(savedHeight);
			savedHeight = 0;
		}
	}

	KeyboardType getKeyboardSpec() {
		return keyboardSpec;
	}

	@Override
	public void onAttached() {
		super.onAttached();
		// Clearing keyboardSpec here means getPrefKey needs a clearPressed call first when the
		// keyboard is floating.
		keyboardSpec = null;
	}

	protected final boolean isLargeScreen() {
		return isLargeScreen;
	}

	/**
	 * サイズ変更の実際のレイアウト+テーブルレイアウト用<br>
	 * 縦に縮める場合はこちら<br>
	 */
	void shrinkLayout(Rect keyboardDimens) {
		if (floatKeyboard == null) {
			return;
		}
		//カスタムボタン変更
		AtokKey fixHeightKey = getKeyByCode(-44);
		int buttonHeight = 0;

		if (fixHeightKey != null) {
			// The key's code is switched so the same button triggers the opposite action next
			// time, and its label and preview text are changed to match.
			fixHeightKey.codes[0] = -45;// カスタムボタン：伸ばすぞ -> 縮めるぞ
			BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();
			Resources res = ims.getResources();
			fixHeightKey.setLabel(res.getString(R.string.key_ic_kbd_shrink));
			fixHeightKey.text = res.getString(R.string.key_prev_shrink);
		}


		// 圧縮する
		int	   bodyOffset = keyboardView.getPaddingTop();
		if (tabKeyboard != null) {
			Key       banner  = null;

			// 下端のキーを探す
			for (Key key : getKeys()) {
				// Keys flagged with the bottom edge are pinned to the bottom of the new
				// dimensions, above the top padding; the last such key found sets buttonHeight.
				if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
					key.y = keyboardDimens.height() - key.height - bodyOffset;
					banner = key;
				}
			}

			if (banner != null) {
				buttonHeight = banner.height;
			}
		} else if (floatKeyboard instanceof ScrollableKeyRow) {
			Key       banner  = null;

			// 下端のキーを探す
			for (Key key : getKeys()) {
				if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
					key.y = keyboardDimens.height() - key.height - bodyOffset;
					banner = key;
				}
			}

			if (banner != null) {
				buttonHeight = banner.height;
			}
		}

		// The scroll area takes the leftover space: a height of 400, first row 40, bottom key 50
		// and padding 10 leave 300. Without tabs or a ScrollableKeyRow, buttonHeight stays 0 and
		// bottom keys keep their place.
		floatKeyboard.height = keyboardDimens.height() - getKeys().get(0).height - buttonHeight - bodyOffset;	// 結果から高さを逆算する

		floatKeyboard.measureItems();		// 高さ変更を反映

		KeyboardTouchHandler menu = createPopupMenu(BaseAtokInputMethodService.getInstance());
		// Touch regions are rebuilt after the geometry change so hit areas match the new layout.
		menu.stateMachine.resetRegions();
	}

	/**
	 * サイズ変更の実際のレイアウト+テーブルレイアウト用<br>
	 * 縦に伸ばす場合はこちら<br>
	 */
	void expandLayout() {
		if (floatKeyboard == null) return;

		// カスタムボタン変更
		AtokKey fixHeightKey = getKeyByCode(-44);
		if (fixHeightKey != null) {
			fixHeightKey.codes[0] = -44;	// カスタムボタン：縮めるぞ -> 伸ばすぞ
			BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();
			Resources res = ims.getResources();
			fixHeightKey.setLabel(res.getString(R.string.key_ic_kbd_expand));
			fixHeightKey.text = res.getString(R.string.key_prev_expand);
		}

 		// 伸長する
		// ScrollableKeyboardに変更を適用
		floatKeyboard.prepareLayout();		// 高さを元に戻す

		if (tabKeyboard != null) {
			for (Key key : getKeys()) {
				if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
					// Bottom keys sit directly below the first row plus the restored scroll
					// height, undoing shrinkLayout's placement.
					key.y = getKeys().get(0).height + floatKeyboard.height;
				}
			}
		} else if (floatKeyboard instanceof ScrollableKeyRow) {
			for (Key key : getKeys()) {
				if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
					key.y = getKeys().get(0).height + floatKeyboard.height;
				}
			}
		}

 		KeyboardTouchHandler menu = createPopupMenu(BaseAtokInputMethodService.getInstance());
		menu.stateMachine.resetRegions();
	}


	/**
	 * タブの選択が切り替わった時に呼び出される<br>
	 */
	protected abstract void onLayoutChanged();
	protected void setTabVisible(boolean isVisible) {
		// With tabs as the main handler the tab strip's highlight shows focus; otherwise
		// specialKey's isRepeatable flag carries the same meaning.
		if (mainKeyboard == tabKeyboard) {
			tabKeyboard.setHighlighted(isVisible);
			super.invalidateKey(tabKeyboard);
		} else if (specialKey != null) {
			specialKey.isRepeatable = isVisible;
			super.invalidateKey(specialKey);
		}
	}

	/**
	 * サイドバーのサイズを調整するメソッド<br>
	 *
	 * @param leftSide 左側の場合true
	 * @param widthDelta 幅の調整量
	 */
	protected void adjustSideBar(boolean leftSide, int widthDelta) {
		if (tabKeyboard != null) {
			tabKeyboard.resize(leftSide, widthDelta);
		}

		Key smartShift = getKeyByCode(-77);
		if (smartShift != null) {
			if (leftSide) {
				// For a delta of 20 on the left side, the smart-shift key (code -77) moves from x
				// 0 to 20 and shrinks from width 100 to 80; on the right side only the width
				// shrinks.
				smartShift.x     += widthDelta;
			}
			smartShift.width -= widthDelta;
		}

		if (floatKeyboard != null) {
			floatKeyboard.adjustWidth(leftSide, widthDelta);
		}
	}
	@Override
	protected AtokKey getKeyAt(int x, int y) {
		// The tab strip is tested first, so it wins where it overlaps the scroll area.
		if (tabKeyboard != null && tabKeyboard.isInside(x, y)) {
			return tabKeyboard.findKeyAt(x, y);
		}
		if (floatKeyboard != null && floatKeyboard.isInside(x, y)) {
			return floatKeyboard.getKeyAt(x, y);
		}
		return super.getKeyAt(x, y);
	}

	@Override
	void invalidateKey(Key targetKey) {
		// スクロール領域内のキーは、領域の幅または高さ全体を再描画する
		if (floatKeyboard != null && floatKeyboard.hitTest(targetKey.x, targetKey.y)) {
			// Orientation 0 redraws the key's column over the whole scroll height; any other value
			// redraws its row across the whole scroll width, so the scrolled content stays
			// consistent.
			if (floatKeyboard.orientation == 0) {
				int top    = floatKeyboard.y;
				int bottom = top + floatKeyboard.height;
				int left   = targetKey.x;
				int right  = left + targetKey.width;
				super.invalidateRect(left, top, right, bottom);
			} else {
				int left    = floatKeyboard.x;
				int right   = left + floatKeyboard.width;
				int top     = targetKey.y;
				int bottom  = top + targetKey.height;
				super.invalidateRect(left, top, right, bottom);
			}	
		}
		super.invalidateKey(targetKey);
	}


	@Override
	void drawKeys(Canvas canvas, boolean pressed) {
		KeyboardDrawer painter = keyboardView.getPainter();

		// The background is painted only for the pressed pass; the scroll area, tab strip and
		// ordinary keys are then drawn in that order, each over the last.
		if (pressed) painter.drawBackground(canvas);

		if (floatKeyboard != null) {
			// A nonzero shrinkState passes the gesture handler's views for that state to the
			// scroll area's drawing.
			if (shrinkState != 0) {
				floatKeyboard.drawContent(canvas, painter, highlighted, keyboardView.keyboardGestureHandler.getViews(shrinkState));
			} else {
				floatKeyboard.drawContent(canvas, painter, highlighted, null);
			}
		}
		if (tabKeyboard != null) tabKeyboard.draw(canvas, highlighted, painter);


		if (showDividers) {
			painter.drawKeys(canvas, (List) super.getKeys(), highlighted, keyboardView.keyboardGestureHandler.getTextView());
		} else {
			painter.drawKeys(canvas, (List) super.getKeys(), highlighted, null);
		}
	}

	public void clearPressed() {
		BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();
		keyboardSpec = ims.getKeyboardPopupHost().getHelper().getLastKeyboard();

		if (!(ims.getInputSettings().hasSpecialOwnMargin())) {
			KeyboardSettings inputSettings = ims.getInputSettings();
			int orientation = ims.getResources().getConfiguration().orientation;

			// Unless the user set their own margin, splitting is recomputed: ten-key (type 3)
			// splits only when its side-bar layout for the current orientation is 0, and QWERTY
			// (type 1) only when floating is on for that orientation.
			switch (keyboardSpec.type) {
			case 3:
				int sideBarStyle = orientation == Configuration.ORIENTATION_LANDSCAPE
						   ? inputSettings.getTenkeyLayoutLand()
						   : inputSettings.getTenkeyLayoutPort();
				splitEnabled = sideBarStyle == 0;
				break;
			case 1:
				splitEnabled = inputSettings.landFloating() && orientation == Configuration.ORIENTATION_LANDSCAPE
						|| inputSettings.portFloating() && orientation == Configuration.ORIENTATION_PORTRAIT;
				break;
			}
		}

		// Re-entering or re-leaving the current SIP state reapplies it after the split setting may
		// have changed.
		if (keyboardView.isInSipLayout()) {
			keyboardView.enterSipLayout();
		} else {
			keyboardView.exitSipLayout();
		}

		super.clearPressed();
		
		// Runs after super.clearPressed, so it uses the mode value in place once the superclass
		// has finished.
		this.keyboardStyle = keyboardView.getSuggestionPopup(mode);
	}
}
