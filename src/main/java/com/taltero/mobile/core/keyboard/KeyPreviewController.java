/*
 * Shows a popup panel next to certain keyboard keys and turns drags across it into actions. The
 * delete key gets a flick panel, key code 10 gets a two-cell undo panel, and the -78 key gets a
 * grid panel that switches input windows and commits history items. onKeyPressed picks and binds a
 * panel; two controller handlers delay its showing and hiding. onMove, onHoldMove and onTouchUp
 * pass touch points to the panel's onDrag, onHover and onRelease. Each panel maps a point to a
 * cell index using lazily built regions and a cached offset from keyboard to panel coordinates,
 * and the keyboard view stays disabled while a panel is up.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.HistoryManager;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.InputViewLayoutController;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

/**
 * Holds at most one preview panel at a time and owns the timers around it; every entry point is a
 * no-op or returns false when no panel is bound.
 */
final class KeyPreviewController {
	private final BaseAtokInputMethodService service;
	private final AtokBaseKeyboard host;
	/**
	 * Null until the first qualifying key press; afterwards it is reused while the same subclass
	 * is wanted and replaced with a new instance otherwise.
	 */
	private PreviewPanel panel;
	/**
	 * Cleared each time the panel is shown and set when a hover during the hide wait picks a cell;
	 * the grid panel's onRelease reads it to decide whether a tap should merely start the hide
	 * timer.
	 */
	private boolean dragged;
	/**
	 * A pending message 0 means the panel was tapped and is waiting to close after hideTimeout;
	 * onHoldMove only hovers while such a message is pending.
	 */
	private final Handler hideHandler;
	/**
	 * Despite its name, message 0 on this handler shows the panel; onWindowVisibilityChanged
	 * checks it so that a pending show does not reset the panel.
	 */
	private final Handler dismissHandler;

	public KeyPreviewController(BaseAtokInputMethodService service,
			AtokBaseKeyboard keyboard) {
		this.service = service;
		this.host = keyboard;
		// The no-argument Handler binds to the looper of the constructing thread, so both
		// callbacks run on that thread and never race with the touch calls.
		dismissHandler = new Handler() {
			public final void handleMessage(Message msg) {
				showPanel();
			}
		}
		;
		hideHandler = new Handler() {
			public final void handleMessage(Message msg) {
				dismissNow();
			}
		}
		;
	}

	/**
	 * A negative delay disables the panel and zero shows it at once. Any other value replaces a
	 * pending show, so pressing again restarts the delay instead of stacking messages.
	 */
	private void schedulePanel(int delay) {
		if (delay < 0)
			return;
		if (isPanelShowing())
			return;
		if (delay == 0) {
			showPanel();
			return;
		}
		dismissHandler.removeMessages(0);
		dismissHandler.sendEmptyMessageDelayed(0, delay);
	}

	/**
	 * Each guard makes a delayed show harmless if the input view, panel or keyboard view went
	 * away, or if the view has no window token, while the message was pending.
	 */
	private final void showPanel() {
		if (!service.isInputViewShown())
			return;
		if (isPanelShowing())
			return;
		if (panel == null)
			return;
		if (host.keyboardView == null)
			return;

		if (host.keyboardView.getWindowToken() == null)
			return;

		dragged = false;
		// Turns the keyboard's window position into the popup origin by subtracting the panel
		// offset. With offset (-300, -80) and the keyboard at (0, 0), the panel is placed at (300,
		// 80).
		int[] where = new int[2];
		host.keyboardView.getLocationInWindow(where);
		Point offset = panel.getOffset();
		where[0] -= offset.x;
		where[1] -= offset.y;
		panel.showAt(where);

		// Keeps the keyboard view from handling the touch that the panel now tracks; dismissPanel
		// and onWindowVisibilityChanged turn it back on.
		host.keyboardView.setEnabled(false);
		service.setKeyPopup(panel.popup, false);

		// Cancels whatever the host's popup menu was doing so it does not act on the same gesture
		// the panel is consuming.
		host.createPopupMenu(service).onCancel();
	}

