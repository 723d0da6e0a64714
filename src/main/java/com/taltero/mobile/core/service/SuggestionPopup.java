/*
 * Shows a popup for one conversion candidate. In it the user can step through letter-case variants
 * of the word, commit one of them, remove the candidate or open it in ATOK Direct, and browse tabs
 * of engine notes and web-dictionary results. The constructor classifies the word's case, builds
 * the variant list and adds the engine tabs, plus a loading tab when dictionary tabs are
 * requested. SearchTask then fetches the key-to-label map and rebuilds the tabs, one per matching
 * dictionary key. Choosing a dictionary tab through onTabChanged starts one DetailLoadTask for it,
 * and showSearchResults fills the tab ten items per page, ending with an entry that loads the next
 * page. Tab content views are found by tab position, so each tab's content must be attached in tab
 * order.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics2.Analytics;
import analytics2.EventHolder;
import analytics2.SatisfactionPrefs;
import dicstate.DicRecord;
import dicstate.DicStateItem;
import app.net.ApiResult;
import app.torvilix.ErrorMessages;
import app.torvilix.PageResult;
import app.torvilix.ScreenUtils;
import torvilix.TorviLixItem;
import torvilix.TorviLixPopup;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.PoolTask;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.common.TintedStateListDrawable;
import com.taltero.mobile.core.keyboard.TypefaceCache;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.TabTitleTextView;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.candidateview2.CandidateList;
import com.welralin.candidateview2.CandidateStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Popup for a candidate, allowing case variants to be cycled and (in
 * web-dictionary mode) showing dictionary search results pulled from TorviLix,
 * plus candidate information and proofreading notes from the ATOK engine.
 */
