/*
 * Shows a single row of icon buttons above the keyboard, each bound to an action on the keyboard
 * or the input method service. The item list is fixed in allItems, and the constructor and
 * refreshItems drop the voice typing entry unless voice typing is enabled. setItems then builds a
 * new ToolbarAdapter and sets the grid's span count to the item count, so each button gets its own
 * column. When the width changes, onLayout lowers the number of visible slots, and resolveItem
 * maps each slot to an item. A tap resolves its slot to an item and runs execute; any nonzero
 * result is sent as a key through the keyboard's touch handler.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics2.Analytics;

import com.taltero.mobile.core.common.FeedbackHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.theme.ThemeSelectionActivity;
import com.taltero.mobile.core.view.GrayoutHost;
import com.welralin.atokmobile2.pv.service.R;

import java.util.Arrays;
import java.util.List;

/**
 * tool bar for keyboard.
 */
public class AtokToolbar extends RecyclerView implements GrayoutHost {
    /**
     * A vertical grid whose span count is kept equal to the number of shown slots, so every item
     * sits in one row.
     */
    private final GridLayoutManager layoutManager;
    private ToolbarAdapter adapter;
    private AtokKeyboardView keyboardView;
    /**
     * Overlay color painted over the toolbar in draw; 0 means no overlay.
     */
    private int grayoutColor = 0;
    /**
     * Whether the voice typing item is in the current list; resolveItem reads it to choose what
     * the second-to-last slot shows.
     */
    private boolean allItemsVisible = true;
    /**
     * A single popup, reused to show an item's label while its button is held down.
     */
    private final KeyPreviewPopup tooltip;
    /**
     * Every toolbar item in display order. execute returns 0 for no key, or a key code that
     * performItemAction sends after the action has run.
     */
    private final ToolbarItem[] allItems = new ToolbarItem[]{
            new ToolbarItem(R.string.pictograph,
                    R.drawable.ic_toolbar_emoji) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    // canChangePanel shows a toast and returns true when no panel is selected, so
                    // nothing is sent in that case.
                    if (canChangePanel(atok)) {
                        return 0;
                    }
                    int mode = atok.mode.id;
                    // Modes 12 and 7 send a fixed key; every other mode returns the value read
                    // from KeyboardWindowHelper.
                    if (mode == 12 || mode == 7) {
                        return -78;
                    } else {
                        int keyboardColor = KeyboardWindowHelper.getKeyboardColor(BaseAtokInputMethodService.getInstance());
                        return keyboardColor;
                    }
                }
            },
            new ToolbarItem(R.string.key_prev_change_panel,
                    R.drawable.ic_toolbar_panels) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    if (canChangePanel(atok)) {
                        return 0;
                    }
                    Rect rt = new Rect();
                    // Asks the touch handler to show its preview, passing an empty rectangle and
                    // index 0.
                    getListener().showPreviewAt(rt, 0);
                    return 0;
                }
            },
            new ToolbarItem(R.string.setting_theme,
                    R.drawable.ic_toolbar_theme) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    openThemeSelection();
                    return 0;
                }
            },
            new ToolbarItem(R.string.menu_register_word,
                    R.drawable.ic_toolbar_regsiter_word) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    // Closes any open theme selection before the returned key is sent.
                    sendFinishBroadcast();
                    return -72;
                }
            },
            new ToolbarItem(R.string.adjuster_menu_title,
                    R.drawable.ic_toolbar_adjuster) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    // Opens the height adjuster popup and logs that the toolbar opened it.
                    BaseAtokInputMethodService.getInstance().getKeyboardPopupHost().setHeightAdjusterVisible(true);
                    Analytics.getInstance().logAdjusterOpened("toolbar");
                    return 0;
                }
            },
            new ToolbarItem(R.string.key_prev_atok,
                    R.drawable.ic_toolbar_settings) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    atok.showMenuPopup();
                    return 0;
                }
            },
            new ToolbarItem(R.string.voice_typing,
                    R.drawable.ic_toolbar_voice_typing) {
                @Override
                public int execute(AtokBaseKeyboard atok) {
                    keyboardView.openSettings();
                    return 0;
                }
            }
    };

    /**
     * Sends a local broadcast with the same action openThemeSelection uses to close a theme
     * selection that is showing. It is delivered only within this app's process.
     */
    private void sendFinishBroadcast() {
        Intent intent = new Intent("ATOK_ThemeSelectionActivity_ACTION_FINISH");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Computes the horizontal center of an item.
     *
     * @param measuredWidth - width of the toolbar in pixels.
     * @param pos - the index of the item.
     * @param pixelsTotal - the number of visible items.
     * @return
     *      Center position of item in pixels. x from the left of [this] RecyclerView.
     */
    public static float computeOffsetRatio(int measuredWidth, int pos, int pixelsTotal) {
        // Splits the width into pixelsTotal equal slots and returns the middle of slot pos. For
        // example, width 700, pos 2 and 7 slots give 100 * 2.5 = 250.
        return ((float)measuredWidth) / pixelsTotal * (pos + 0.5f);
    }

    /**
     * Each slot needs 1.5 times the adjuster height dimension. The result is how many such slots
     * fit, capped at defaultColumnCount and never below 4. For example, a 40px dimension gives
     * 60px slots: width 300 yields 5, and width 180 yields 3, which is raised to 4.
     */
    public static int computeVisibleColumns(Resources resources, int measuredWidth, int defaultColumnCount) {
        int space = (int) (resources.getDimension(R.dimen.sip_adjuster_height) * 1.5);
        return Math.max(4, Math.min(measuredWidth / space, defaultColumnCount));
    }

    @Override
    public View getMainView() {
        return this;
    }

    /**
     * Pairs a label and icon resource with an action; labelRes also identifies the item, as
     * getVisibleItems filters on it.
     */
    public static abstract class ToolbarItem {
        int labelRes;
        int iconRes;
        public ToolbarItem(int label, int icon) {
            this.labelRes = label;
            this.iconRes = icon;
        }

        public abstract int execute(AtokBaseKeyboard atok);
    }
    
    /**
     * With showAll false, returns a new array without the voice typing item, so 7 items become 6;
     * with true, returns the allItems array itself.
     */
    public ToolbarItem[] getVisibleItems(boolean showAll) {
        if (showAll)
        {
            return allItems;
        }
        ToolbarItem[] vitems = Arrays.stream(allItems)
                .filter(item -> item.labelRes != R.string.voice_typing)
                .toArray(ToolbarItem[]::new);
        return vitems;
    }

    /**
     * True only when voice typing is turned on in the input settings and the voice input method is
     * enabled.
     */
    public boolean shouldShowAllItems() {
        BaseAtokInputMethodService inputService = BaseAtokInputMethodService.getInstance();
        return inputService.getInputSettings().isUseVoiceTyping()
                && inputService.isVoiceImeEnabled();
    }

    /**
     * allItemsVisible is updated before the rebuild because resolveItem reads it when the new
     * adapter binds.
     */
    public void refreshItems() {
        allItemsVisible = shouldShowAllItems();
        setItems(getVisibleItems(allItemsVisible));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a size change re-derives the slot count, from the new width and the full item
        // count.
        if (changed) {
            final int w = r - l;
            Resources res = getResources();
            int newItemCount = computeVisibleColumns(res, w, adapter.countItems());
            if (adapter.getVisibleCount() != newItemCount) {
                adapter.setVisibleCount(newItemCount);
                adapter.notifyDataSetChanged();
                setVisibleNum(newItemCount);
                // Lays out again so the new span count and item count take effect in this same
                // pass.
                layout(l, t, r, b);
            }
            invalidate();
        }
    }

    public AtokToolbar(Context context, AtokKeyboardView atok) {
        super(context);

        // Starts with one span; setItems replaces it with the item count.
        this.layoutManager = new GridLayoutManager(context, 1);
        this.layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        this.keyboardView = atok;
        tooltip = new KeyPreviewPopup(context, this);
        // The initial item set depends on the voice typing settings at construction time.
        allItemsVisible = shouldShowAllItems();
        setItems(getVisibleItems(allItemsVisible));
    }

    @Override
    public View getAppearanceView() {
        return this;
    }

    private void openThemeSelection() {
        if (BaseAtokInputMethodService.getInstance().isThemeSelectionShowing()) {
            // Theme selection is already open: close it.
            sendFinishBroadcast();
        }
        else {
            Intent intent = new Intent(getContext(), ThemeSelectionActivity.class);
            // NEW_TASK lets the activity start from a context that is not an Activity. CLEAR_TOP
            // reuses an instance already in the task and finishes the activities above it.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tells the theme screen it was opened from the toolbar.
            intent.putExtra("screen_from", "toolbar");
            getContext().startActivity(intent);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The grayout is painted after the children so it covers the buttons.
        super.draw(canvas);
        int color = grayoutColor;
        if (color != 0) {
            canvas.drawColor(color);
        }
    }

    public void onThemeChanged(ThemeColors colors) {
        // Rebinding makes bindItem read the current theme colors from the input settings.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setGrayoutColor(int color) {
        // Redraws only when the color actually changes.
        if (grayoutColor != color) {
            grayoutColor = color;
            invalidate();
        }
    }

    private com.taltero.mobile.core.keyboard.KeyboardTouchHandler getListener() {
        // Fetches the keyboard's touch handler through createPopupMenu on each call, using the
        // current service instance.
        return keyboardView.getAtokKeyboard().createPopupMenu(BaseAtokInputMethodService.getInstance());
    }

    public void setItems(ToolbarItem[] items) {
        // A fresh adapter is built on every call, so visibleCount resets to the full item count
        // until a later size change in onLayout lowers it.
        adapter = new ToolbarAdapter(getContext(), Arrays.asList(items), new ItemClickListener() {
            @Override
            public void onItemClick(ToolbarItem item) {
                performItemAction(item);
            }
        });
        setAdapter(adapter);
        // One span per item keeps every item in a single row.
        setVisibleNum(items.length);
        adapter.notifyDataSetChanged();
    }

    public void setVisibleNum(int items) {
        layoutManager.setSpanCount(items);
    }

    /**
     * Runs the item's action first, then sends the returned key if it is nonzero. A null item,
     * which comes from an out-of-range slot, does nothing.
     */
    private void performItemAction(ToolbarItem item) {
        if (item == null) {
            return;
        }
        AtokBaseKeyboard atok = keyboardView.getAtokKeyboard();
        int key = item.execute(atok);
        if (key != 0) {
            getListener().sendKey(key);
        }
    }

    /**
     * Returns true after a long toast when no panel is selected; callers then return 0 and send
     * nothing.
     */
    private boolean canChangePanel(AtokBaseKeyboard atok) {
        if (!atok.isPanelSelected()) {
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toolbar_cant_change_panel), Toast.LENGTH_LONG);
            toast.show();
            return true;
        }
        else {
            return false;
        }
    }

    interface ItemClickListener {
        void onItemClick(ToolbarItem item);
    }

    /**
     * Adapts the item list to at most visibleCount slots, using resolveItem to decide which item
     * each slot shows.
     */
    class ToolbarAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final List<ToolbarItem> items;
        private final ItemClickListener listener;
        private final Context context;
        /**
         * Number of slots shown; it starts at the full list size and onLayout lowers it.
         */
        private int visibleCount;

        ToolbarAdapter(Context context, List<ToolbarItem> items, ItemClickListener clickListener) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.listener = clickListener;
            this.visibleCount = items.size();
        }

        /**
         * Leading slots show items in order, and hidden items are taken from the middle of the
         * list. With 7 items and 5 slots, hiddenCount is 2. Slots 0 to 2 show items 0 to 2. Slot 3
         * would map to item 5, but the special case shows item 4. Slot 4 shows item 6. Without the
         * voice item, 6 items in 5 slots map slot 3 to item 4 and slot 4 to item 5. Returns null
         * for an index outside the list.
         */
        private ToolbarItem resolveItem(int index, boolean isDown) {
            if (isValidIndex(index)) {
                int itemSize = items.size();
                // Zero when every item fits, in which case each slot maps to its own index.
                int hiddenCount = itemSize - visibleCount;
                // The last two visible slots show items from the end of the list.
                if (visibleCount - 2 <= index) {
                    if (allItemsVisible && hiddenCount != 0 && index + hiddenCount == 5) {
                        return items.get(4);
                    }
                    else {
                        return items.get(index + hiddenCount);
                    }
                } else {
                    return items.get(index);
                }
            } else {
                return null;
            }
        }

        private int countItems() {
            return items != null ? items.size() : 0;
        }

        void setVisibleCount(int count) {
            this.visibleCount = count;
        }

        int getVisibleCount() {
            return this.visibleCount;
        }

        private boolean isValidIndex(int position) {
            return items != null && position >= 0 && position < items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Treats a menu item's id as a slot index and resolves it the same way as a tap.
             */
            private final MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int index = item.getItemId();
                    listener.onItemClick(resolveItem(index, false));
                    return true;
                }
            };

            LinearLayout backgroundView;
            AppCompatImageButton imageButton;

            ViewHolder(View view) {
                super(view);
                backgroundView = view.findViewById(R.id.backgroundView);
                imageButton = view.findViewById(R.id.imageButton);
            }
        }

        private void showTooltipAt(int position) {
            final View view = AtokToolbar.this;
            // Centers the label horizontally over the slot; a y of 0 is the toolbar's top.
            final float x_offset = computeOffsetRatio(view.getWidth(), position, visibleCount);
            ToolbarItem item = resolveItem(position, true);
            tooltip.showLabel(view, (int)x_offset, 0,
                    getResources().getString(item.labelRes));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.toolbar, /*root*/parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            // Caps the count at visibleCount so only the slots that fit are bound.
            return items != null ? Math.min(items.size(), visibleCount) : 0;
        }

        public void bindItem(final ViewHolder holder, final int position) {
            final int index = position;
            final AppCompatImageButton button = holder.imageButton;

            int backgroundColor = 0;
            // The check uses the raw position, but the icon comes from the resolved item, which
            // can lie later in the list.
            if (items != null && items.size() > position && items.get(position) != null) {
                ToolbarItem item = resolveItem(index, true);
                button.setImageResource(item.iconRes);

                BaseAtokInputMethodService target = BaseAtokInputMethodService.getInstance();

                ThemeColors colors = target.getInputSettings().getThemeColors();
                int alpha = 0xFF;
                button.setColorFilter(colors.foregroundColor);
                if (!colors.isBackgroundTransparent()) {
                    // Over an opaque theme background, the icon is drawn at 170 of 255 alpha and
                    // the slot takes that background. A transparent theme keeps full alpha and a
                    // background of 0.
                    alpha = 0xFF * 2 / 3;
                    backgroundColor = colors.getBackgroundColor();
                }
                button.setImageAlpha(alpha);

                holder.backgroundView.setBackgroundColor(backgroundColor);
            }

            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            // The adapter position is read at touch time, since the position bound
                            // earlier can be stale after the list changes.
                            int position = holder.getAdapterPosition();
                            if (isValidIndex(position)) {
                                // Show the item's label as a tooltip and give tap feedback.
                                showTooltipAt(position);
                                FeedbackHelper.playTapFeedback(BaseAtokInputMethodService.getInstance().getInputSettings());
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Releasing or cancelling the touch hides the label.
                            tooltip.dismiss();
                            break;
                        default: break;
                    }
                    // Returning false leaves the event unconsumed, so the button's click listener
                    // still fires on release.
                    return false;
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (items != null) {
                        int position = holder.getAdapterPosition();
                        if (isValidIndex(position)) {
                            // The click uses the same slot-to-item mapping as the tooltip, so the
                            // label shown matches the action run.
                            listener.onItemClick(resolveItem(position, true));
                        }
                    }
                }
            });
        }
    }
}