	/**
	 * Starts the auto-close countdown rather than closing. The hide handler later calls dismissNow
	 * after the panel's hideTimeout, which is 1100 ms unless a subclass changes it.
	 */
	private void scheduleHide() {
		if (panel == null)
			return;
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, panel.hideTimeout);
	}

	/**
	 * Drops both pending messages first so a queued show cannot reopen the panel right after it is
	 * dismissed.
	 */
	void dismissNow() {
		dismissHandler.removeMessages(0);
		hideHandler.removeMessages(0);

		if (panel != null)
			panel.dismissPanel();
	}

	/**
	 * True only while a key is bound: setKey sets pressedIndex to 0, and dismissPanel or an empty
	 * hover sets it back to -1.
	 */
	public final boolean hasPanel() {
		return panel != null && panel.pressedIndex >= 0;
	}

	final boolean isPanelShowing() {
		return panel != null && panel.popup.isShowing();
	}

	/**
	 * With no active panel the answer is always false. Codes -78, -98 and -95 either close the
	 * panel (key-panel setting on, returns false) or return true. Code -60 closes and returns
	 * false, -13 and -5 return false, and every other code returns true.
	 */
	boolean shouldDismissFor(int keyCode) {
		if (!hasPanel())
			return false;

		switch (keyCode) {
		case -78:
		case -98:
		case -95:
			// 確定靴キーの場合、設定によってはdismissNowを呼ぶ
			if (service.getInputSettings().isKeyPanelEnabled()) {
				dismissNow();
				return false;
			} else {
				return true;
			}
		case -60:
			dismissNow();
			return false;
		case -13:
		case -5:
			return false;
		}
		return true;
	}

	/**
	 * Shifts keyboard coordinates into panel coordinates before dragging. With offset (-300, -80),
	 * a touch at (320, 250) reaches the panel as (20, 170).
	 */
	boolean onMove(int x, int y) {
		if (!hasPanel())
			return false;
		Point offset = panel.getOffset();
		x += offset.x;
		y += offset.y;

		panel.onDrag(this, x, y);
		return true;
	}

	/**
	 * Rebuilds the panel's painter from the keyboard view's current painter so later draws match
	 * its look.
	 */
	final void refreshPainter() {
		if (panel != null)
			panel.painter = host.keyboardView.getPainter().createPainter();
	}

	/**
	 * Works only between a tap release and the hide timeout, when the panel stays open without a
	 * drag. If the hovered point selects a cell, the pending close is cancelled and the gesture
	 * counts as dragged.
	 */
	boolean onHoldMove(int x, int y) {
		if (hideHandler.hasMessages(0) && isPanelShowing()) {
			Point offset = panel.getOffset();
			x += offset.x;
			y += offset.y;

			panel.onHover(x, y);

			if (panel.pressedIndex >= 0) {
				hideHandler.removeMessages(0);
				dragged = true;
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns true when a bound panel handled the release. Otherwise a panel left showing is
	 * closed, and false tells the caller the release was not consumed.
	 */
	public boolean onTouchUp() {
		if (hasPanel()) {
			panel.onRelease(this);
		} else {
			if (isPanelShowing()) {
				dismissNow();
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * The first switch filters codes. -98 and -95 always pass, and -78 passes only when the
	 * key-panel setting is on; -13, -5 and 10 pass, and everything else returns early.
	 */
	void onKeyPressed(int code) {
		switch (code) {
		case -98:
		case -95:
		case -78:
			if (code != -78 || service.getInputSettings().isKeyPanelEnabled()) {
				break;
			}
			return;
		case -13:
		case -5:
		case 10:
			break;
		default:
			return;
		}
		// A new qualifying press cancels any auto-close countdown from an earlier tap.
		hideHandler.removeMessages(0);
		// 押下しているキーが違うのであれば消す
		if (panel != null && panel.key.getCode() != code) {
			dismissNow();
		}

		switch (code) {
		case -5:
		case -13:
			// -5 and -13 get the flick panel only before conversion; both bind the -5 key, and a
			// configured negative long-press delay keeps the panel from being scheduled.
			if (FlickPreviewPanel.isPreConvertInput(service)) {
				AtokKey k = host.getKeyByCode(-5);
				if (k == null) {
					return;
				}
				if (!(panel instanceof FlickPreviewPanel)) {
					panel = new FlickPreviewPanel(this);
				}
				panel.setKey(k);
				// The cast holds because the previous lines guarantee panel is a FlickPreviewPanel
				// here.
				if (((FlickPreviewPanel) panel).longPressDelay >= 0) {
					schedulePanel(panel.showDelay);
				}
				break;
			}
			return;
		case 10:
			// The undo panel is bound but never scheduled. It appears only when a drag reaches a
			// cell other than the centre, through onDrag calling showPanel.
			AtokKey k = host.getKeyByCode(10);
			if (k == null) {
				return;
			}
			if (service.canUndo()) {
				if (!(panel instanceof UndoPreviewPanel)) {
					panel = new UndoPreviewPanel(this);
				}
				panel.setKey(k);

			}
			break;
		case -78:
		default:
			// -78, -98 and -95 all bind the key whose code is -78, so setKey always sees that code
			// here.
			AtokKey l = host.getKeyByCode(-78);
			if (l == null) {
				return;
			}
			if (service.isPanelSuppressed()) {
				return;
			}

			if (!(panel instanceof CandidatePreviewPanel)) {
				panel = new CandidatePreviewPanel(this);
			}
			panel.setKey(l);

			// In touch mode the panel opens at once; outside BEFORE_INPUT the engine mode is then
			// forced to 2 after setKey has reset it.
			if (service.isPanelTouchMode()) {
				schedulePanel(0);
				if (service.getConversionState() != AtokEngine.ConversionState.BEFORE_INPUT) {
					if (panel instanceof CandidatePreviewPanel) {
						((CandidatePreviewPanel) panel).setEngineMode(2);
					}
				}
			} else {
				schedulePanel(panel.showDelay);
			}
			break;
		}
	}

	/**
	 * Clearing both caches forces findKeyIndex and getOffset to recompute them against the current
	 * key size and layout.
	 */
	final void resetRegions() {
		if (panel != null)
			panel.clearRegions();
	}

	/**
	 * Base for the three panels. It owns the popup window that hosts this view, the cell grid, and
	 * the index of the highlighted cell. Subclasses supply height, drawing, placement and release
	 * actions.
	 */
	private static abstract class PreviewPanel extends ViewGroup {
		protected final BaseAtokInputMethodService service;
		protected final AtokBaseKeyboard host;
		protected final DimmedPopupWindow popup;
		protected AtokKey key;
		protected KeyPainter painter;
		/**
		 * -1 means nothing is bound. Cell indices count from the bound key's cell, and
		 * Integer.MAX_VALUE marks a point outside every region.
		 */
		protected int pressedIndex;
		protected Point[] centers;
		protected Region[] regions;
		protected int rows;
		protected int columns;
		/**
		 * Decides grid direction: left-side panels number columns from the left edge, the others
		 * from the right edge, so index 0 sits on the pressed key in both cases.
		 */
		private final boolean leftSide;
		/**
		 * Cached by getOffset and cleared by clearRegions.
		 */
		protected Point offset;
		protected final KeyPreviewController controller;
		/**
		 * Milliseconds passed to schedulePanel; subclasses change it (150 for flick and undo).
		 */
		protected int showDelay;
		protected int hideTimeout;

		public PreviewPanel(KeyPreviewController controller, boolean isFlick,
				boolean leftSide) {
			super(getService(controller));
			this.pressedIndex = -1;
			this.showDelay = 250;
			this.hideTimeout = 1100;
			this.controller = controller;
			this.service = getService(controller);
			this.host = getHost(controller);
			this.painter = host.keyboardView.getPainter().createPainter();
			this.leftSide = leftSide;

			int margin = getService(controller).getInputSettings().getLayoutSettings().popupMargin;
			// The flick and undo panels pass a margin of 0; only the grid panel uses the
			// configured popup margin. The dismiss override also resets the host popup menu on
			// every dismissal path.
			popup = new DimmedPopupWindow(service, isFlick ? 0 : margin, -1, -1) {
				public void dismiss() {
					super.dismiss();
					host.createPopupMenu(service).reset();
				}
			};
			popup.setBackgroundDrawable(null);
			// Only in touch mode can the popup take focus and touches directly; otherwise all
			// input keeps arriving through the keyboard view.
			if (getService(controller).isPanelTouchMode()) {
				popup.setFocusable(true);
				popup.setTouchable(true);
			} else {
				popup.setFocusable(false);
				popup.setTouchable(false);
			}
			popup.setOutsideTouchable(false);
			popup.setContentView(this);
		}

		abstract int getPanelHeight();

		public void clearRegions() {
			regions = null;
			offset = null;
		}

		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}

		/**
		 * Floating mode and split layouts reuse the key's width. A split ten-key layout that is
		 * not wide scales it by 5/columns, so 120 with 3 columns gives 200. Otherwise the keyboard
		 * width without content margins is split into max(5, columns) parts: 1080 with no margins
		 * and 3 columns gives 216.
		 */
		protected final int getKeyWidth() {
			if (this.isFloating()) {
				return key.width;
			}
			if (host.isSplitMode()) {
				if (host.mode.modeId == 3 && !getService(controller).isSplitTenKeyWide()) {
					return key.width * 5 / columns;
				}
				return key.width;
			}
			InputViewLayoutController mgr = service.getKeyboardPopupHost();
			float ml = mgr.getContentLeftMargin();
			float mr = mgr.getContentRightMargin();

			if (!isFloating() && !host.isSplitMode()) {
				return (int) ((host.keyboardView.getWidth() - ml - mr) / Math
						.max(5, columns));
			} else {
				return key.width;
			}
		}

		/**
		 * In the SIP layout some sub-ids enlarge the key height by 5/4 or 6/4, e.g. 80 becomes 100
		 * or 120. Outside it, only a floating touch-mode panel uses the key height; all other
		 * cases use a quarter of the keyboard view height.
		 */
		protected final int getKeyHeight() {
			if (host.keyboardView.isInSipLayout()) {
				switch (host.mode.subId) {
				case 5:
				case 6:
				case 7:
				case 12:
					return key.height * 5 / 4;
				case 8:
				case 9:
					return key.height * 6 / 4;
				default:
					return host.keyboardView.getHeight() / 4;
				}
			} else {
				if (!isFloating() || !controller.service.isPanelTouchMode()) {
					return host.keyboardView.getHeight() / 4;
				} else {
					return key.height;
				}
			}
		}

		/**
		 * Right-anchored panels line the key up with the bottom-right cell. With key.x 500, key
		 * width 100 and 3 columns, offset.x is 200 - 500 = -300. With key.y 240, key height 80 and
		 * 3 rows, offset.y is 160 - 240 = -80. Left-side panels use only -key.x.
		 */
		Point getOffset() {
			if (offset == null) {
				int keyWidth = getKeyWidth();
				int keyHeight = getKeyHeight();
				if (leftSide) {
					offset = new Point(-key.x, 0);
				} else {
					offset = new Point(-(key.x - (columns - 1) * keyWidth),
							-(key.y - (rows - 1) * keyHeight));
				}
			}
			return offset;
		}

		/**
		 * Cells are numbered from the bottom row upward. With 3x3 cells of 100x80 in a 244-high
		 * panel and the panel not left-side, index 0 is (200,164)-(300,244), index 1 is left of
		 * it, index 3 is above it and index 6 above that.
		 */
		void buildRegions() {
			int keyCount = rows * columns;
			int keyWidth = 0;
			// In touch mode three key widths are split across all columns: with 5 columns and a
			// width of 200, each cell is 120 wide.
			if (service.isPanelTouchMode()) {
				keyWidth = getKeyWidth() * 3 / columns;
			} else {
				keyWidth = getKeyWidth();
			}
			int keyHeight = getKeyHeight();
			int panelHeight = getPanelHeight();
			int wc = columns;

			regions = new Region[keyCount];
			centers = new Point[keyCount];

			for (int i = 0; i < keyCount; i++) {
				int column = i % wc;
				int row = i / wc;
				int left, right;
				if (leftSide) {
					left = column * keyWidth;
				} else {
					left = (wc - 1 - column) * keyWidth;
				}
				right = left + keyWidth;
				int top = panelHeight - (row + 1) * keyHeight;
				int bottom = panelHeight - (row) * keyHeight;
				regions[i] = new Region(left, top, right, bottom);
				centers[i] = new Point((left + right) / 2, (top + bottom) / 2);
			}
		}

		public void setKey(AtokKey k) {
			key = k;
			pressedIndex = 0;
		}

		void dismissPanel() {
			pressedIndex = -1;
			if (popup.isShowing()) {
				popup.dismiss();
			}
			host.keyboardView.setEnabled(true);
		}

		/**
		 * When the popup window is hidden for any reason other than a pending show, the panel
		 * unbinds and clears the preview text. It also re-enables the keyboard view, which would
		 * otherwise stay disabled after showPanel.
		 */
		protected void onWindowVisibilityChanged(int visibility) {
			if ((visibility == View.INVISIBLE || visibility == View.GONE)
					&& !getDismissHandler(controller).hasMessages(0)) {
				pressedIndex = -1;
				host.keyboardView.notifyPreviewText(0, 0, "");
				host.keyboardView.setEnabled(true);
			}

			super.onWindowVisibilityChanged(visibility);
		}

		/**
		 * Builds the regions on first use; returns the first cell containing the point, or -1 if
		 * none does.
		 */
		int findKeyIndex(int x, int y) {
			if (regions == null) {
				buildRegions();
			}

			for (int i = 0; i < regions.length; i++) {
				if (regions[i].contains(x, y))
					return i;
			}
			return -1;
		}

		abstract void onDrag(KeyPreviewController controller, int x, int y);

		abstract void onRelease(KeyPreviewController controller);

		void onHover(int x, int y) {
		}

		protected final boolean isFloating() {
			return getService(controller).isFloatingMode();
		}

		abstract void showAt(int[] windowLoc);
	}

	/**
	 * Flick panel for the -5 key: centre cell 0, left 1 and far left 2, up 3 and far up 6. Cells
	 * 1, 2 and 6 only take effect after the long-press delay has set flickReady.
	 */
	private static final class FlickPreviewPanel extends PreviewPanel {

		/**
		 * True when setKey saw a conversion state other than BEFORE_INPUT; far cells are then
		 * folded into their near neighbours and not drawn.
		 */
		private boolean composing;
		private boolean flickReady;
		protected Handler longPressHandler;
		/**
		 * Zero, or the negative amount by which showAt clipped the popup top; draw and
		 * findKeyIndex add it back so the grid keeps its full height.
		 */
		private int offsetY;
		private boolean moved;
		/**
		 * Lowest point reached in the drag (largest y), used with moved to tell an upward flick
		 * from jitter.
		 */
		private int maxY;
		private final int longPressDelay;
		private final boolean backspaceMode;

		private FlickPreviewPanel(KeyPreviewController controller) {
			super(controller, true, false);
			this.maxY = Integer.MIN_VALUE;
			this.rows = 3;
			this.columns = 3;
			this.showDelay = 150;
			// Checks whether the key found for -5 really has that code; this chooses between
			// backspace/delete labels and actions and the clear variants.
			backspaceMode = (host.getKeyByCode(-5).getCode() == -5);
			longPressDelay = getService(controller).getInputSettings().getBsFlickDelay();

		}

		/**
		 * Returns the icon label for a cell, using the ten-key strings when modeId is 3. Cells 1,
		 * 2 and 6 stay null until flickReady or flicking, and 2 and 6 stay null while composing.
		 */
		private String labelFor(int index, boolean flicking) {
			String label = null;
			Resources res = getResources();
			final boolean ten = (host.mode.modeId == 3);
			switch (index) {
			case 0: // center
				if (backspaceMode) {
					label = (ten) ? res.getString(R.string.key_ic_bs_tenkey)
							: res.getString(R.string.key_ic_bs);
				} else {
					label = (ten) ? res.getString(R.string.key_ic_clear_tenkey)
							: res.getString(R.string.key_ic_clear);
				}
				break;
			case 1: // left
				if (flickReady || flicking) {
					if (composing) {
						label = (ten) ? res
								.getString(R.string.key_ic_bs_composiong_tenkey)
								: res.getString(R.string.key_ic_bs_composiong);
					} else {
						label = (ten) ? res
								.getString(R.string.key_ic_bs_word_tenkey) : res
								.getString(R.string.key_ic_bs_word);
					}
				}
				break;
			case 3: // up
				if (backspaceMode) {
					label = (ten) ? res.getString(R.string.key_ic_del_tenkey)
							: res.getString(R.string.key_ic_del);
				} else {
					label = (ten) ? res.getString(R.string.key_ic_bs_tenkey)
							: res.getString(R.string.key_ic_bs);
				}
				break;
			case 2: // far left
			case 6: // far up
				if (composing)
					break;
				if (flickReady || flicking) {
					if (index == 2) {
						label = ten ? res
								.getString(R.string.key_ic_bs_leftall_tenkey)
								: res.getString(R.string.key_ic_bs_leftall);
					} else {
						label = ten ? res
								.getString(R.string.key_ic_bs_rightall_tenkey)
								: res.getString(R.string.key_ic_bs_rightall);
					}
				}
				break;
			default:
			}
			return label;
		}

		/**
		 * Same cell rules as labelFor, but returns the preview hint text, with "" where labelFor
		 * gives null.
		 */
		private String hintFor(int index, boolean flicking) {
			String label = "";
			Resources res = getResources();
			switch (index) {
			case 0: // center
				if (backspaceMode) {
					label = res.getString(R.string.key_prev_bs);
				} else {
					label = res.getString(R.string.key_prev_clr);
				}
				break;
			case 1: // left
				label = (flickReady || flicking) ? ((composing) ? res
						.getString(R.string.key_prev_delete_all) : res
						.getString(R.string.key_prev_delete_word)) : "";
				break;
			case 3: // up
				label = (backspaceMode) ? res.getString(R.string.key_prev_del)
						: res.getString(R.string.key_prev_bs);
				break;
			case 2: // far left
			case 6: // far up
				if (composing)
					break;
				if (flickReady || flicking) {
					if (index == 2)
						label = res.getString(R.string.key_prev_delete_all_left);
					else
						label = res.getString(R.string.key_prev_delete_all_right);
				} else {
					label = "";
				}
				break;
			}
			return label;
		}

		public static boolean isPreConvertInput(BaseAtokInputMethodService bams) {
			return bams.getConversionState() == AtokEngine.ConversionState.BEFORE_CONVERT
					|| bams.getConversionState() == AtokEngine.ConversionState.BEFORE_INPUT;
		}

		@Override
		int getPanelHeight() {
			return getKeyHeight()
					* rows
					+ (int) (1.5f * getResources().getDisplayMetrics().density);
		}

		/**
		 * A negative delay means long press is off. Otherwise flickReady is set after the delay
		 * and the panel redraws to show the extra cells.
		 */
		private void scheduleLongPress(KeyPreviewController controller) {
			if (longPressDelay < 0)
				return;
			longPressHandler = new Handler() {
				public final void handleMessage(Message msg) {
					flickReady = true;
					invalidate();
				}
			};
			longPressHandler.sendEmptyMessageDelayed(0, longPressDelay);
		}

		@Override
		void buildRegions() {
			if (!isFloating()) {
				super.buildRegions();
				return;
			}
			int keyCount = rows * columns;
			int keyWidth = getKeyWidth();
			int keyHeight = getKeyHeight();
			int panelHeight = getPanelHeight();
			int wc = columns;

			regions = new Region[keyCount];
			centers = new Point[keyCount];

			for (int i = 0; i < keyCount; i++) {
				int middle = i % wc;
				int left = (wc - 1 - middle) * keyWidth / 2;
				int right = left + ((middle == 0) ? keyWidth : keyWidth / 2);
				int row = i / wc;
				int top = panelHeight - (row + 1) * keyHeight;
				int bottom = panelHeight - (row) * keyHeight;
				regions[i] = new Region(left, top, right, bottom);
				centers[i] = new Point((left + right) / 2, (top + bottom) / 2);
			}

		}

		@Override
		final Point getOffset() {
			if (offset == null) {
				if (!isFloating()) {
					offset = super.getOffset();
				} else {
					int keyWidth = getKeyWidth();
					int keyHeight = getKeyHeight();
					offset = new Point(-(key.x - keyWidth), -(key.y
							- (rows - 1) * keyHeight));
				}
			}
			return offset;
		}

		@Override
		void dismissPanel() {
			flickReady = false;
			if (longPressHandler != null) {
				longPressHandler.removeMessages(0);
				longPressHandler = null;
			}
			super.dismissPanel();
		}

		@Override
		int findKeyIndex(int x, int y) {
			int index = super.findKeyIndex(x, y);

			if (index == -1) {
				int bottom = popup.getHeight() - offsetY;
				int width = popup.getWidth();
				if ((bottom - getKeyHeight()) <= y && y < bottom && x < popup.getWidth()) {
					// anywhere along the bottom row
					index = 2;
				} else if (width - getKeyWidth() <= x && x < width
						&& y < getPanelHeight()) {
					// anywhere along the right column
					index = 6;
				} else {
					index = Integer.MAX_VALUE;
				}
			}

			// While composing, the far cells act as their near neighbours, so 2 becomes 1 and 6
			// becomes 3.
			if (composing) {
				if (index == 2) {
					index = 1;
				} else if (index == 6) {
					index = 3;
				}
			}
			return index;
		}

		@Override
		void onDrag(KeyPreviewController controller, int x, int y) {
			if (pressedIndex == -1) {
				return;
			}

			int index = findKeyIndex(x, y);
			if (index < 0) {
				controller.dismissNow();
				return;
			}
			// moved turns true once the finger has risen by at least the keyboard's vertical
			// correction from its lowest point. With correction -10 and maxY 200, y 195 is not
			// enough but y 188 is.
			maxY = Math.max(maxY, y);
			if (!moved) {
				moved = (maxY - y) >= Math.abs(getHost(controller).keyboardView
						.getVerticalCorrection());
			}
			// Leaving the centre for the up cell is held back until moved, so a small upward
			// wobble does not turn backspace into the up action.
			if (index != pressedIndex
					&& !(pressedIndex == 0 && index == 3 && !moved)) {
				pressedIndex = index;
				popup.getContentView().invalidate();
				host.keyboardView.setEnabled(false);
			}
			updatePreview();
			// Any non-centre cell makes sure the panel is visible and starts the long-press timer
			// if it is not already running or done.
			if (index >= 1) {
				controller.runShowPanel(controller);
				if (!flickReady) {
					if (longPressHandler == null
							|| !longPressHandler.hasMessages(0))
						scheduleLongPress(controller);
				}
			}
		}

		@Override
		void onRelease(KeyPreviewController controller) {
			switch (pressedIndex) {
			case 0: // center
				service.sendKeyCode(key.getCode(), null);
				break;
			case 1: // left
				if (flickReady) {
					if (composing) {
						service.sendKeyCode(-14, null);
					} else {
						service.deleteWord();
					}
				}
				break;
			case 2: // far left
				if (flickReady) {
					service.deleteAllLeft();
				}
				break;
			case 3: // up
				service.sendKeyCode(((backspaceMode) ? -11 : -5), null);
				break;
			case 6: // far up
				if (flickReady) {
					service.deleteAllRight();
				}
				break;
			default:
				break;
			}
			controller.dismissNow();
		}

		@Override
		public void setKey(AtokKey k) {
			super.setKey(k);
			this.composing = (service.getConversionState() != AtokEngine.ConversionState.BEFORE_INPUT);
			maxY = Integer.MIN_VALUE;
			moved = false;
		}

		@Override
		void showAt(int[] windowLoc) {
			DimmedPopupWindow panel = popup;

			int pw = getKeyWidth();
			int ph = getKeyHeight();
			float density = getResources().getDisplayMetrics().density;

			int key_padding = Math.round(1.5f * density);
			int panel_margin = Math.round(0.5f * density);

			if (isFloating()) {
				panel.setWidth(pw * 2 + key_padding);
			} else {
				panel.setWidth(pw * columns + key_padding);
			}
			panel.setHeight(ph * rows + key_padding);

			int tx = windowLoc[0];
			int ty = windowLoc[1] + panel_margin;
			offsetY = 0;
			if (ty < 0) {
				panel.setHeight(panel.getHeight() + ty);
				offsetY = ty;
				ty = 0;
			}

			panel.showAtLocation(host.keyboardView, Gravity.NO_GRAVITY, tx
					- panel_margin, ty);
		}

		@Override
		public void draw(Canvas canvas) {
			if (isFloating())
				return;
			int panelHeight = popup.getHeight() - offsetY;
			int keyWidth = getKeyWidth();
			int keyHeight = getKeyHeight();
			int x = (columns - 1) * keyWidth;
			// Position of center-key
			int y = panelHeight - keyHeight * rows + (rows - 1) * keyHeight;
			int pressed = pressedIndex;
			KeyPainter painter = this.painter;
			// False for cells 4 and 5 and for the outside index; every group is then drawn
			// unhighlighted.
			boolean select = pressed != 4 && pressed != 5 && pressed <= 6;
			boolean isLongPressession = this.longPressDelay >= 0;
			boolean showLongPress = flickReady;

			Resources res = getResources();
			int longPressVerticalOffset = (int) res.getDisplayMetrics().density;

			canvas.translate(longPressVerticalOffset, -longPressVerticalOffset
					+ offsetY);
			painter.drawFlatKey(canvas, x, y, keyWidth, keyHeight,
					labelFor(0, true), null, pressed == 0, select);

			// The left pair shows only when long press is configured and the finger is on the
			// centre, a left cell or outside; the far-left key is also skipped while composing.
			if ((pressed == 0 || pressed == 1 || pressed == 2 || !select)
					&& isLongPressession) {
				painter.drawFlatKey(canvas, x - keyWidth, y, keyWidth,
						keyHeight, labelFor(1, true), null,
						showLongPress && pressed == 1, showLongPress && select);
				if (!composing)
					painter.drawFlatKey(canvas, x - keyWidth * 2, y, keyWidth,
							keyHeight, labelFor(2, true), null,
							showLongPress && pressed == 2, showLongPress && select);
			}

			if (pressed == 0 || pressed == 3 || pressed == 6 || !select) {
				painter.drawFlatKey(canvas, x, y - keyHeight, keyWidth,
						keyHeight, labelFor(3, true), null, pressed == 3, select);
				if (!composing && isLongPressession) {
					painter.drawFlatKey(canvas, x, y - keyHeight * 2, keyWidth,
							keyHeight, labelFor(6, true), null,
							showLongPress && pressed == 6, showLongPress && select);
				}
			}
		}

		/**
		 * Sends hint text to the keyboard view at the cell's centre in keyboard coordinates, using
		 * the cached offset set by showPanel. Cells in the centre column (index % columns == 0)
		 * anchor their hint at the panel's top edge.
		 */
		void updatePreview() {
			if (!popup.isShowing() || pressedIndex < 0)
				return;

			host.keyboardView.setPreviewEnabled(true);
			if (pressedIndex > centers.length) {
				host.keyboardView.notifyPreviewText(0, 0, "");
				return;
			}

			Point c = centers[pressedIndex];
			int previewKeyHeight = getKeyHeight();
			boolean center = pressedIndex % columns == 0;
			int x = c.x - offset.x;
			int y = (center ? 0 : c.y - previewKeyHeight / 2) - offset.y;
			host.keyboardView.notifyPreviewText(x, y, hintFor(pressedIndex,
					false));
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			draw(canvas);
		}

	}

	/**
	 * Two-by-two panel on key code 10: cell 0 is the key itself and cell 1, to its left, sends -19
	 * on release.
	 */
	private static final class UndoPreviewPanel extends PreviewPanel {
		private UndoPreviewPanel(KeyPreviewController controller) {
			super(controller, true, false);
			this.rows = 2;
			this.columns = 2;
			this.showDelay = 150;
		}

		private CharSequence labelFor(int index, boolean flicking) {
			String label = null;
			Resources res = getResources();
			switch (index) {
			case 0: // center
				return key.label;
			case 1:
				label = res.getString(R.string.key_ic_undo);
				break;
			default:
				label = null;
				break;
			}
			return label;
		}

		private String hintFor(int index, boolean flicking) {
			String label = "";
			Resources res = getResources();
			switch (index) {
			case 0: // center
				return key.text != null ? key.text.toString() : null;
			case 1:
				label = res.getString(R.string.key_prev_undo);
				break;
			default:
				label = "";
				break;
			}
			return label;
		}

		@Override
		int getPanelHeight() {
			return getKeyHeight()
					* rows
					+ (int) (1.5f * getResources().getDisplayMetrics().density);
		}

		@Override
		int findKeyIndex(int x, int y) {
			// オフセットを考慮する
			if (pressedIndex == 0 && x < getKeyWidth())
				x += (getKeyWidth() / 5);
			if (y > getPanelHeight())
				y = getPanelHeight() - 1;
			int index = super.findKeyIndex(x, y);
			if (index == -1) {
				int panelTop = getKeyHeight();
				int right = getKeyWidth();
				if (panelTop <= y && y < popup.getHeight()
						&& x < popup.getWidth())
				{
					index = 1;
				} else if (right <= x && x < popup.getWidth() && y < getHeight()) {
					index = 2;
				} else {
					index = Integer.MAX_VALUE;
				}
			}
			return index;
		}

		@Override
		void showAt(int[] windowLoc) {
			DimmedPopupWindow panel = popup;

			int pw = getKeyWidth();
			int ph = getKeyHeight();
			float density = getResources().getDisplayMetrics().density;

			int key_padding = Math.round(1.5f * density);
			int panel_margin = Math.round(0.5f * density);

			panel.setWidth(pw * columns + key_padding);

			panel.setHeight(ph * rows + key_padding);
			int tx = windowLoc[0];
			int ty = windowLoc[1] + panel_margin;
			panel.showAtLocation(host.keyboardView, Gravity.NO_GRAVITY,
					tx - panel_margin, ty);
		}

		@Override
		public void draw(Canvas canvas) {
			if (isFloating())
				return;
			int panelHeight = popup.getHeight();

			int width = getKeyWidth();

			int y = panelHeight - getKeyHeight() * 2 + getKeyHeight();
			int pressed = pressedIndex;
			KeyPainter mPainter = this.painter;

			boolean select = pressed == 0 || pressed == 1;

			Resources res = getResources();
			int verticalOffset = (int) res.getDisplayMetrics().density;

			canvas.translate(verticalOffset, -verticalOffset);
			mPainter.drawFlatKey(canvas, width, y, width, getKeyHeight(),
					labelFor(0, true), null, pressed == 0, select);

			if (pressed == 0 || pressed == 1) {
				mPainter.drawFlatKey(canvas, width - width, y, width,
						getKeyHeight(), labelFor(1, true), null, pressed == 1,
						select);
			}
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			draw(canvas);
		}

		@Override
		void onDrag(KeyPreviewController controller, int x, int y) {
			if (pressedIndex == -1) {
				return;
			}
			int i = findKeyIndex(x, y);
			if (i < 0) {
				controller.dismissNow();
				return;
			}

			if (i != pressedIndex) {
				pressedIndex = i;
				popup.getContentView().invalidate();
				host.keyboardView.setEnabled(false);
			}

			updatePreview();
			if (i >= 1) {
				controller.runShowPanel(controller);
			}

		}

		@Override
		void onRelease(KeyPreviewController controller) {
			switch (pressedIndex) {
			case 0: // center
				service.sendKeyCode(key.getCode(), null);
				break;
			case 1: // left
				service.sendKeyCode(-19, null);
				break;
			}
			controller.dismissNow();
		}

		void updatePreview() {
			if (!popup.isShowing() || pressedIndex < 0) {
				return;
			}

			host.keyboardView.setPreviewEnabled(true);

			if (pressedIndex > centers.length) {
				host.keyboardView.notifyPreviewText(0, 0, "");
				return;
			}

			Point c = centers[pressedIndex];
			boolean center = pressedIndex % 2 == 0;
			int x = c.x - offset.x;
			int y = (center ? 0 : c.y - getKeyHeight() / 2) - offset.y;
			host.keyboardView.notifyPreviewText(x, y, hintFor(pressedIndex,
					false));
		}


	}

	/**
	 * Grid panel on the -78 key, anchored at the key's left. The bottom row picks an input window
	 * and the left column picks a special list. Other cells select a history item, template or
	 * direct item in the grid opened by the pressed cell.
	 */
	private static final class CandidatePreviewPanel extends PreviewPanel {

		/**
		 * Cell indices of the left-column keys: column 0 of rows 1, 2 and 3, i.e. 5, 10 and 15
		 * with 5 columns; keyCount is the whole grid.
		 */
		private int mushroomKey;
		private int templateKey;
		private int codeKey;
		private int keyCount;
		/**
		 * 0 for the normal switch panel, 1 and 2 for two alternate states that swap the status key
		 * label and restrict the panel to the kana key and the left column.
		 */
		private int engineMode;
		/**
		 * Grid cell chosen inside the open list; 0 means none, so the pressed cell itself is acted
		 * on.
		 */
		private int selectedIndex;
		/**
		 * (-1, -1) marks that no point has arrived since setKey; moveDistance adds up the path
		 * length from then.
		 */
		private Point lastPoint;
		private double moveDistance;
		/**
		 * Row height from the last draw; updatePreview and the grid drawing depend on draw having
		 * run first.
		 */
		private int rowHeight;
		private final TextView[] candidateViews;
		/**
		 * Each order lists grid lines by distance from the key: position j is the line whose items
		 * come j-th in the history list. For rows the value is a row number; for bottom-row groups
		 * it is a column.
		 */
		private final int[] kanaOrder = new int[] { 1, 0, 2, 3, 4, 5, 6 };
		private final int[] emoticonOrder = new int[] { 2, 1, 3, 0, 4, 5, 6 };
		private final int[] symbolOrder = new int[] { 3, 2, 4, 1, 0, 5, 6 };
		private final int[] codeOrder = new int[] { 3, 2, 1, 0 };
		private final int[] sentenceOrder = new int[] { 2, 3, 1, 0 };
		private final int[] templateOrder = new int[] { 1, 0, 2, 3 };
		/**
		 * Set when a drag reaches any cell past 0 outside touch mode; releasing on the status key
		 * after that hides the input window instead of sending a key.
		 */
		private boolean closeRequested = false;
		/**
		 * Bottom-row cells of the four window kinds; isKindRow matches the same indices.
		 */
		private final int modeKana = 1;
		private final int modeEmoticon = 2;
		private final int modeSymbol = 3;
		private final int modeTegaki = 4;

		private CandidatePreviewPanel(KeyPreviewController controller) {
			super(controller, false, true);
			lastPoint = new Point(-1, -1);
			Resources res = service.getResources();
			boolean lw = SystemUtils.isLargeScreen(res);
			boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			rows = 4;
			// Seven columns only on large screens in landscape, five otherwise; rows stay 4, so
			// the grid has 20 or 28 cells.
			columns = lw && landscape ? 7 : 5;
			mushroomKey = columns;
			templateKey = mushroomKey * 2;
			codeKey = mushroomKey * 3;
			keyCount = mushroomKey * 4;
			this.engineMode = 0;
			this.showDelay = 250;
			this.hideTimeout = 1100;
			// One text view per cell, added as children of the panel; the kana grid, template
			// entries and code entries pass them to the painter.
			candidateViews = new TextView[keyCount];
			for (int i = 0; i < keyCount; i++) {
				AtokTextView tv = new AtokTextView(getService(controller));
				candidateViews[i] = tv;
				addView(tv);
			}
		}

		private void setEngineMode(int i) {
			this.engineMode = i;
		}

		/**
		 * With no selection, mode is sent as a key code to switch windows, unless the host is
		 * already on that window's modeId and subId. Otherwise the history entry at the
		 * selection's grid index is committed, if the list is long enough.
		 */
		private void commitCandidate(int selected, KeyboardType v, int mode,
				int[] kanaorder) {
			KeyboardType targetMode = v;
			int modeId_int = host.mode.modeId;
			int subId_int = host.mode.subId;
			if (selected == 0) {
				if (modeId_int != targetMode.modeId
						|| subId_int != targetMode.subId) {
					service.sendKeyCode(mode, null);
				}
			} else {
				HistoryManager.HistoryAccess targetHistory = host.keyboardView
						.getPopupHelper(targetMode);
				int targetCount = targetHistory.size();
				int index = gridIndex(selected, kanaorder);
				if (index != -1 && targetCount > index) {
					CharSequence s = targetHistory.get(index);
					service.commitText(s, true, false);
				}
			}

		}

		/**
		 * Same as commitCandidate, but only for pair histories, and it commits the pair's value;
		 * other list types do nothing.
		 */
		private void commitToggle(int selected, KeyboardType v, int mode,
				int[] kanaorder) {
			KeyboardType targetMode = v;
			int modeId_int = host.mode.modeId;
			int subId_int = host.mode.subId;
			if (selected == 0) {
				if (modeId_int != targetMode.modeId
						|| subId_int != targetMode.subId) {
					service.sendKeyCode(mode, null);
				}
			} else {
				HistoryManager.HistoryAccess targetHistory = host.keyboardView
						.getPopupHelper(targetMode);
				if (!(targetHistory instanceof HistoryManager.PairHistoryList)) {
					return;
				}
				HistoryManager.PairHistoryList targetPairHistory = (HistoryManager.PairHistoryList) host.keyboardView
						.getPopupHelper(targetMode);
				int targetCount = targetPairHistory.size();
				int index = gridIndex(selected, kanaorder);

				if (index != -1 && targetCount > index) {
					CharSequence s = targetPairHistory.getValue(index);
					service.commitText(s, true, false);
				}
			}
		}

		/**
		 * Builds the preview hint for the pressed cell. With engine mode 1 or 2, the kana cell
		 * shows its convert label and other cells keep the status or direct label. Kana hints are
		 * dropped when emoji permission is needed and not granted.
		 */
		private String labelFor() {
			String label;
			String hint = "";
			Resources res = getResources();
			int pressed = pressedIndex;
			int selected = selectedIndex;

			if (pressed == 0) {
				if (selected != 0) {
					label = "";
				} else if (closeRequested) {
					label = res.getString(R.string.key_prev_close_panel);
				} else if (!service.isPanelTouchMode()) {
					switch (engineMode) {
					case 1:
						label = res.getString(R.string.key_prev_kanaeisu);
						break;
					case 2:
						label = res.getString(R.string.key_label_after_convert);
						break;
					default:
						label = res.getString(R.string.key_prev_change_panel);
						break;
					}
				} else {
					label = "";
				}
			} else if (pressed == mushroomKey) {
				if (selected == 0) {
					label = res.getString(R.string.keyboard_change_window_atokdirect);
				} else {
					final List<String> templates = service
							.getDirectLabels(templateOrder.length);
					int index = gridIndex(selected, templateOrder);
					if (index != -1 && templates.size() > index) {
						label = templates.get(index);
					} else {
						label = "";
					}
				}
			} else {
				label = "";
			}

			if (engineMode == 1 || engineMode == 2) {
				return pressed == modeKana && selected == 0 && !service.isPanelTouchMode()
						? res.getString(R.string.keyboard_change_window_kana_convert)
						: label;
			}

			if (pressed == modeKana) {
				String text = selected == 0 ? KeyboardWindowHelper.getChangeWindowLabel(service)
						: (KeyboardWindowHelper.isEmojiFirst(service)) ? candidateText(
								selected, KeyboardType.K, kanaOrder)
								: candidateText(selected, KeyboardType.D,
										kanaOrder);
				if (!SystemUtils.needsEmojiPermission() || service.hasEmojiPermission()) {
					hint = text;
				}
			} else if (pressed == modeEmoticon) {
				hint = selected == 0 ? res.getString(R.string.keyboard_change_window_emotion)
						: candidateText(selected, KeyboardType.SYMBOL_EMOTICON, emoticonOrder);
			} else if (pressed == modeSymbol) {
				hint = selected == 0 ? res.getString(R.string.keyboard_change_window_general)
						: candidateText(selected, KeyboardType.SYMBOL_GENERAL, symbolOrder);
			} else if (pressed == modeTegaki) {
				if (!isFloating() && selected == 0) {
					return res.getString(R.string.keyboard_change_window_tegaki);
				}
				hint = label;
			} else if (pressed == templateKey) {
				return selected == 0 ? res.getString(R.string.keyboard_change_window_template)
						: candidateText(selected, KeyboardType.SENTENCE_INPUT, sentenceOrder);
			} else if (pressed == codeKey) {
				return selected == 0 ? res.getString(R.string.keyboard_change_window_code)
						: candidateText(selected, KeyboardType.CODE_LIST, codeOrder);
			} else {
				hint = label;
			}
			return hint;
		}

		/**
		 * Turns a selected cell into a list index. Bottom-row groups (5 columns, 4 rows): cell 11
		 * is column 1, first in kanaOrder, and row 2, so 0*3 + (11-5)/5 = 1. templateOrder: cell 7
		 * gives 0*4 + 2 - 1 = 1. Templates take two columns: cell 13 or 14 gives 0*2 + 1 = 1. Code
		 * cell 16 gives 0.
		 */
		private int gridIndex(int selected, int[] kanaorder) {
			if (kanaorder == templateOrder) {
				int row = selected / columns;
				int x = indexIn(row, kanaorder);
				if (x < 0) {
					return -1;
				} else {
					return x * (columns -1) + (selected % columns) - 1;
				}
			} else if (kanaorder == emoticonOrder || kanaorder == kanaOrder
					|| kanaorder == symbolOrder) {
				int x = indexIn(selected % columns, kanaorder);
				if (x < 0) {
					return -1;
				} else {
					return x * (rows - 1) + (selected - columns) / columns;
				}
			} else if (kanaorder == sentenceOrder) {
				// each entry spans two columns
				int wordIndex = (columns - 1) / 2;
				int row = selected / columns;
				int x = indexIn(row, kanaorder);
				if (x < 0) {
					return -1;
				} else {
					return x * wordIndex + ((selected % columns) - 1) / 2;
				}
			} else if (kanaorder == codeOrder) {
				int row = selected / columns;
				int x = indexIn(row, kanaorder);
				if (x < 0) {
					return -1;
				} else {
					return x * (columns -1) + (selected % columns) - 1;
				}
			} else {
				return -1;
			}
		}

		/**
		 * Returns -1 when the line is not in the order, so gridIndex rejects cells outside the
		 * lines used.
		 */
		private int indexIn(int i, int[] kanaorder) {
			for (int j = 0, len = kanaorder.length; j < len; j++) {
				if (kanaorder[j] == i) {
					return j;
				}
			}
			return -1;
		}

		/**
		 * "" for cells with no list index or past the list's end.
		 */
		private String candidateText(int selected, KeyboardType v, int[] kanaorder) {
			KeyboardType hash = v;
			HistoryManager.HistoryAccess list = host.keyboardView
					.getPopupHelper(hash);
			int len = list.size();

			int index = gridIndex(selected, kanaorder);

			if (index == -1 || len <= index)
				return "";
			return list.get(index).toString();
		}

		private boolean isKindRow(int pressed) {
			return pressed == 1 || pressed == 2 || pressed == 3 || pressed == 4;
		}

		private boolean isSpecialRow(int pressed) {
			return pressed == mushroomKey || pressed == templateKey || pressed == codeKey;
		}

		@Override
		int getPanelHeight() {
			return host.keyboardView.getHeight();
		}

		@Override
		void dismissPanel() {
			selectedIndex = 0;
			super.dismissPanel();
		}

		@Override
		int findKeyIndex(int x, int y) {
			int index = super.findKeyIndex(x, y);
			if (index == -1)
				return Integer.MAX_VALUE; // unknown
			return index;
		}

		@Override
		void onDrag(KeyPreviewController controller, int x, int y) {
			int pressed = pressedIndex;
			int selected = selectedIndex;

			if (pressed == -1) {
				return;
			}

			int index = findKeyIndex(x, y);
			if (index < 0) {
				controller.dismissNow();
				return;
			}

			// The first point after setKey only sets the start point; nothing is selected until
			// the total path reaches the system touch slop, e.g. 8 then 6 pixels pass a slop of
			// 12.
			if (lastPoint.x == -1 && lastPoint.y == -1) {
				lastPoint.set(x, y);
				moveDistance = 0;
				return;
			}
			// distance = root(pow(x3-x1)+pow(y3-y1))
			moveDistance += Math.sqrt(Math.pow(x - lastPoint.x, 2)
					+ Math.pow(y - lastPoint.y, 2));
			LogHelper.logDebugMessage("dist:" + moveDistance);

			lastPoint.set(x, y);

			if (moveDistance < ViewConfiguration.get(service)
					.getScaledTouchSlop()) {
				return;
			}

			if (index > 0) {
				if (!service.isPanelTouchMode()) {
					closeRequested = true;
				}
				host.keyboardView.setEnabled(false);
			}

			// The finger is moving along the bottom row from the bottom row or from outside.
			boolean move = (index >= 0 && index < columns)
					&& ((pressed >= 0 && pressed < columns) || (pressed > keyCount));
			// Moves between the status key and the left column, or along the bottom row, change
			// the pressed cell and clear the selection. Any other cell becomes a selection in the
			// grid already open, except an outside point, which becomes the pressed value.
			if (((index == 0 || isSpecialRow(index)) && ((pressed == 0 || isSpecialRow(pressed)) || pressed > keyCount))
					|| move) {
				if (pressed != index) {
					pressedIndex = index;
					selectedIndex = 0;
					popup.getContentView().invalidate();
				} else if (selected != 0) {
					selectedIndex = 0;
					popup.getContentView().invalidate();
				}
			} else if (selected != index) {
				if (index >= keyCount) {
					pressedIndex = index;
				} else {
					selectedIndex = index;
				}
				popup.getContentView().invalidate();
			}
			updatePreview();

			// Ensures the panel is shown once anything past the status key is pressed, covering a
			// drag that starts before the show delay ends.
			if (pressedIndex > 0) {
				controller.runShowPanel(controller);
			}
		}

		/**
		 * Used while the panel waits for its hide timeout. Only the status key, the four kind
		 * cells and the left-column keys can be picked, and any other point unbinds the panel so
		 * hasPanel turns false.
		 */
		void onHover(int x, int y) {
			int index = findKeyIndex(x, y);
			if (index == 0 || isKindRow(index) || isSpecialRow(index)) {
				pressedIndex = index;
				selectedIndex = 0;
				popup.getContentView().invalidate();
				updatePreview();
			} else {
				pressedIndex = -1;
				selectedIndex = 0;
			}
		}

		@Override
		void onRelease(KeyPreviewController controller) {
			final int pressed = pressedIndex;
			final int selected = selectedIndex;
			if (pressed < 0) {
				return;
			}

			if (pressed == 0) {
				if (selected == 0) {
					// The input view is hidden after the panel is dismissed; hideWindow is also
					// called if the view still reports itself shown, or always when view toggling
					// is unsupported.
					if (closeRequested) {
						controller.dismissNow();
						if (SystemUtils.supportsInputViewToggle()) {
							service.setInputViewVisible(false);
							if (service.isInputViewShown()) {
								service.hideWindow();
							}
						} else {
							service.hideWindow();
						}
						return;
					}
					if (!getHideHandler(controller).hasMessages(0)
							&& !isDragged(controller)) {
						if (popup.isShowing()) {
							controller.runHidePanel(controller);
							return;
						}
					}

					if (!service.isPanelTouchMode()) {
						switch (engineMode) {
						case 1:
							service.sendKeyCode(-98, null);
							break;
						case 2:
							service.sendKeyCode(-95, null);
							break;
						default:
							service.sendKeyCode(-78, null);
							break;
						}
					}
				}

			} else if (pressed == mushroomKey) {
				if (selected == 0) {
					service.showDirectList();
				} else {
					List<String> templates = service.getDirectLabels(templateOrder.length);

					int index = gridIndex(selected, templateOrder);
					if (index != -1 && templates.size() > index) {
						service.runDirectItem(index);
					}
				}
			}

			controller.dismissNow();

			// In engine modes 1 and 2 only the kana cell does anything, starting kana conversion
			// outside touch mode.
			switch (engineMode) {
			case 2:
			case 1:
				if (pressed == 1) {
					if (selected == 0 && !service.isPanelTouchMode()) {
						service.startKanaConvert();
					}
				}
				return;
			default:
			}

			// The kana cell works only when emoji switching is available; which list it commits
			// from depends on whether emoji comes first.
			if (pressed == modeKana) {
				boolean on = KeyboardWindowHelper.isEmojiSwitchAvailable(service);
				if (on) {
					if (KeyboardWindowHelper.isEmojiFirst(service)) {
						commitCandidate(selected, KeyboardType.K, -268385024, kanaOrder);
					} else {
						commitCandidate(selected, KeyboardType.D, -268405504, kanaOrder);
					}
				}
			} else if (pressed == modeEmoticon) {
				commitCandidate(selected, KeyboardType.SYMBOL_EMOTICON, -268409600, emoticonOrder);
			} else if (pressed == modeSymbol) {
				commitCandidate(selected, KeyboardType.SYMBOL_GENERAL, -268413696, symbolOrder);
			} else if (pressed == modeTegaki) {
				if (!isFloating() && selected == 0 && 2 != host.mode.modeId) {
					service.sendKeyCode(-268426752, null);
				}
			} else if (pressed == templateKey) {
				commitToggle(selected, KeyboardType.SENTENCE_INPUT, -268397312, sentenceOrder);
			} else if (pressed == codeKey) {
				commitCandidate(selected, KeyboardType.CODE_LIST, -268401408, codeOrder);
			}
		}

		@Override
		public void setKey(AtokKey k) {
			super.setKey(k);

			switch (k.getCode()) {
			case -98:
				this.engineMode = 1;
				break;
			case -95:
				this.engineMode = 2;
				break;
			case -78:
				this.engineMode = 0;
				break;

			}
			// リセット
			selectedIndex = 0;
			closeRequested = false;
			lastPoint.set(-1, -1);
		}

		/**
		 * Shows nothing unless a -78 key exists. The popup bottom is aligned with the keyboard's
		 * bottom: outside touch mode it is the keyboard's height, so its top equals the
		 * keyboard's. In touch mode it is four heights tall and rises three heights above.
		 */
		void showAt(int[] windowLoc) {
			DimmedPopupWindow panel = popup;
			if (host.getKeyByCode(-78) == null) {
				return;
			}

			int pw, ph;

			if (service.isPanelTouchMode()) {
				pw = getKeyWidth() * 3;
				ph = host.keyboardView.getHeight() * 4;
			} else {
				pw = columns * getKeyWidth();
				ph = host.keyboardView.getHeight();
			}

			panel.setWidth(pw);
			panel.setHeight(ph);
			int tx, ty;
			tx = windowLoc[0];
			ty = windowLoc[1] + host.keyboardView.getHeight() - ph;

			panel.showAtLocation(host.keyboardView, Gravity.NO_GRAVITY,
					tx, ty);
		}

		@Override
		public boolean onTouchEvent(MotionEvent me) {
			int x = (int) me.getX();
			int y = (int) me.getY() - popup.getHeight() * 3 / 4;
			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				host.createPopupMenu(service).onPress(null, x, y, null);
				break;

			case MotionEvent.ACTION_UP:
				host.createPopupMenu(service).onRelease(null, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				host.createPopupMenu(service).onSwipe(x, y);
				break;
			}
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			if (pressedIndex == Integer.MAX_VALUE) {
				return;
			}

			AtokKeyboardView container = host.keyboardView;
			int width = getWidth() / columns;
			int ty;
			int height;

			if (container.isInSipLayout()) {
				height = getKeyHeight();
				ty = container.getBottom() - height + container.getPaddingTop();
			} else if (!service.isPanelTouchMode()) {
				// Outside touch mode the leftover pixels of an uneven split go above the bottom
				// row: height 802 with 4 rows gives rows of 200 and a bottom row starting at 602.
				int containerHeight = container.getHeight();
				height = containerHeight / rows;
				ty = containerHeight % rows + (rows - 1) * height;
			} else {
				// rows is fixed at 4, so the modulo term is 0 and the bottom row starts three key
				// heights down.
				height = getKeyHeight();
				ty = rows * height % 4 + 3 * height;
			}

			rowHeight = height;

			int pressed = pressedIndex;
			int selected = selectedIndex;
			KeyPainter painter = this.painter;
			Resources res = getResources();
			final List<Drawable> icons = service.getDirectIcons(templateOrder.length);

			int size = icons.size();
			boolean isTenMode = host.mode.modeId == 3;
			String label;
			// drawing status bar ('Next' Key)
			if (closeRequested) {
				label = isTenMode ? res.getString(R.string.key_ic_hide_sip_tenkey) :
					res.getString(R.string.key_ic_hide_sip);
			} else {
				switch (engineMode) {
				case 1:
					if (isTenMode) {
						label = res.getString(R.string.key_ic_kanaeisu_tenkey);
					} else {
						label = res.getString(R.string.key_ic_kanaeisu);
					}
					break;
				case 2:
					if (!service.isPanelTouchMode()) {
						if (isTenMode) {
							label = res.getString(R.string.key_ic_postconvert_tenkey);
						} else {
							label = res.getString(R.string.key_ic_postconvert);
						}
						break;
					}
					// then default case.
				default:
					if (isTenMode) {
						label = res.getString(R.string.key_ic_change_sip_tenkey);
					} else {
						label = res.getString(R.string.key_ic_change_sip);
					}
				}
			}

			// Engine mode 0 draws the bottom row, the left column and the grid that belongs to the
			// pressed cell; modes 1 and 2 are handled after this block.
			if (engineMode != 1 && engineMode != 2) {
				if (pressed >= 0 && pressed < columns) {
					painter.drawKey(canvas, 0, ty, width, height, label, null,
							pressed == 0, // Status-bar
							false, false, null);

					final String pressText = (isTenMode) ? res
							.getString(R.string.key_ic_pictgraph_tenkey) : res
							.getString(R.string.key_ic_pictgraph);

					// Without emoji switching, cell 1 is never highlighted and is drawn with the
					// painter's last flag set.
					if (KeyboardWindowHelper.isEmojiSwitchAvailable(service)) {
						boolean hexUnicode = KeyboardWindowHelper
								.isUnicodeMode(service);

						if (hexUnicode) {
							painter.drawKey(
									canvas,
									width,
									ty,
									width,
									height,
									(isTenMode) ? res
											.getString(R.string.key_ic_unicode_tenkey)
											: res.getString(R.string.key_ic_unicode),
									null, pressed == 1, false, false, null);
						} else {
							painter.drawKey(canvas, width, ty, width, height, pressText,
									null, pressed == 1, false, false, null);
						}
					} else {
						painter.drawKey(canvas, width, ty, width, height, pressText,
								null, false, false, true, null);
					}

					painter.drawKey(canvas,
							width * 2, // Emoticon Mode
							ty,
							width,
							height,
							(isTenMode) ? res
									.getString(R.string.key_ic_emoticon_tenkey) : res
									.getString(R.string.key_ic_emoticon), null,
							pressed == 2, false, false, null);

					painter.drawKey(canvas,
							width * 3, // Symbol Mode
							ty,
							width,
							height,
							(isTenMode) ? res
									.getString(R.string.key_ic_symbol_tenkey) : res
									.getString(R.string.key_ic_symbol), null,
							pressed == 3, false, false, null);

					if (isFloating()) { // Tegaki Mode
						painter.drawKey(canvas, width * 4, ty, width, height,
										res.getString(R.string.key_ic_tegaki),
										null, false, false, true, null);
					} else {
						painter.drawKey(canvas, width * 4, ty, width, height,
										res.getString(R.string.key_ic_tegaki),
										null, pressed == 4,
										false, false, null);
					}
				}

				if (pressed == 0 || isSpecialRow(pressed)) {
					painter.drawKey(canvas, 0, ty, width, height,
							label, null, pressed == 0, false, false, null);// status-bar

					painter.drawKey(canvas, 0, ty - height, width, height,
							(isTenMode) ? res.getString(R.string.key_ic_mushroom_tenkey)
									: res.getString(R.string.key_ic_mushroom), null,
							pressed == mushroomKey, false, false, null);

					painter.drawKey(
							canvas,
							0,
							ty - height * 2, width, height,
							(isTenMode) ? res.getString(R.string.key_ic_template_tenkey)
									: res.getString(R.string.key_ic_template), null,
							pressed == templateKey, false, false, null);

					painter.drawKey(canvas, 0, ty - height * 3,
							width, height, res.getString(R.string.keyboard_change_window_code), null,
							pressed == codeKey, false, false, null);
				}
				// Cell 4 and the kana cell without emoji switching have no list, so the loop below
				// draws nothing for them.
				if (isKindRow(pressed)) {
					final HistoryManager.HistoryAccess list;
					final int[] kanaorder;
					if (pressed == 1) {
						boolean on = KeyboardWindowHelper.isEmojiSwitchAvailable(service);
						if (on) {
							if (KeyboardWindowHelper.isEmojiFirst(service)) {
								list = container.getPopupHelper(KeyboardType.K);
								kanaorder = kanaOrder;
							} else {
								list = container.getPopupHelper(KeyboardType.D);
								kanaorder = kanaOrder;
							}
						} else {
							list = null;
							kanaorder = null;
						}

					} else if (pressed == 2) {
						list = container.getPopupHelper(KeyboardType.SYMBOL_EMOTICON);
						kanaorder = emoticonOrder;
					} else if (pressed == 3) {
						list = container.getPopupHelper(KeyboardType.SYMBOL_GENERAL);
						kanaorder = symbolOrder;
					} else {
						list = null;
						kanaorder = null;
					}

					int len = list == null ? 0 : list.size();

					// Fills up to columns*(rows-1) entries column by column, bottom to top;
					// entries are shortened to 16 characters.
					for (int i = 0; i < columns * (rows - 1) && i < len; i++) {
						CharSequence s = list.get(i);
						if (s != null) {
							if (s.length() > 16) {
								s = s.subSequence(0, 16);
							}
						}

						// Rebuilds the same cell number that gridIndex inverts: entry 1 of
						// kanaOrder with 5 columns lands at column 1, row 2, cell 11.
						boolean selkeBTN = selected == kanaorder[i / (rows - 1)]
								+ (1 + i % (rows - 1)) * columns;
						painter.drawKeyFace(canvas, kanaorder[i / (rows - 1)]
								* width, ty - (1 + i % (rows - 1)) * rowHeight,
								width, rowHeight, s.toString(), null, selkeBTN,
								true, false, pressed == 1,
								pressed == 1 ? candidateViews[i] : null);
					}
				} else if (pressed == templateKey) {
					HistoryManager.HistoryAccess list = container
							.getPopupHelper(KeyboardType.SENTENCE_INPUT);
					int[] kanaorder = sentenceOrder;
					int len = list == null ? 0 : list.size();

					int gridNum = (columns - 1) / 2;

					// Each template spans two columns starting at columns 1 and 3, and counts as
					// selected on either half: entry 1 in sentenceOrder covers cells 13 and 14.
					for (int i = 0; i < rows * (columns - 1) / 2 && i < len; i++) {
						CharSequence s = list.get(i);
						if (s != null) {
							if (s.length() > 16) {
								s = s.subSequence(0, 16);
							}
						}

						int row = 1 + (i % gridNum) * 2;
						int col = kanaorder[i / gridNum];
						int index = col * columns + row;
						boolean selkeBTN = index <= selected && selected < index + 2;

						painter.drawKey(canvas, row * width, ty - col * rowHeight,
								width * 2, rowHeight, s.toString(), null,
								selkeBTN, true, false,
								SystemUtils.containsPrivateUseChar(s) ? candidateViews[i] : null);
					}
				} else if (pressed == mushroomKey) {
					int[] kanaorder = templateOrder;
					for (int i = 0; i < rows * (columns -1) && i < size; i++) {

						int row = 1 + i % (columns -1);
						int col = kanaorder[i / (columns -1)];
						final int index = col * columns + row;

						painter.drawKey(canvas, row * width, ty - col * rowHeight,
								width, rowHeight, null, icons.get(i),
								selected == index, true, false, null);
					}
				} else if (pressed == codeKey) {
					HistoryManager.HistoryAccess list = container
							.getPopupHelper(KeyboardType.CODE_LIST);
					int[] kanaorder = codeOrder;
					int len = list == null ? 0 : list.size();

					for (int i = 0; i < rows * (columns - 1) && i < len; i++) {
						CharSequence s = list.get(i);
						if (s != null) {
							if (s.length() > 16) {
								s = s.subSequence(0, 16);
							}
						}

						int row = 1 + i % (columns -1);
						int col = kanaorder[i / (columns -1)];
						final int index = col * columns + row;

						painter.drawKey(canvas, row * width, ty - col * rowHeight,
								width, rowHeight, s.toString(), null,
								selected == index, true, false,
								SystemUtils.containsPrivateUseChar(s) ? candidateViews[i] : null);
					}
				}
				return;
			}

			// Engine modes 1 and 2 show only the status key, a kana key outside touch mode, the
			// left-column direct-list key, and that key's icon grid.
			if (engineMode == 1) {
				painter.drawKey(canvas, 0, ty, width, height, label, null,
						pressed == 0, false, false, null);
			} else if (engineMode == 2) {
				painter.drawKey(canvas, 0, ty, width, height, label, null,
						pressed == 0, false, false, null);
			}
			if (pressed >= 0 && pressed < columns && !service.isPanelTouchMode()) {
				painter.drawKey(canvas, width, ty, width, height,
						res.getString(R.string.keyboard_change_window_kana),
						null, pressed == 1, false, false, null);
			}
			if (pressed == 0 || isSpecialRow(pressed)) {
				painter.drawKey(canvas, 0, ty - height, width, height,
						(isTenMode) ? res.getString(R.string.key_ic_mushroom_tenkey)
								: res.getString(R.string.key_ic_mushroom), null,
						pressed == mushroomKey, false, false, null);
				if (pressed == mushroomKey) {
					int[] kanaorder = templateOrder;
					for (int i = 0; i < rows * (columns -1) && i < size; i++) {

						int row = 1 + i % (columns -1);
						int col = kanaorder[i / (columns -1)];
						final int index = col * columns + row;

						painter.drawKey(canvas, row * width, ty - col * rowHeight,
								width, rowHeight, null, icons.get(i),
								selected == index, true, false, null);
					}
				}
			}
		}

		/**
		 * Shows hint text above the top row at the selected cell's x, or the pressed cell's x with
		 * no selection. An outside point clears the text.
		 */
		void updatePreview() {
			if (!popup.isShowing() || pressedIndex < 0)
				return;

			host.keyboardView.setPreviewEnabled(true);

			int pressed = pressedIndex;
			if (pressed >= keyCount) {
				host.keyboardView.notifyPreviewText(0, 0, "");
				return;
			}
			int selected = selectedIndex;

			Point c = selected == 0 ? centers[pressed] : centers[selected];
			int x = c.x - offset.x;
			// The last centre is in the top row, so this y is the top edge of the grid; offset.y
			// is always 0 for this left-anchored panel.
			int y = centers[centers.length - 1].y - rowHeight / 2;
			host.keyboardView.notifyPreviewText(x, y, labelFor());
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			draw(canvas);
		}

	}

	/**
	 * These static accessors let the nested panels reach the controller's private state and
	 * timers.
	 */
	private static BaseAtokInputMethodService getService(
			KeyPreviewController controller) {
		return controller.service;
	}

	private static AtokBaseKeyboard getHost(
			KeyPreviewController controller) {
		return controller.host;
	}

	private static Handler getDismissHandler(
			KeyPreviewController controller) {
		return controller.dismissHandler;
	}

	private static Handler getHideHandler(KeyPreviewController controller) {
		return controller.hideHandler;
	}

	/**
	 * Shows immediately if not already showing; panels call it from their drags.
	 */
	private static void runShowPanel(KeyPreviewController controller) {
		controller.showPanel();
	}

	/**
	 * Starts the hide countdown; it does not close the panel.
	 */
	private static void runHidePanel(KeyPreviewController controller) {
		controller.scheduleHide();
	}

	private static boolean isDragged(KeyPreviewController controller) {
		return controller.dragged;
	}

}