public final class SuggestionPopup extends DimmedPopupWindow implements
        View.OnClickListener, TabHost.OnTabChangeListener, View.OnKeyListener
{
    /** Optional tab showing candidate information from ATOK engine. */
    private TabSpec candidateTabSpec = null;

    /** Optional tab showing correction explanation from ATOK engine. */
    private TabSpec readingTabSpec = null;

    /** Collected dictionary metadata: key → label (populated after remote search). */
    private HashMap labelMap;

    /** Maps dictionary key → DicStateItem. */
    private HashMap tabMap;

    /** Case variant currently displayed. */
    private int variantIndex;

    /**
     * The list the candidate came from; commitSelection searches it by full text for a candidate
     * equal to the chosen variant, or reads its source text.
     */
    private final CandidateList candidates;
    /**
     * The selected candidate's text: the source of every case variant, the word sent to the
     * dictionary search and the text handed to ATOK Direct.
     */
    private final String text;
    /**
     * Position of the candidate in candidates; used to select it when the original form is
     * committed and to remove it.
     */
    private final int candidateIndex;
    /** ID: "Remove" */
    private final Button removeButton;
    /**
     * Shows the current case variant; switchVariant replaces its text and slides it into place.
     */
    private final TextView textView;
    /** ID: "arrowLeft" */
    private final ImageView arrowLeft;
    /** ID: "arrowRight" */
    private final ImageView arrowRight;
    /**
     * Opens the candidate text in ATOK Direct; styleButtons gives it the shared tinted icon.
     */
    private final ImageButton atokDirectButton;
    /** ID: "tabhost" */
    private TabHost tabHost;
    /** ID: "contentscroll" */
    private ScrollView contentScroll;
    /**
     * Case class from classifyCase, or -1 when the word has no ASCII letter; buildVariants and
     * variantSlots both switch on it, so their cases must stay in step.
     */
    private final int wordMode;
    /**
     * Case variants in the order the arrows step through them; holds only the word itself when
     * wordMode is -1.
     */
    private final String[] variants;

    private final BaseAtokInputMethodService service;
    private final Button decideButton;
    /**
     * Horizontal padding in pixels for engine-note text and dictionary item views.
     */
    final int outlinePadding;
    /**
     * Guards the single call to tabHost.setup(), which has to run before the first tab is added.
     */
    private boolean tabsSetup = false;
    /**
     * Text colors for dictionary item views, built in applyTheme: the selected color while
     * pressed, the normal color otherwise.
     */
    private ColorStateList textColors;
    /**
     * Template for item and tab-content backgrounds; each view gets its own copy from the constant
     * state so pressed and focused states stay per view.
     */
    private Drawable focusBackground;

    /**
     * While true, onTabChanged ignores tab switches, so the selections made while tabs are built
     * start no loads; only SearchTask's result handler clears it, so it stays true when no search
     * runs.
     */
    private boolean suppressTabChange = true;
    /**
     * Tab title currently widened; onTabChanged shrinks it again when another tab is chosen, and
     * loadItemDetail reads its tag and page index.
     */
    private TabTitleTextView selectedTab;
    /**
     * Position of selectedTab, used to clear the right-selecting mark on the tab to its left when
     * the selection moves.
     */
    private int selectedTabIndex;
    /**
     * Dictionary keys whose first page has already been requested, so coming back to a tab does
     * not load it again; created only when dictionary tabs are shown.
     */
    private Set loadedKeys;
    /**
     * Dictionary keys, in TorviLix list order, for which the search returned a label; each becomes
     * one dictionary tab.
     */
    private ArrayList pendingKeys;

    /**
     * Defers starting load tasks until the current click or tab change has been handled.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Constructs a SuggestionPopup.
     *
     * @param bais          the input service instance
     * @param candidateList the current candidate list
     * @param text          the text of the selected candidate
     * @param index         the index of the selected candidate in the list
     * @param showTabs      whether to search the web dictionaries and show their tabs
     */
    SuggestionPopup(BaseAtokInputMethodService bais,
            CandidateList candidateList, String text, int index,
            boolean showTabs)
    {
        super(bais);
        service     =
                bais;
        candidates  =
                candidateList;
        this.text   = text;
        candidateIndex      =
                index;

        // The candidate style supplies the pixel text sizes and theme colors for every tab and
        // item view.
        CandidateStyle style =
                bais.getInputSettings().getCandidateView();
        LayoutInflater inflater =
                LayoutInflater.from(bais);
        View view = inflater.inflate(R.layout.popup_suggestion, null);
        // Read before the tabs are built, since createTabSpec and DetailLoadTask use it for
        // content padding.
        outlinePadding =
                bais.getResources().getDimensionPixelSize(
                        R.dimen.popup_outline_padding);
        setContentView(view);

        textView = (TextView) view.findViewById(R.id.Text);
        textView.setText(text);
        arrowLeft = (ImageView) view.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(this);
        arrowRight = (ImageView) view.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(this);

        decideButton =
                (Button) view.findViewById(R.id.Decide);
        removeButton =
                (Button) view.findViewById(R.id.Remove);
        atokDirectButton =
                (ImageButton) view.findViewById(R.id.AtokDirect);
        tabHost =
                (TabHost) view.findViewById(R.id.tabhost);
        contentScroll =
                (ScrollView) view.findViewById(R.id.contentscroll);
        decideButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        atokDirectButton.setOnClickListener(this);

        // Apply the theme
        applyTheme(view, style, bais.getInputSettings().getThemeColors());

        // applyTheme has already built focusBackground, which createTabSpec copies for every tab's
        // content, so the theme must be applied before any tab is created. Engine notes come
        // first, so the candidate-information tab, when present, is tab 0 and the proofreading tab
        // follows; a null or empty result adds no tab.
        String[] predictions = loadPredictions(index);
        if (predictions != null && predictions.length > 0) {
            // Setup is done lazily so that a popup without tabs never configures the TabHost.
            ensureTabsSetup();

            // The record only carries the tab title; onTabChanged recognizes the engine tabs by
            // this title and never loads details for them.
            DicRecord record = new DicRecord(false, "",
                    "候補情報", "", "");
            DicStateItem item =
                    DicStateItem.fromRecord(record, null);
            // The first line returned by the engine becomes the bracketed heading of the tab text.
            TabSpec spec = createTabSpec(item, style, predictions);
            tabHost.addTab(spec);
            // Kept so SearchTask can add this tab again after it clears all tabs.
            candidateTabSpec = spec;
        }

        String[] explanations = loadCandidates(index);
        if (explanations != null && explanations.length > 0) {
            ensureTabsSetup();

            DicRecord record = new DicRecord(false, "",
                    "校正支援解説", "", "");
            DicStateItem item =
                    DicStateItem.fromRecord(record, null);
            TabSpec spec = createTabSpec(item, style, explanations);
            tabHost.addTab(spec);
            // Kept for the same reason as candidateTabSpec: SearchTask re-adds it after clearing
            // the tabs.
            readingTabSpec = spec;
        }

        if (showTabs) {
            loadedKeys = new HashSet();
            ensureTabsSetup();

            TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.setBackgroundColor(Color.TRANSPARENT);
            tabWidget.setDividerDrawable(null);

            pendingKeys = new ArrayList();
            ArrayList dicList = bais
                    .getTorviLixList();
            // Supplies the DicStateItem that titles each dictionary tab; SearchTask looks it up by
            // key.
            tabMap = bais.getCloudDicStates();

            // A placeholder tab titled with the loading text; SearchTask removes it once the
            // search has returned.
            String tabName = bais.getResources().getString(
                    R.string.torvilix_message_tab_loading);
            DicRecord record = new DicRecord(false, "",
                    tabName, "", "");
            DicStateItem item =
                    DicStateItem.fromRecord(record, null);
            // Null messages make createTabSpec fill the content with the loading text.
            TabSpec spec = createTabSpec(item, style, null);

            tabHost.addTab(spec);
            // Without a TorviLix token no search starts. The loading tab shows the token message and
            // the update-dictionary hint instead.
            if (bais.isTorviLixTokenMissing()) {
                // Selecting the last tab, the placeholder, attaches its content view, so
                // getCurrentView below returns that tab's container.
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount() - 1);
                TabTitleTextView currentTabView =
                        (TabTitleTextView) tabHost
                                .getCurrentTabView();
                currentTabView
                        .setText(bais
                                .getResources()
                                .getString(
                                        R.string.torvilix_message_get_token));
                LinearLayout layout =
                        (LinearLayout) tabHost
                                .getCurrentView();
                // The first child is the text view createTabSpec put into the container.
                TextView textView0 =
                        (TextView) layout.getChildAt(0);
                textView0
                        .setText(bais
                                .getResources()
                                .getString(
                                        R.string.torvilix_message_update_dic));
            } else {
                // The search takes no parameters; SearchTask searches for the candidate text
                // directly.
                new SearchTask(dicList, style)
                        .executeOnPool(new String[0]);
            }

            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is in pixels, matching the style's
            // sizes.
            TextView widthAdjuster =
                    (TextView) view
                            .findViewById(R.id.width_adjuster);
            widthAdjuster
                    .setTextSize(0, style.normalTextSize);

            // The event is sent for every popup that shows dictionary tabs, whether or not a
            // search actually starts.
            Analytics analytics = Analytics.getInstance();
            EventHolder event = new EventHolder(
                    Analytics.EventType.USE_CLOUD_SERVICE);
            analytics.addParam(event, "service_name",
                    "cloud_torvilix");
            analytics.sendEvent(event);
            SatisfactionPrefs.setCloudServiceUsed(bais,
                    true);
        } else if ((predictions == null || predictions.length == 0)
                && (explanations == null || explanations.length == 0))
        {
            ((LinearLayout) view).removeView(tabHost);

            // With the tab host removed, the button row gets side and bottom padding so it does
            // not sit against the popup edge.
            int padding = bais.getResources()
                    .getDimensionPixelSize(
                            R.dimen.popup_padding);
            View buttonParent =
                    view.findViewById(R.id.ButtonParent);
            buttonParent
                    .setPadding(padding, 0, padding, padding);
        }

        // Selecting tab 0 attaches its content view; suppressTabChange is still true, so no load
        // starts here.
        if (tabsSetup) {
            tabHost.setCurrentTab(0);

            TextView widthAdjuster =
                    (TextView) view
                            .findViewById(R.id.width_adjuster);
            widthAdjuster
                    .setTextSize(0, style.normalTextSize);
        }

        char[] characters = text.toCharArray();
        wordMode = classifyCase(characters);
        if (wordMode != -1) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
            variants = buildVariants(wordMode, characters);

            // Starts at the original word: "Abc" (class 4) gives {"abc", "Abc", "ABC"} at index 1,
            // so both arrows stay visible, while "abc" (class 3) starts at 0 and hides the left
            // arrow.
            variantIndex = variantSlots(wordMode);
            if (variantIndex == 0) {
                arrowLeft.setVisibility(View.INVISIBLE);
            } else if (variantIndex == variants.length - 1) {
                arrowRight.setVisibility(View.INVISIBLE);
            }
        } else {
            // For -1 the array holds only the word, and variantSlots gives 0 too, so
            // commitSelection selects the candidate directly.
            variants = buildVariants(wordMode, characters);
            variantIndex = 0;
        }
    }

    /**
     * Creates or returns a ViewGroup that acts as the tab's contents.
     */
    private static class LinearTabContentFactory implements TabContentFactory {
        /**
         * The same container is returned for every tag, so the views added to it before addTab
         * become that tab's content.
         */
        private final LinearLayout container;

        LinearTabContentFactory(Context context) {
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
        }

        /**
         * Returns the container backing the tab's contents.
         */
        View getContainer() {
            return container;
        }

        @Override
        public View createTabContent(String tag) {
            return container;
        }
    }

    /**
     * Applies the theme's background, text color and typeface to the popup
     * buttons; image buttons get the tinted ATOK Direct icon.
     */
    public static void styleButtons(Context context, View[] buttons,
            ThemeColors theme, Typeface typeface)
    {
        // Each array is one state set; a negative attribute means the state must be absent.
        int[] statePressed = new int[] {
            android.R.attr.state_pressed
        };
        int[] stateNotSelected = new int[] {
            -android.R.attr.state_selected
        };
        int[] stateNotEnabled = new int[] {
            -android.R.attr.state_enabled
        };

        Drawable background = theme.getBackgroundDrawable(context);
        boolean first = true;
        Drawable tintedDrawable = null;
        for (View button : buttons) {
            // The first button takes the theme drawable itself, later ones a fresh drawable from
            // its constant state, so each button keeps its own pressed state.
            if (first) {
                button.setBackground(background);
                first = false;
            } else {
                button.setBackground(background.getConstantState()
                        .newDrawable());
            }
            if (button instanceof Button) {
                ((Button) button).setTextColor(theme.buttonTextColor);
                if (typeface != null) {
                    ((Button) button).setTypeface(typeface);
                }
            } else if (button instanceof ImageButton) {
                // One tinted drawable is built lazily and shared by every image button passed in.
                if (tintedDrawable == null) {
                    TintedStateListDrawable colorDrawable =
                            new TintedStateListDrawable();

                    tintedDrawable = colorDrawable;
                    PorterDuff.Mode porterDuffMode = PorterDuff.Mode.SRC_ATOP;
                    // The disabled tint is the bitwise AND of the icon and text colors, channel by
                    // channel; for example 0xFF808080 & 0xFFFFFF00 gives 0xFF808000.
                    PorterDuffColorFilter filterNotEnabled = new PorterDuffColorFilter(
                            theme.iconColor & theme.textColor,
                                    porterDuffMode);
                    // Each state gets its own mutated copy of the icon, so the three color filters
                    // do not act on one shared drawable.
                    colorDrawable.addTintedState(
                            stateNotEnabled,
                            ContextCompat
                                    .getDrawable(context,
                                            R.drawable.atokdirect_p)
                                    .mutate(),
                                    filterNotEnabled);

                    PorterDuffColorFilter filterPressed =
                            new PorterDuffColorFilter(theme.accentColor,
                                    porterDuffMode);
                    colorDrawable.addTintedState(
                            statePressed,
                            ContextCompat
                                    .getDrawable(context,
                                            R.drawable.atokdirect_p)
                                    .mutate(),
                                    filterPressed);

                    PorterDuffColorFilter filterNormal =
                            new PorterDuffColorFilter(theme.textColor,
                                    porterDuffMode);
                    colorDrawable.addTintedState(
                            stateNotSelected,
                            ContextCompat
                                    .getDrawable(context,
                                            R.drawable.atokdirect_p)
                                    .mutate(),
                                    filterNormal);
                }
                ImageButton imageView = (ImageButton) button;
                // Padding is cleared so the icon fills the button.
                imageView.setPadding(0, 0, 0, 0);
                imageView.setImageDrawable(tintedDrawable);
            }
        }
    }

    /**
     * Replaces the loading entry of a dictionary tab with the fetched items,
     * an error message, or a "load next items" entry when more are available.
     */
    private void showSearchResults(TabWidget tabWidget,
            TabTitleTextView title, ApiResult result, int itemPadding)
    {
        // Marks the tab as having received content, whether results or an error.
        title.setHasContent(true);
        // The tab's position in the widget is also its content's position in the tab content view,
        // since each tab was selected right after it was added.
        int index = tabWidget.indexOfChild(title);
        LinearLayout contentView =
                (LinearLayout) tabHost.getTabContentView()
                        .getChildAt(index);
        int wordIndex = title.getWordIndex();
        // Each page holds ten items, and the placeholder for the next page sits right after the
        // earlier ones: page 0 at 0, page 1 at 10, page 2 at 20. It is removed before results are
        // inserted in its slot.
        int removeIndex = wordIndex * 10;
        contentView.removeViewAt(removeIndex);

        final Integer errorCode = (Integer) result.status;
        // result.status is an error code, 0 on success; on success result.value holds a PageResult.
        if (errorCode != 0) {
            CandidateStyle style =
                    service.getInputSettings()
                            .getCandidateView();
            // On an error the status code is mapped to a message, which is put at the top of the
            // tab content and logged together with the code.
            TextView newContent = new TextView(service);
            newContent.setTextSize(0, style.normalTextSize * 0.8F);
            newContent.setBackground(ContextCompat.getDrawable(
                    service, R.drawable.popup_content));

            newContent.setPadding(itemPadding, 5, itemPadding, 5);
            String message =
                    ErrorMessages.getNetworkErrorMessage(service,
                            errorCode);
            newContent.setText(message);
            newContent.setTextColor(style.theme.normalTextColor);
            contentView.addView(newContent, 0);

            Analytics.getInstance().logError(
                    Analytics.EventType.ERROR_USE_TORVILIX, message,
                    Long.valueOf(errorCode));
        } else {
            PageResult pageResult = (PageResult) result.value;
            ArrayList resultList = pageResult.getResults();
            int resultCount = resultList.size();
            for (int resultIndex = 0; resultIndex < resultCount; resultIndex++) {
                // Only the very first item of the tab is built without the divider line above it.
                boolean isFirstItemOnFirstPage =
                        resultIndex == 0 && wordIndex == 0;
                TorviLixItem item = (TorviLixItem) resultList.get(resultIndex);
                TextView textView =
                        createItemView(isFirstItemOnFirstPage, item,
                                itemPadding);

                // Items fill the slots from removeIndex on; a second page of ten goes to positions
                // 10 to 19.
                contentView.addView(textView, resultIndex + removeIndex);
                // A single result is stretched to the full tab height.
                if (resultCount == 1) {
                    textView.getLayoutParams().height =
                            ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // The last item hands focus down to the decide button.
                if (resultIndex == resultCount - 1) {
                    textView.setNextFocusDownId(decideButton.getId());
                }
            }
            int total = pageResult.getTotal();
            // Items now shown in the tab: the earlier pages plus this one.
            int size = resultCount + removeIndex;
            // Example: total 25 and a first page of 10 give size 10, remaining 15, and the entry
            // offers 10; after the second page size is 20 and it offers 5; after the third, size
            // is 25 and no entry is added.
            if (size < total) {
                CandidateStyle style =
                        service.getInputSettings()
                                .getCandidateView();
                // The load-next entry has no tag, so onClick treats a click on it as a request for
                // the next page, not as a dictionary item.
                TextView button = new DividerTextView(service);
                button.setTextSize(0, style.normalTextSize * 0.8F);
                button.setBackground(ContextCompat
                        .getDrawable(service, R.drawable.popup_content));
                button.setOnClickListener(this);
                button.setPadding(itemPadding, 5, itemPadding, 5);
                int remaining = total - size;
                int pageCount = remaining > 10 ? 10 : remaining;
                button.setText(service.getString(
                        R.string.torvilix_message_load_next_items,
                        pageCount));
                button.setTextColor(style.theme.normalTextColor);
                // Advancing the tab's page index here makes the next load put its placeholder and
                // results after this page.
                title.incrementWordIndex();
                contentView.addView(button, size);
            }
        }
    }

    /**
     * The tab-change listener is attached together with setup, so it is in place before the first
     * tab is selected.
     */
    private void ensureTabsSetup() {
        if (!tabsSetup) {
            tabHost.setup();
            tabHost.setOnTabChangedListener(this);
            tabsSetup = true;
        }
    }

    /**
     * Opens the dictionary entry attached to the clicked item.
     */
    private void openDictionary(View view) {
        // The tag is the TorviLixItem that createItemView attached to the item view.
        TorviLixItem tagItem = (TorviLixItem) view.getTag();
        TorviLixPopup popup = new TorviLixPopup(service, tagItem);
        service.showPopup(popup, false);

        Analytics analytics = Analytics.getInstance();
        EventHolder event = new EventHolder(Analytics.EventType.USE_TORVILIX_DIC);
        analytics.addParam(event, "dic_name", tagItem.getDicName());
        analytics.sendEvent(event);
    }

    /**
     * Shows a loading entry in the selected tab and fetches its next items.
     */
    private void loadItemDetail(View view) {
        // Clicks only reach here from views in the current tab, so selectedTab is the tab this
        // load-next entry belongs to.
        DicStateItem item = (DicStateItem) selectedTab.getTag();
        final String key = item.getKey();
        final String label = (String) labelMap.get(key);
        int wordIndex = selectedTab.getWordIndex();
        // The page number is captured now, so DetailLoadTask asks lookupTorviLixItem for this page
        // even if the tab's index advances later.
        final Integer index = Integer.valueOf(wordIndex);
        final int tabPosition =
                tabHost.getTabWidget().indexOfChild(selectedTab);
        final LinearLayout tabLayout =
                (LinearLayout) tabHost.getTabContentView()
                        .getChildAt(tabPosition);
        String loadingText = service.getResources().getString(
                R.string.torvilix_message_loading);
        CandidateStyle style =
                service.getInputSettings().getCandidateView();

        // The loading message takes the load-next entry's slot, wordIndex*10, where
        // showSearchResults removes it once the page arrives.
        TextView messageTextView = new DividerTextView(service);
        messageTextView.setMinLines(2);
        messageTextView.setText(loadingText);
        messageTextView.setTextSize(0, service.getInputSettings()
                .getCandidateView().normalTextSize * 0.8F);
        messageTextView.setTextColor(style.theme.normalTextColor);
        // Focusable and given the key listener, so left and right keys still switch tabs while the
        // page loads.
        messageTextView.setFocusable(true);
        messageTextView.setOnKeyListener(this);
        messageTextView.setNextFocusDownId(decideButton.getId());

        int page = wordIndex * 10;
        tabLayout.removeViewAt(page);
        tabLayout.addView(messageTextView, page);

        // Posting lets the click finish first; the task receives label and key as its two
        // parameters, in that order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new SuggestionPopup.DetailLoadTask(
                        selectedTab, index)
                        .executeOnPool(new String[] {
                                label, key
                        });
            }
        });
    }

    /**
     * Creates a clickable view for a dictionary item, showing its title and
     * the start of its content.
     *
     * @return TextView
     */
    private TextView createItemView(boolean isFirstItemOnFirstPage,
            TorviLixItem item, int padding)
    {
        CandidateStyle style =
                service.getInputSettings().getCandidateView();
        TextView textView;

        if (isFirstItemOnFirstPage) {
            textView = new TextView(service);
        } else {
            textView = new DividerTextView(service);
        }
        textView.setBackground(focusBackground.getConstantState()
                .newDrawable());
        textView.setTextSize(0, style.normalTextSize * 0.8F);

        // The title is bracketed and followed by an HTML line break, so after fromHtml it stands
        // on its own line above the content.
        String title = "【" + item.getTitle() + "】<BR>";
        StringBuilder sb = new StringBuilder(item.getContent());
        // Content before the first closing h1 tag is dropped; the kept text starts at that tag.
        int startToTakeOut = sb.indexOf("</h1>");
        if (startToTakeOut != -1) {
            sb = new StringBuilder(sb.substring(startToTakeOut));
        }
        // Text of 2000 characters or more is cut right after the first '>' at or beyond index
        // 2000, so no tag is split; with that '>' at index 2013, 2014 characters are kept. Without
        // such a '>', indexOf gives -1, index becomes 0, and the length is set to 2000.
        int index = sb.length() >= 2000 ? sb.indexOf(">", 2000) + 1 : sb.length();
        sb.setLength(index != 0 ? index : 2000);

        textView.setText(SystemUtils.fromHtml(title
                + ScreenUtils.stripTags(ScreenUtils.inlineImageAltText(sb))));
        // Shows at most three lines, ending in an ellipsis; a click opens the full entry in a
        // TorviLixPopup.
        textView.setMaxLines(3);
        textView.setTextColor(textColors);
        textView.setFocusable(true);
        textView.setPadding(padding, 5, padding, 5);
        // The tag marks this view as a dictionary item for onClick and carries the item to
        // openDictionary.
        textView.setTag(item);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setOnClickListener(this);
        textView.setOnKeyListener(this);
        return textView;
    }

    /**
     * Creates a TabSpec for a tab in the suggestion popup.
     *
     * @return TabSpec
     */
    private TabSpec createTabSpec(DicStateItem item,
            CandidateStyle style, String[] messages)
    {
        // A fresh factory per tab gives each tab its own content container.
        LinearTabContentFactory factory =
                new LinearTabContentFactory(service);
        LinearLayout container =
                (LinearLayout) factory.getContainer();

        TextView textView = new TextView(service);
        textView.setMinLines(6);

        // Null or empty messages give the loading placeholder. Otherwise messages[0] becomes a
        // bracketed heading and each later line follows on its own line, so {"A", "b", "c"} gives
        // "【A】\nb\nc\n".
        if (messages == null || messages.length <= 0) {
            textView.setText(service.getResources().getString(
                    R.string.torvilix_message_loading));
            textView.setTextColor(style.theme.normalTextColor);
        } else {
            String message = "【" + messages[0] + "】\n";
            for (int i = 1; i < messages.length; i++) {
                message += messages[i] + "\n";
            }

            textView.setText(message);
            textView.setTextColor(style.theme.normalTextColor);
            int padding = outlinePadding;
            textView.setPadding(padding, 5, padding, 5);
        }

        textView.setTextSize(0, style.normalTextSize * 0.8F);
        textView.setFocusable(true);
        textView.setOnKeyListener(this);

        // Focus moves down from the tab text to the decide button.
        textView.setNextFocusDownId(decideButton.getId());

        textView.setBackground(focusBackground.getConstantState()
                .newDrawable());
        container.addView(textView);

        LayoutInflater inflater =
                (LayoutInflater) LayoutInflater.from(service);
        TabTitleTextView title = null;
        title =
                (TabTitleTextView) inflater.inflate(
                        R.layout.popup_torvilix_suggestion_tab, null);
        // Titles use 0.72 of the normal text size, smaller than the 0.8 used for tab content.
        title.setTextSize(0, style.normalTextSize * 0.72F);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        String dicTitle = item.getTitle();
        title.setText(dicTitle);
        title.setTag(item);
        title.setFocusable(true);

        // A title inflated without layout params gets a square of the icon size with weight 1;
        // onTabChanged swaps this for a wide weight while the tab is selected.
        if (title.getLayoutParams() == null) {
            int iconSize =
                    service.getResources().getDimensionPixelSize(
                            R.dimen.popup_icon_size);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            iconSize, iconSize, 1.0F);
            title.setLayoutParams(layoutParams);
        }

        title.setOnKeyListener(this);
        // The dictionary title is also the tab's tag.
        TabSpec spec = tabHost.newTabSpec(dicTitle);
        spec.setIndicator(title);
        spec.setContent(factory);
        return spec;
    }

    /**
     * Background task that searches the TorviLix dictionaries for the word.
     */
    private class SearchTask extends PoolTask {
        /**
         * Dictionary keys from the TorviLix list; their order decides the order of the dictionary
         * tabs.
         */
        ArrayList words;
        CandidateStyle displayStyle;

        /**
         * Constructs a SearchTask for a sequence of words.
         * @param wordList dictionary keys in display order
         * @param style candidate style used for the tabs
         */
        public SearchTask(ArrayList wordList, CandidateStyle style) {
            this.words = wordList;
            displayStyle = style;
        }

        /** Sends the search request to the service in the background. */
        protected String searchInBackground(String... params) {
            // Searches for the whole candidate text; the task parameters are not used.
            ApiResult result = service.searchTorviLix(text);
            // result.value carries the key → label map and result.status an error text;
            // publishResults reads both.
            labelMap = (HashMap) result.value;
            return (String) result.status;
        }

        /**
         * Shows the search results on the UI thread.
         */
        protected void publishResults(String result) {
            // A non-null map means the search succeeded: each listed key the map contains is
            // queued as a tab, in list order.
            if (labelMap != null) {
                for (int i = 0; i < words.size(); i++) {
                    String item = (String) words.get(i);
                    if (labelMap.containsKey(item)) {
                        pendingKeys.add(item);
                    }
                }
            } else if (candidateTabSpec == null && readingTabSpec == null) {
                // With no map and no engine tabs, the loading tab is the only tab, at content
                // index 0, and it becomes an end-of-search notice.
                TextView tabView = (TabTitleTextView) tabHost
                        .getCurrentTabView();
                tabView.setText(service.getResources().getString(
                        R.string.torvilix_message_search_end));
                tabView.setTextColor(displayStyle.theme.normalTextColor);

                LinearLayout layout = (LinearLayout) tabHost
                        .getTabContentView().getChildAt(0);
                TextView textView = (TextView) layout.getChildAt(0);
                // An empty status means there is no error text, so the not-found message for the
                // word is shown; otherwise the status text is shown and logged.
                if (TextUtils.isEmpty(result)) {
                    textView.setText("「" + text + "」が見つかりません。");
                } else {
                    textView.setText(result);
                    Analytics analytics = Analytics.getInstance();
                    analytics.logError(Analytics.EventType.ERROR_USE_TORVILIX, result,
                            null);
                }
                textView.setTextColor(displayStyle.theme.normalTextColor);
            } else {
                // With no map but engine tabs present, clearing the tabs and adding back the
                // engine tabs drops the loading tab.
                tabHost.clearAllTabs();
                if (candidateTabSpec != null) {
                    tabHost.addTab(candidateTabSpec);
                }
                if (readingTabSpec != null) {
                    tabHost.addTab(readingTabSpec);
                }
            }

            // Counts the engine tabs re-added ahead of the dictionary tabs. When the map matched
            // none of the keys, the loop adds nothing and the tabs stay as they are.
            int tabOffset = 0;
            // Dictionary tabs follow the order of the TorviLix list and include only keys the search
            // returned a label for.
            for (int tabIndex = 0; tabIndex < pendingKeys.size(); tabIndex++) {
                // With a single dictionary tab, tab changes are enabled before it is selected, so
                // selecting it inside the loop starts its first load.
                if (pendingKeys.size() == 1) {
                    suppressTabChange = false;
                }
                String key = (String) pendingKeys.get(tabIndex);
                DicStateItem item = (DicStateItem) tabMap.get(key);
                // The first key removes the loading tab by clearing all tabs and adding back the
                // engine tabs, each selected right after it is added.
                if (tabIndex == 0) {
                    tabHost.clearAllTabs();
                    if (candidateTabSpec != null) {
                        tabHost.addTab(candidateTabSpec);
                        tabHost.setCurrentTab(tabOffset);
                        tabOffset++;
                    }
                    if (readingTabSpec != null) {
                        tabHost.addTab(readingTabSpec);
                        tabHost.setCurrentTab(tabOffset);
                        tabOffset++;
                    }
                }
                TabSpec tabSpec = createTabSpec(item, displayStyle, null);
                tabHost.addTab(tabSpec);
                // Selecting each new tab right after adding it attaches its content view in tab
                // order, which the index lookups in showSearchResults and loadItemDetail depend
                // on. With both engine tabs and two keys, the dictionary tabs sit at positions 2
                // and 3.
                tabHost.setCurrentTab(tabIndex + tabOffset);
            }

            // From here on tab changes start loads, and the view returns to the first tab.
            suppressTabChange = false;
            tabHost.setCurrentTab(0);
            if (!SystemUtils.isHighContrastAllowed()) {
                SuggestionPopup.this.update();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResults((String) result);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * A background task that loads dictionary items for a tab.
     */
    private class DetailLoadTask extends PoolTask {
        private TabTitleTextView tabTitle;
        private int wordIndex;

        /**
         * Constructs a DetailLoadTask.
         *
         * @param tabTitleView the tab title view to populate with content
         * @param index the index of the item to load
         */
        public DetailLoadTask(TabTitleTextView tabTitleView, int index) {
            tabTitle = tabTitleView;
            wordIndex = index;
        }

        /**
         * Label first, key second, matching the arrays the callers build.
         */
        protected ApiResult loadInBackground(String... params) {
            String label = params[0];
            String key = params[1];
            // wordIndex is the page to fetch, fixed when the task was created.
            return service.lookupTorviLixItem(label, key, wordIndex);
        }

        protected void showLoaded(ApiResult result) {
            // Results go into the tab this task was made for, even if the user has since switched
            // to another tab.
            showSearchResults(tabHost.getTabWidget(), tabTitle, result,
                    outlinePadding);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showLoaded((ApiResult) result);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Sets whether remove is enabled
     *
     * @param enabled
     */
    public void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    /**
     * @see com.taltero.mobile.core.view.DimmedPopupWindow#dismiss()
     */
    @Override
    public void dismiss() {
        // Focus is dropped and the window updated before it closes; every dismissal through here
        // sets dismissReason to 1.
        setFocusable(false);
        update();
        dismissReason = 1;
        super.dismiss();
    }

    /**
     * Measures the content within the keyboard area (or the screen) and
     * shows the popup.
     */
    @Override
    protected void showPopup(AtokInputView inputView) {
        LogHelper.logDebugTagged(this, "show");
        // Nothing is measured or shown without an input view.
        if (inputView == null) {
            return;
        }
        // The background padding is subtracted from the available area, so the measured content
        // plus that padding still fits.
        Rect padding = new Rect();
        getBackground().getPadding(padding);

        int availableWidth;
        int availableHeight;

        if (inputView.getKeyboardView().getIsInvalidCompatibleDisplay()) {
            availableWidth = service.getResources().getDisplayMetrics().widthPixels;
            Rect screenSize = ScreenUtils.getScreenRect(service);
            availableHeight = screenSize.height();
        } else {
            // Falls back to the screen rect when the keyboard content rect is missing or has zero
            // height.
            Rect anchorRect = service.getKeyboardPopupHost().getContentRect(false);
            if (anchorRect == null || anchorRect.top == anchorRect.bottom) {
                anchorRect =
                        ScreenUtils.getScreenRect(service);
            }

            availableWidth = anchorRect.width();
            availableHeight = anchorRect.height();
        }

        // Example: an area of 1080 by 800 with 16 pixels of padding on each side leaves 1048 by
        // 768 as the AT_MOST bounds, and content measured at 900 by 500 gives a window of 932 by
        // 532.
        availableWidth -= padding.left + padding.right;
        availableHeight -= padding.top + padding.bottom;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth,
                View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(availableHeight,
                View.MeasureSpec.AT_MOST);
        View contentView = getContentView();
        contentView.measure(widthSpec, heightSpec);
        setWidth(contentView.getMeasuredWidth() + padding.left + padding.right);
        setHeight(contentView.getMeasuredHeight() + padding.top
                + padding.bottom);

        // With supportsFocus, the window becomes focusable before showing when high contrast is
        // allowed and right after showing otherwise; without it, focus is always set before
        // showing.
        if (supportsFocus) {
            if (SystemUtils.isHighContrastAllowed()) {
                setFocusable(true);
                update();
            }

            showAtInputView(inputView);
            if (!SystemUtils.isHighContrastAllowed()) {
                setFocusable(true);
                update();
            }
        } else {
            setFocusable(true);
            update();

            showAtInputView(inputView);
        }
    }

    /**
     * Shows the previous or next case variant with a slide animation.
     *
     * @param previous
     */
    private void switchVariant(boolean previous, View v) {
        String[] variants = this.variants;

        if (previous) {
            if (arrowRight.getVisibility() == View.INVISIBLE) {
                arrowRight.setVisibility(View.VISIBLE);
            }

            // Stepping back can reach index 0, which hides the clicked left arrow; the right arrow
            // is shown again because it may have been hidden at the other end.
            variantIndex--;
            if (variantIndex == 0) {
                v.setVisibility(View.INVISIBLE);
            }
        } else {
            if (arrowLeft.getVisibility() == View.INVISIBLE) {
                arrowLeft.setVisibility(View.VISIBLE);
            }

            variantIndex++;
            if (variantIndex == variants.length - 1) {
                v.setVisibility(View.INVISIBLE);
            }
        }

        textView.setText(variants[variantIndex]);
        textView.requestLayout();

        // The width is read before the new text is laid out. The text starts one width to the left
        // when going back, or to the right when going forward, and slides into place in 100 ms.
        int shift = previous ? -textView.getWidth() : textView.getWidth();
        Animation anim = new TranslateAnimation(shift, 0F, 0F, 0F);
        anim.setDuration(100);
        anim.setInterpolator(AnimationUtils.loadInterpolator(service,
                android.R.anim.decelerate_interpolator));

        textView.startAnimation(anim);
    }

    /**
     * Builds the case variants the arrows cycle through for the given case
     * class; the original word is among them.
     */
    private String[] buildVariants(int mode, char[] characters) {
        String[] stringArray;
        switch (mode) {
            // Each array's order must match variantSlots. Class 0 is a single upper-case letter:
            // "A" gives {"a", "A"}.
            case 0: {
                stringArray = new String[] {
                        text.toLowerCase(),
                        text
                };
            } break;

            // Class 1 is a single lower-case letter: "a" gives {"a", "A"}.
            case 1: {
                stringArray = new String[2];
                stringArray[0] = text;
                stringArray[1] = text.toUpperCase();
            } break;

            // Class 2 is all upper case with only allowed marks: "ABC" gives {"abc", "Abc",
            // "ABC"}, with the word last.
            case 2: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = StringUtils
                        .capitalizeFirst(stringArray[0].toCharArray());
                stringArray[2] = text;
            } break;

            // Class 3 is all lower case: "abc" gives {"abc", "Abc", "ABC"}, with the word first.
            case 3: {
                stringArray = new String[] {
                        text,
                        StringUtils.capitalizeFirst(characters),
                        text.toUpperCase()
                };
            } break;

            // Class 4 starts upper case and has a lower-case letter: "AbC" gives {"abc", "AbC",
            // "ABC"}.
            case 4: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = text;
                stringArray[2] = text.toUpperCase();
            } break;

            // Class 5 starts lower case and has an upper-case letter: "aBc" gives {"abc", "aBc",
            // "ABC"}.
            case 5: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = text;
                stringArray[2] = text.toUpperCase();
            } break;

            // Classes 6 to 9 repeat classes 2 to 5 for words that also hold a character outside
            // the allowed range, such as '_': "A_B" gives {"a_b", "A_b", "A_B"}.
            case 6: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = StringUtils
                        .capitalizeFirst(stringArray[0].toCharArray());
                stringArray[2] = text;
            } break;

            case 7: {
                stringArray = new String[] {
                        text,
                        StringUtils.capitalizeFirst(characters),
                        text.toUpperCase()
                };
            } break;

            case 8: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = text;
                stringArray[2] = text.toUpperCase();
            } break;

            case 9: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = text;
                stringArray[2] = text.toUpperCase();
            } break;

            // Classes 10 to 12 start with a character that is not an ASCII letter: "1ABC" (class
            // 10) gives {"1abc", "1ABC"}.
            case 10: {
                stringArray = new String[] {
                        text.toLowerCase(),
                        text
                };
            } break;

            // "1abc" (class 11) gives {"1abc", "1ABC"}.
            case 11: {
                stringArray = new String[2];
                stringArray[0] = text;
                stringArray[1] = text.toUpperCase();
            } break;

            // "1aB" (class 12) gives {"1ab", "1aB", "1AB"}.
            case 12: {
                stringArray = new String[3];
                stringArray[0] = text.toLowerCase();
                stringArray[1] = text;
                stringArray[2] = text.toUpperCase();
            } break;

            // Class -1 keeps only the word, so there is nothing to step through.
            default: {
                stringArray = new String[] {
                    text
                };
            } break;
        }
        return stringArray;
    }

    /**
     * Returns the index of the original word among the variants built for
     * the given case class.
     */
    private int variantSlots(int mode) {
        // Returns where the word itself sits in buildVariants' array for the class; -1 and unknown
        // classes give 0.
        switch (mode) {
        default: {
            return 0;
        }

            case 0: {
                return 1;
            }

            case 1: {
                return 0;
            }

            case 2: {
                return 2;
            }

            case 3: {
                return 0;
            }

            case 4: {
                return 1;
            }

            case 5: {
                return 1;
            }

            case 6: {
                return 2;
            }

            case 7: {
                return 0;
            }

            case 8: {
                return 1;
            }

            case 9: {
                return 1;
            }

            case 10: {
                return 1;
            }

            case 11: {
                return 0;
            }

            case 12: {
                return 1;
            }

        }
    }

    /**
     * Gets the proofreading explanation for the candidate from the engine.
     * @return the explanation lines, or null on failure
     */
    private String[] loadCandidates(int index) {
        // Any exception from the engine is swallowed and gives null, so the popup simply shows no
        // proofreading tab.
        String[] list = null;
        try {
            list = AtokEngine.getInstance().getExplainEngine(index);
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Gets the candidate information for the candidate from the engine.
     * @return the information lines, or null on failure
     */
    private String[] loadPredictions(int index) {
        // Any exception from the engine is swallowed and gives null, so the popup simply shows no
        // candidate-information tab.
        String[] list = null;
        try {
            list = AtokEngine.getInstance().getYoureiCommentEngine(index);
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Classifies the letter case of the word; -1 when it has no ASCII letter.
     */
    private int classifyCase(char[] chars) {
        // chars[0] is read without a length check, so the word must hold at least one character.
        boolean singleChar = chars.length == 1;

        boolean firstUpper;
        boolean firstLetter;
        char first = chars[0];
        if ('A' <= first && first <= 'Z') {
            firstUpper = true;
            firstLetter = true;
        } else if ('a' <= first && first <= 'z') {
            firstUpper = false;
            firstLetter = true;
        } else {
            firstUpper = false;
            firstLetter = false;
        }

        // A single character is class 0 or 1, or -1 when it is not an ASCII letter.
        if (singleChar) {
            if (firstUpper) {
                return 0;
            } else if (firstLetter) {
                return 1;
            }
            return -1;
        }

        // true while no lower-case letter has been seen
        boolean noLower = firstLetter ? firstUpper : true;
        boolean hasUpper = firstUpper;
        boolean hasLetter = firstLetter;
        // starts with a letter and the rest are letters or ASCII marks and digits
        boolean allSpecial = hasLetter;
        // Letters update the flags. Any other character outside the range from space to '@' clears
        // allSpecial; that range covers space, digits and the ASCII marks, so '-' keeps it and '_'
        // clears it.
        for (int i = 1; i < chars.length; i++) {
            char ch = chars[i];
            if ('A' <= ch && ch <= 'Z') {
                hasLetter = true;
                hasUpper = true;
            } else if ('a' <= ch && ch <= 'z') {
                noLower = false;
                hasLetter = true;
            } else if ((' ' > ch || ch > '?') && (':' > ch || ch > '@')) {
                allSpecial = false;
            }
        }

        // A word with no ASCII letter at all is class -1, so it gets no arrows.
        if (!hasLetter) {
            return -1;
        }

        // Examples: "ABC" gives 2, "AbC" gives 4, "aBc" gives 5 and "abc" gives 3.
        if (allSpecial) {
            if (firstUpper) {
                if (noLower) {
                    return 2;
                }
                return 4;
            }
            if (hasUpper) {
                return 5;
            }
            return 3;
        }

        // The same split applies when another character cleared allSpecial: "A_B" gives 6, "A_b"
        // gives 8, "a_B" gives 9 and "a_b" gives 7.
        if (firstLetter) {
            if (firstUpper) {
                if (noLower) {
                    return 6;
                }
                return 8;
            }
            if (hasUpper) {
                return 9;
            }
            return 7;
        }
        // The first character is not an ASCII letter, so allSpecial began false: "1ABC" gives 10,
        // "1abc" gives 11 and "1aB" gives 12.
        if (noLower) {
            return 10;
        }
        if (!hasUpper) {
            return 11;
        }
        return 12;
    }

    /**
     * Commits the currently selected option.
     */
    private void commitSelection() {
        // The original form is committed by selecting the candidate at its own index.
        int selected = variantSlots(wordMode);
        if (variantIndex == selected) {
            service.selectCandidate(candidateIndex);
            return;
        }

        // A chosen form that already exists in the list is selected at its position, so choosing
        // "ABC" selects an existing "ABC" candidate.
        CandidateList list = candidates;
        String input = variants[variantIndex];
        for (int i = 0; i < list.size(); i++) {
            String word = list.getFullText(i);
            boolean equals = input.equals(word);
            if (equals) {
                service.selectCandidate(i);
                return;
            }
        }

        String value = null;
        boolean cloudSuggest =
                service.isCloudSuggestion();
        // For cloud suggestions the value passed is variants[0] when the chosen form falls in one
        // of the listed classes, null otherwise; with the word "abc", choosing "ABC" (class 2)
        // passes "abc".
        if (cloudSuggest) {
            int mode = classifyCase(input.toCharArray());
            switch (mode) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                    value = variants[0];
                    break;

                default:
                    value = null;
                    break;
            }
        } else {
            // Otherwise the candidate list's source text is passed with the chosen form.
            value = candidates.getSourceText();
        }
        service.commitCandidate(input, value, false);
    }

    /**
     * Determines whether the view belongs to the content of the current tab.
     *
     * @param view the view to check
     * @return true if the view is in the current tab, false otherwise
     */
    private boolean isInCurrentTab(View view) {
        // Only direct children of the current tab's container count: item views, load-next entries
        // and the tab's text views.
        ViewGroup viewGroup = (LinearLayout) tabHost.getCurrentView();
        int index = viewGroup.indexOfChild(view);
        return index != -1 ? true : false;
    }

    /**
     * Callback used when a View within the popup has been selected.
     *
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Arrow clicks return early, so the popup stays open while variants change.
        if (view == arrowLeft) {
            switchVariant(true, view);
            return;
        }
        if (view == arrowRight) {
            switchVariant(false, view);
            return;
        }

        if (view == decideButton) {
            commitSelection();
        } else if (view == removeButton) {
            service.removeCandidate(candidateIndex);
        } else if (view == atokDirectButton) {
            service.openAtokDirect(text, -1);
        } else if (isInCurrentTab(view)) {
            // In a tab, a tagged view is a dictionary item and an untagged one a load-next entry;
            // both keep the popup open.
            Object tag = view.getTag();
            if (tag != null) {
                openDictionary(view);
            } else {
                loadItemDetail(view);
            }
            return;
        } else {
            // Any other clicked view closes the popup.
            dismissReason = 1;
        }

        dismiss();
    }

    /**
     * Called when a key has been pressed on one of the popup's views; moves
     * between tabs with the left and right keys.
     *
     * @param v the view receiving the key event
     * @param keyCode the key code of the event
     * @param event the key event object
     * @return true to consume the event in this listener
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Left and right act only on key down and are consumed even when the tab does not change,
        // as at tab 0; other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                int i = tabHost.getCurrentTab();
                if (i != 0) {
                    tabHost.setCurrentTab(i - 1);
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int i = tabHost.getCurrentTab();
                int count = tabHost.getTabWidget().getTabCount();
                if (i != count) {
                    tabHost.setCurrentTab(i + 1);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Called after the current tab has changed.
     *
     * @param tabId the tab ID of the new tab
     */
    @Override
    public void onTabChanged(String tabId) {
        if (suppressTabChange) {
            return;
        }

        int sizePixels =
                service.getResources().getDimensionPixelSize(
                        R.dimen.popup_icon_size);
        // The previous tab shrinks back to an icon-size square with weight 1, and its left
        // neighbour loses its right-selecting mark.
        if (selectedTab != null) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(sizePixels, sizePixels,
                            1.0F);
            selectedTab.setLayoutParams(params);
            if (selectedTabIndex != 0) {
                int i = selectedTabIndex - 1;
                TabTitleTextView tabTitler =
                        (TabTitleTextView) tabHost.getTabWidget()
                                .getChildTabViewAt(i);
                tabTitler.setIsRightSelecting(false);
            }
        }

        selectedTab = (TabTitleTextView) tabHost.getCurrentTabView();
        selectedTabIndex = tabHost.getCurrentTab();

        // The tab to the left of the new one is told that the selection lies on its right.
        if (selectedTabIndex != 0) {
            int i = selectedTabIndex - 1;
            TabTitleTextView tabTitler =
                    (TabTitleTextView) tabHost.getTabWidget()
                            .getChildTabViewAt(i);
            tabTitler.setIsRightSelecting(true);
        }
        // Width 0 with weight 100 against the other tabs' weight 1 gives the selected tab almost
        // all the spare width in the row.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, sizePixels, 100.0F);
        selectedTab.setLayoutParams(params);

        DicStateItem item = (DicStateItem) selectedTab.getTag();
        final String key = item.getKey();
        // labelMap is null until the search has returned a map, and then no load starts.
        final String label = labelMap != null ? (String) labelMap.get(key)
                : null;
        final int wordIndex = selectedTab.getWordIndex();
        final TabTitleTextView tab = selectedTab;
        final String title = item.getTitle();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the tab switch has finished. Engine tabs are skipped, a dictionary
                // key is loaded once at most, and the content scrolls back to the top in every
                // case.
                if ("校正支援解説".equals(title) || "候補情報".equals(title)) {
                    // 詳細情報をロードさせないようにする
                } else if (!loadedKeys.contains(key)
                        && label != null)
                {
                    // The key is recorded before the task starts, so returning to this tab while
                    // its first page loads does not start a second load.
                    loadedKeys.add(key);
                    new SuggestionPopup.DetailLoadTask(
                            tab, wordIndex)
                            .executeOnPool(new String[] {
                                    label, key
                            });
                }
                contentScroll
                        .fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * Text view that draws a one-pixel grey line along its top edge, inset by the divider padding
     * at both ends, to separate entries in a tab.
     */
    private static final class DividerTextView extends TextView {
        private final Paint dividerPaint;
        private final int dividerPadding;

        public DividerTextView(Context context) {
            super(context);
            dividerPaint = new Paint();
            dividerPaint.setStrokeWidth(1);
            dividerPaint.setColor(0xffa3a3a3);
            dividerPadding =
                    getResources()
                            .getDimensionPixelSize(
                                    R.dimen.popup_outline_divider_padding);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The line is drawn after the text, over the top edge of the view.
            super.onDraw(canvas);

            // Draw top divider:
            canvas.drawLine(dividerPadding, 0, getWidth() - dividerPadding, 0,
                    dividerPaint);
        }
    }

    /**
     * Applies various aspects of the theme (colors, font-sizes, etc.) to the
     * popup view.
     *
     * @param view the inflated popup content
     */
    private void applyTheme(View view, CandidateStyle baseStyle,
            ThemeColors colors)
    {
        Resources resources = service.getResources();

        applyBackground(ContextCompat.getDrawable(
                service, R.drawable.bg_shadow_popup));

        textView.setTextSize(0, baseStyle.largeTextSize);
        textView.setTextColor(colors.textColor);

        view.setBackgroundColor(colors.popupBackgroundColor);

        view.findViewById(R.id.tabhost)
                .setBackgroundColor(
                        baseStyle.theme.backColor);

        Typeface typeface = TypefaceCache.getInstance().getTypeface(1);
        styleButtons(service, new View[] {
                decideButton, removeButton, atokDirectButton
        }, colors, typeface);

        // No default state is added, so this background draws nothing unless the view is pressed
        // or focused.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {
            android.R.attr.state_pressed
        }, new ColorDrawable(colors.pressedColor));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(colors.fillColor);
        gradientDrawable.setStroke(
                resources.getDimensionPixelSize(R.dimen.key_focus_edge),
                colors.strokeColor);
        stateDrawable.addState(new int[] {
            android.R.attr.state_focused
        }, gradientDrawable);
        focusBackground = stateDrawable;

        // In a ColorStateList the first matching state wins, so pressed shows the selected text
        // color, while selected and unselected both show the normal color.
        int[][] states = new int[][] {
                new int[] {
                    android.R.attr.state_pressed
                },
                new int[] {
                    android.R.attr.state_selected
                },
                new int[] {
                    -android.R.attr.state_selected
                }
        };
        int[] color = new int[] {
                baseStyle.theme.selectedTextColor,
                baseStyle.theme.normalTextColor,
                baseStyle.theme.normalTextColor
        };
        textColors = new ColorStateList(states, color);
    }
}
