/*
 * Lets the user pick the keyboard theme from built-in color themes and stored skins, shown as a
 * grid of tiles, and set three key-label options. onCreate records the current preferences and
 * wires up the buttons and check boxes. onResume rebuilds themeItems and one ThemeItemView per
 * item in galleryFrame, then posts a delayed message that preselects the saved theme; onPause
 * removes those tiles again. Each selection and each check box change is written to preferences at
 * once, and the running input method service is told to reload. The list and the frame's children
 * must stay in the same order, because clicks and messages map between them by position.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics2.Analytics;
import analytics2.EventHolder;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.ScreenSize;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.welralin.atokmobile2.pv.service.R;
import config.dictionary.ComponentClasses;
import dialogs.AlertDialogBuilder;
import app.prefs.PrefReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The check boxes, the buttons and every tile register this activity as their listener, so all
 * their events arrive in onCheckedChanged or onClick.
 */
public class ThemeSelectionActivity extends ThemedActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, ReviewPrompter.ReviewCallback {
    /**
     * True until the first onPostResume of this instance, so the enable-IME prompt appears at most
     * once per instance.
     */
    private boolean enableCheckPending = true;
    /**
     * Set again on every onPostResume and cleared by the first selectTheme after it, so the IME
     * picker prompt can appear once per resume.
     */
    private boolean pickerPending = true;
    /**
     * Tile currently drawn highlighted; onClick compares against it to detect a second tap on the
     * same tile.
     */
    private View selectedView;
    private RelativeLayout galleryFrame;
    private TextView themeNameView;
    private Button editButton;
    private CheckBox noEngraveCheckBox;
    private CheckBox hideSubLabelCheckBox;
    private CheckBox qwertyUpperCheckBox;

    /**
     * Theme id as read in onCreate. hasThemeChanged compares the stored id against it, and
     * saveSettings writes it back on cancel.
     */
    private int themeIndex;
    /**
     * These values are captured in onCreate and used by saveSettings to restore the state the
     * screen was entered with.
     */
    private String customThemeName;
    private boolean noEngrave;
    private boolean hideTenkeySubLabel;
    private boolean qwertyUpper;

    /**
     * Item last passed through selectTheme; null until the delayed preselection or a tap runs.
     */
    private ThemeItem selectedItem;
    /**
     * Items in tile order: position i here is child i of galleryFrame, which onClick and the
     * preselection in onResume rely on.
     */
    private List themeItems;
    /**
     * Only one message dialog is kept; showMessageDialog and onDestroy dismiss it.
     */
    private Dialog dialog;

    /**
     * Messages carry the item position in arg1 and the tile view in obj, and all use what 0 so
     * onPause can drop any pending ones.
     */
    private final Handler previewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            handlePreviewMessage(ThemeSelectionActivity.this, (View) msg.obj, msg.arg1);
        }

    };

    /**
     * Static bridge from the handler to the private selectTheme.
     */
    static void handlePreviewMessage(ThemeSelectionActivity activity, View item, int pos) {
        activity.selectTheme(item, pos);
    }

    /**
     * Scans the enabled input methods and matches each service name against the canonical name of
     * this app's input method service class.
     */
    @SuppressWarnings("unchecked")
    private boolean isImeEnabled() {
        final InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List list = (List) imeManager.getEnabledInputMethodList();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            InputMethodInfo info = (InputMethodInfo) iterator.next();
            String className = info.getServiceName();
            if (ComponentClasses.INPUT_METHOD_SERVICE_CLASS.getCanonicalName().equals(
                    className))
                return true;
        }
        return false;
    }

    /**
     * Does nothing once the input method is enabled; otherwise shows a long toast and opens the
     * system input method settings.
     */
    private void promptEnableIme() {
        if (isImeEnabled())
            return;

        Resources res = getResources();
        String message = res.getString(
                R.string.enable_atok, res.getString(R.string.ime_name));
        Toast.makeText(this, message, Toast.LENGTH_LONG)
                .show();
        SystemUtils.openImeSettings(this);
    }

    /**
     * Acts only when the input method is enabled but not the current default, then asks the user
     * to choose it with the system picker.
     */
    private void promptSelectIme() {
        if (!isImeEnabled())
            return;
        String currentIme = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The default input method is stored as "package/.ClassName"
        Class serviceClass = ComponentClasses.INPUT_METHOD_SERVICE_CLASS;
        // Example: a class Svc in package a.b gives the string a.b/.Svc.
        if ((serviceClass.getPackage().getName() + "/." + serviceClass.getSimpleName()).equals(currentIme))
            return;

        Resources res = getResources();
        String message = res.getString(
                R.string.select_atok, res.getString(R.string.ime_name));
        Toast.makeText(this, message,
                Toast.LENGTH_LONG).show();
        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imeManager.showInputMethodPicker();
    }

    /**
     * Null-tolerant test for whether an item is a skin, which decides whether it can be edited.
     */
    private static boolean isSkinTheme(ThemeItem item) {
        return item != null && item.getSource() instanceof SkinTheme;
    }

    /**
     * ReviewPrompter calls this when its flow ends; confirmSelection relies on it to close the
     * screen after a theme change.
     */
    @Override
    public void onReviewFinished() {
        finish();
    }

    /**
     * Stores the changed option under its preference key and commits synchronously, so the reload
     * that follows reads the new value. onCreate attaches this listener before calling setChecked,
     * so restoring a stored state that differs from the layout default also passes through here
     * and writes the same value back.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if (buttonView == noEngraveCheckBox) {
            editor.putBoolean(getResources().getString(
                    R.string.pref_no_engrave), isChecked);
        } else if (buttonView == hideSubLabelCheckBox) {
            editor.putBoolean(getResources().getString(
                    R.string.pref_hide_tenkey_sublabel), isChecked);
        } else if (buttonView == qwertyUpperCheckBox) {
            editor.putBoolean(getResources().getString(
                    R.string.pref_qwerty_upper2), isChecked);
        }
        editor.commit();
        refreshInputService();

        // The upper-case QWERTY option also needs the keyboard rebuilt, not only the settings
        // reloaded, when the service is running.
        if (buttonView == qwertyUpperCheckBox){
            final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
            if (null != ime){
                ime.getKeyboardPopupHost().getHelper().reloadKeyboard(false);
            }
        }
    }

    /**
     * Hides the soft keyboard from the hidden field first. While SkinStorage reports a recent
     * save, a message dialog is shown instead of the editor. Otherwise the editor starts, with the
     * skin name as the themeName extra when one is given.
     */
    private void openThemeEditor(String reqThemeName) {
        final EditText textView = (EditText) findViewById(R.id.theme_invisible_text);
        final InputMethodManager imm = (InputMethodManager) ThemeSelectionActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        if (SkinStorage.isRecentlySaved(getApplicationContext())) {
            showMessageDialog(R.string.dialog_message_custom_theme_saving);
        } else {
            Intent intent = new Intent(ThemeSelectionActivity.this,
                    CustomThemeEditorActivity.class);
            if (reqThemeName != null) {
                intent.putExtra("themeName", reqThemeName);
            }
            ThemeSelectionActivity.this.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Tile clicks fall to the default branch, which maps a view to its item through its child
        // index; a view not in the frame is ignored.
        switch (v.getId()) {
            default:
                int index = galleryFrame.indexOfChild(v);
                if (index == -1) {
                    return;
                }
                // A second tap on the skin tile that is already selected opens it in the editor
                // instead of selecting it again.
                if (selectedView == v) {
                    Object theme = ((ThemeItem) themeItems.get(index)).getSource();
                    if (theme instanceof SkinTheme) {
                        openThemeEditor(((SkinTheme) theme).getName());
                        return;
                    }
                }
                selectTheme(v, index);
                return;
            case R.id.theme_selection_ok:
                confirmSelection();
                return;
            // Cancel writes back the values captured in onCreate, then takes the same confirm path
            // as OK.
            case R.id.theme_selection_cancel:
                saveSettings();
                confirmSelection();
                return;
            // The edit button acts only on skin themes; selectTheme also disables it for other
            // themes.
            case R.id.theme_edit:
                ThemeItem selectedItem = this.selectedItem;
                if (isSkinTheme(selectedItem)) {
                    openThemeEditor(selectedItem.getName());
                }
                return;
        }
    }

    /**
     * Captures the current preferences before building any UI so saveSettings can restore them
     * later; the default theme id is 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        PrefReader pref = new PrefReader(this);
        themeIndex = pref.getIntSafe(R.string.pref_theme, 1);
        customThemeName = pref.getStringByKey("custom_theme_name", "");
        noEngrave = pref.getBoolean(R.string.pref_no_engrave, false);
        hideTenkeySubLabel = pref.getBoolean(R.string.pref_hide_tenkey_sublabel, true);
        qwertyUpper = pref.getBoolean(R.string.pref_qwerty_upper2, false);
        setContentView(R.layout.theme_list);
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The hidden field is the target for showing and hiding the soft keyboard. It asks for no
        // full-screen extract UI and carries a private option string that the input method can
        // read.
        final EditText invisibleText = (EditText) findViewById(R.id.theme_invisible_text);
        int imeOptions = invisibleText.getImeOptions();
        invisibleText.setImeOptions(imeOptions
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        invisibleText
                .setPrivateImeOptions("ATOK_ThemeSelectionActivity_PRIVATE_IME_OPTIONS_SELECTING");

        Button editButton = this.editButton = (Button) findViewById(R.id.theme_edit);
        editButton.setOnClickListener(this);
        // mutate gives this button its own copy of the shared system icon before it is tinted dark
        // green. The icon is sized to 1.5 times the button text size, so 40px text gives a 60px
        // icon.
        Drawable editIcon = ContextCompat.getDrawable(this,
                android.R.drawable.ic_menu_edit).mutate();
        editIcon.setColorFilter(Color.rgb(0, 100, 0), PorterDuff.Mode.MULTIPLY);
        int iconSize = (int) (editButton.getTextSize() * 1.5f);
        editIcon.setBounds(0, 0, iconSize, iconSize);
        editButton.setCompoundDrawables(editIcon, null, null, null);

        ((Button) findViewById(R.id.theme_selection_ok))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.theme_selection_cancel))
                .setOnClickListener(this);
        galleryFrame = (RelativeLayout) findViewById(R.id.gallery_frame);
        themeNameView = (TextView) findViewById(R.id.themeName);

        CheckBox noEngraveCheckBox = this.noEngraveCheckBox = (CheckBox) findViewById(R.id.keyTop);
        noEngraveCheckBox.setOnCheckedChangeListener(this);
        noEngrave = pref.getBoolean(R.string.pref_no_engrave, false);
        noEngraveCheckBox.setChecked(noEngrave);

        CheckBox hideSubLabelCheckBox = this.hideSubLabelCheckBox = ((CheckBox) findViewById(R.id.subLabel));
        hideSubLabelCheckBox.setOnCheckedChangeListener(this);
        hideTenkeySubLabel = pref.getBoolean(
                R.string.pref_hide_tenkey_sublabel, true);
        hideSubLabelCheckBox.setChecked(hideTenkeySubLabel);

        CheckBox qwertyUpperCheckBox = this.qwertyUpperCheckBox = (CheckBox) findViewById(R.id.qwertyUpper);
        qwertyUpperCheckBox.setOnCheckedChangeListener(this);
        qwertyUpper = pref.getBoolean(R.string.pref_qwerty_upper2, false);
        qwertyUpperCheckBox.setChecked(qwertyUpper);
        // Lets another component close this screen through a local broadcast.
        registerFinishReceiver();
    }

    /**
     * Rebuilds the whole gallery on each call, because onPause removes the tiles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int defaultDefaultItemSize = res
                .getDimensionPixelSize(R.dimen.theme_item_size);
        int defaultItemSize = defaultDefaultItemSize;
        int margin = res
                .getDimensionPixelSize(R.dimen.theme_item_margin);

        // Caps the tile size so six fit across with their margins: a 1080px width and an 8px
        // margin allow 1080 / 6 - 16 = 164px.
        defaultItemSize = Math.min(defaultItemSize, metrics.widthPixels / 6
                - margin * 2);
        int itemPadding = res
                .getDimensionPixelSize(R.dimen.theme_item_padding);

        int heightInDp = (int) (metrics.heightPixels / metrics.density);
        int widthInDp = (int) (metrics.widthPixels / metrics.density);
        // On a screen shorter than 500dp whose height is less than its width, landscape requests
        // portrait; if the configuration already reports portrait, orientation goes back to the
        // user. For example, 800x360dp in landscape requests portrait.
        if (heightInDp < widthInDp && heightInDp < 500) {
            int orientation = res.getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
        List items = this.themeItems = new ArrayList();

        // Built-in themes come first, one per name in the setting_theme array, taken from the
        // first entries of ThemeManager's copied theme array. Null entries get neither an item nor
        // a tile.
        String[] builtinThemeNames = res
                .getStringArray(R.array.setting_theme);
        int builtinThemeCount = builtinThemeNames.length;

        ThemeColors[] themes = ThemeManager.getInstance().copyThemes();

        for (int i = 0; i < builtinThemeCount; ++i) {
            ThemeColors builtInTheme = themes[i];
            if (null == builtInTheme)
                continue;
            // Built-in items carry the theme id i + 1. View ids also start at 1, so the rules
            // below can refer to the tile before as id i.
            ThemeItem item = new ThemeItem(
                    builtinThemeNames[i], builtInTheme,
                    i + 1);
            items.add(item);

            ThemeItemView view = new ThemeItemView(getApplicationContext());
            view.setOnClickListener(this);
            view.setItem(item);
            view.setId(i + 1);
            view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    defaultItemSize,
                    defaultItemSize);
            params.setMargins(margin, margin, margin, margin);

            // The rule constants are RelativeLayout's: 3 is BELOW, 1 is RIGHT_OF and 9 is
            // ALIGN_PARENT_LEFT. The first six tiles sit below the theme name, the first at the
            // left edge and each other right of the tile before. Later tiles sit below id i - 5,
            // the tile six positions earlier, and index 6 starts at the left edge.
            if (i < 6) {
                params.addRule(3, R.id.themeName);
                if (i == 0) {
                    params.addRule(9);
                } else {
                    params.addRule(1, i);
                }
            } else {
                params.addRule(3, i - 5);
                if (i == 12) {
                    params.addRule(1, i - 5);
                } else if (i % 6 == 0) {
                    params.addRule(9);
                } else {
                    params.addRule(1, i);
                }
            }
            // Inserts before the frame's last child. Once onPause has left only themeNameView in
            // the frame, this keeps the name view last and tile i at child index i.
            galleryFrame.addView(view, galleryFrame.getChildCount() - 1,
                    params);
        }

        // Skin previews are decoded for a target of at most 150dp each way: width is 200/480 of
        // the screen and height 36% of it. At 1080x2000px and density 3 that gives min(450, 450)
        // by min(720, 450), so 450x450.
        int targetWidth = Math.min(metrics.widthPixels * 200 / 480,
                (int) (150 * metrics.density));
        int targetHeight = Math.min(metrics.heightPixels * 36 / 100,
                (int) (150 * metrics.density));
        SkinStorage.getSkinDir(this);
        ScreenSize size = new ScreenSize(targetWidth,
                targetHeight);
        // Skins follow the built-ins in the same array. Only SkinTheme entries get an item and a
        // tile, indexed by their array position i.
        for (int i = builtinThemeCount; i < themes.length; ++i) {
            ThemeColors theme = themes[i];
            if (theme instanceof SkinTheme) {
                SkinTheme skin = (SkinTheme) theme;
                Bitmap preview = skin.decodeScaled(this, size);

                ThemeItem item = new ThemeItem(skin, preview, i);
                items.add(item);

                ThemeItemView view = new ThemeItemView(getApplicationContext());
                view.setOnClickListener(this);
                view.setItem(item);
                view.setId(i + 1);
                view.setPadding(itemPadding, itemPadding, itemPadding,
                        itemPadding);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        defaultItemSize,
                        defaultItemSize);
                params.setMargins(margin, margin, margin, margin);

                // Uses the same rule constants. The tile with id 18 goes below id i - 10 at the
                // left edge, other multiples of 6 start a row at the left edge, and the rest sit
                // right of the tile before.
                params.addRule(3, i - 4);

                if (i + 1 == 18) {
                    params.addRule(3, i - 10);
                    params.addRule(9);
                } else if (i % 6 == 0) {
                    params.addRule(9);
                } else {
                    params.addRule(1, i);
                }
                galleryFrame.addView(view,
                        galleryFrame.getChildCount() - 1, params);
            }
        }

        // Reads the saved id again to preselect its tile half a second later. 0 means a skin found
        // by custom_theme_name and -1 the first CustomBitmapTheme item. Ids from 2 up to the item
        // count select position id - 1, and any other id, including 1, selects position 0; for
        // example, id 3 selects position 2.
        PrefReader pref = new PrefReader(this);
        int prefThemeId = pref.getIntSafe(R.string.pref_theme, 1);
        if (prefThemeId == 0) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                ThemeItem item = (ThemeItem) items.get(i);
                if (!isSkinTheme(item))
                    continue;
                if (item.getName().equals(pref.getStringByKey("custom_theme_name", ""))) {
                    Message msg = this.previewHandler.obtainMessage(0, i, 0,
                            (View) galleryFrame.getChildAt(i));
                    this.previewHandler.sendMessageDelayed(msg, 500L);
                    break;
                }
            }
        } else if (prefThemeId == -1) {
            for (int i = 0; i < items.size(); ++i) {
                if (ThemeItem.colorsOf((ThemeItem) items.get(i)) instanceof CustomBitmapTheme) {
                    Message msg = this.previewHandler.obtainMessage(0, i, 0,
                            (View) galleryFrame.getChildAt(i));
                    this.previewHandler.sendMessageDelayed(msg, 500L);
                    break;
                }
            }
        } else if (prefThemeId <= 1 || prefThemeId > items.size()) {
            Message msg = this.previewHandler.obtainMessage(0, 0, 0,
                    (View) galleryFrame.getChildAt(0));
            this.previewHandler.sendMessageDelayed(msg, 500L);
        } else {
            int pos = prefThemeId - 1;
            Message msg = this.previewHandler.obtainMessage(0, pos, 0,
                    (View) galleryFrame.getChildAt(pos));
            this.previewHandler.sendMessageDelayed(msg, 500L);
        }
        registerFinishReceiver();
    }

    /**
     * Does nothing while no input method service instance exists.
     */
    private void refreshInputService() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service != null) {
            service.reloadSettings();
        }
    }

    /**
     * Drops any pending preselection, pushes settings to the service, and empties the gallery down
     * to themeNameView so onResume can rebuild it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        previewHandler.removeMessages(0);
        refreshInputService();
        galleryFrame.removeAllViews();
        galleryFrame.addView(themeNameView);
        unregisterFinishReceiver();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        pickerPending = true;
        if (enableCheckPending) {
            enableCheckPending = false;
            promptEnableIme();
        }
    }

    /**
     * Moves the highlight, records the item and saves the choice immediately, so the keyboard
     * reflects it before OK is pressed.
     */
    private void selectTheme(View item, int pos) {
        if (selectedView != item && selectedView instanceof ThemeItemView) {
            ((ThemeItemView) selectedView).setHighlighted(false);
        }
        if (item instanceof ThemeItemView) {
            ((ThemeItemView) item).setHighlighted(true);
        }
        selectedView = item;
        ThemeItem themeItem = this.selectedItem = (ThemeItem) themeItems.get(pos);

        final Button editButton = this.editButton;
        editButton.setEnabled(isSkinTheme(themeItem));

        final TextView themeNameView = this.themeNameView;
        themeNameView.setText(themeItem.getName());

        ThemeManager manager = ThemeManager.getInstance();
        ThemeColors theme = themeItem.getSource();
        // Positions below ThemeManager's theme count are built-ins and are saved as id pos + 1,
        // the reverse of onResume's pos = id - 1. Bitmap themes save -1, and skins save their
        // name.
        if (pos < manager.getThemeCount()) {
            manager.saveThemeId(pos + 1, this);
        } else if (theme instanceof CustomBitmapTheme) {
            manager.saveThemeId(-1, this);
        } else {
            manager.saveCustomThemeName(ThemeItem.nameOf(themeItem), this);
        }

        refreshInputService();

        final EditText textView = (EditText) findViewById(R.id.theme_invisible_text);
        final InputMethodManager imm = (InputMethodManager) ThemeSelectionActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard on the hidden field after every selection.
        imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);

        // Only the first selection after each resume can bring up the picker prompt.
        if (pickerPending) {
            pickerPending = false;
            promptSelectIme();
        }
    }

    private void registerFinishReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("ATOK_ThemeSelectionActivity_ACTION_FINISH"));
    }

    private void unregisterFinishReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * Finishes the activity when the action string is broadcast locally while this receiver is
     * registered.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * When the id differs from the one at entry, finishing is left to ReviewPrompter, which calls
     * onReviewFinished; otherwise the activity finishes at once.
     */
    private void confirmSelection() {
        if (hasThemeChanged()) {
            ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.change_theme);
        } else {
            finish();
        }
    }

    /**
     * Writes back all five values captured in onCreate with a synchronous commit; the theme id is
     * stored as a string.
     */
    private void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getResources().getString(R.string.pref_theme), Integer.toString(themeIndex));
        editor.putString("custom_theme_name", customThemeName);
        editor.putBoolean(getResources().getString(R.string.pref_no_engrave), noEngrave);
        editor.putBoolean(getResources().getString(R.string.pref_hide_tenkey_sublabel), hideTenkeySubLabel);
        editor.putBoolean(getResources().getString(R.string.pref_qwerty_upper2), qwertyUpper);
        editor.commit();
    }

    /**
     * Pairs a display name with its theme colors, an index and a preview bitmap. Built-in items
     * have no preview; skin items have a decoded one.
     */
    private static final class ThemeItem {
        static String nameOf(ThemeItem item) {
            return item.name;
        }

        private final String name;
        private final ThemeColors source;
        private final int index;
        private final Bitmap preview;

        static int indexOf(ThemeItem item) {
            return item.index;
        }

        static ThemeColors colorsOf(ThemeItem item) {
            return item.source;
        }

        /**
         * A skin item takes its name from the skin.
         */
        public ThemeItem(SkinTheme skinTheme, Bitmap preview, int index) {
            this.source = skinTheme;
            this.name = skinTheme.getName();
            this.index = index;
            this.preview = preview;
        }

        public ThemeItem(String name, ThemeColors source, int index) {
            this.name = name;
            this.source = source;
            this.index = index;
            this.preview = null;
        }

        public ThemeColors getSource() {
            return this.source;
        }

        public String getName() {
            return this.name;
        }

        public Bitmap getPreview() {
            return this.preview;
        }
    }

    /**
     * Draws one gallery tile: either a preview bitmap scaled to the padded area or two color
     * bands, plus a double border when highlighted.
     */
    private static final class ThemeItemView extends View {
        private Paint paint = new Paint();
        private ThemeItem item;
        private final float density = getResources().getDisplayMetrics().density;
        private final RectF bounds = new RectF();
        private boolean selected;

        public ThemeItemView(Context context) {
            super(context);
        }

        void setHighlighted(boolean value) {
            this.selected = value;
            invalidate();
        }

        /**
         * Redraws only when a different item is set.
         */
        public void setItem(ThemeItem item) {
            if (this.item != item) {
                this.item = item;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int width = getWidth();

            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = width - getPaddingRight();
            final int bottom = height - getPaddingBottom();
            final float density = this.density;
            final Paint paint = this.paint;
            final RectF bounds = this.bounds;
            final Bitmap preview = item.getPreview();
            // Without a preview, colors[0] fills from top down to (bottom - top) * 0.8 and
            // colors[1] fills the rest. A 164px tile with 8px padding gives top 8, bottom 156 and
            // a split at 118.4.
            if (preview == null) {
                paint.setStyle(Paint.Style.FILL);
                float upperBottom = (bottom - top) * 0.8f;
                int[] colors = ThemeItem.colorsOf(item).getColors();
                bounds.set(left, top, right, upperBottom);
                paint.setColor(colors[0]);
                canvas.drawRect(bounds, paint);
                bounds.set(left, upperBottom, right, bottom);
                paint.setColor(colors[1]);
                canvas.drawRect(bounds, paint);
            } else {
                bounds.set(left, top, right, bottom);
                paint.setColor(0xffffffff);
                canvas.drawBitmap(preview, null, bounds, paint);
            }

            // A white 4dp frame is overdrawn by a 3dp black one, both inset by half a stroke so
            // they stay inside the padded area, which leaves a 1dp white line inside the black. At
            // density 3 the strokes are 12px and 9px.
            if (selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xffffffff);
                float strokeWidth = 4 * density;
                float halfStrokeWidth = strokeWidth / 2;
                paint.setStrokeWidth(strokeWidth);
                canvas.drawRect(left + halfStrokeWidth, top + halfStrokeWidth, right - halfStrokeWidth, bottom - halfStrokeWidth, paint);
                paint.setColor(0xff000000);
                strokeWidth = 3 * density;
                halfStrokeWidth = strokeWidth / 2;
                paint.setStrokeWidth(strokeWidth);
                canvas.drawRect(left + halfStrokeWidth, top + halfStrokeWidth, right - halfStrokeWidth, bottom - halfStrokeWidth, paint);
            }
        }
    }

    /**
     * Dismisses any dialog still held in the field before showing a new one; the OK button has no
     * action beyond closing the dialog.
     */
    private void showMessageDialog(int message) {
        if (dialog != null)
            dialog.dismiss();

        final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
        builder.setMessage(message);
        builder.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Compares only the numeric theme id against the one read in onCreate; custom_theme_name is
     * not considered.
     */
    private boolean hasThemeChanged() {
        PrefReader pref = new PrefReader(this);
        int prefThemeId = pref.getIntSafe(R.string.pref_theme, 1);
        return themeIndex != prefThemeId;
    }

    /**
     * On a theme change, sends an analytics event with the selected item's name and the
     * screen_from extra, which defaults to control_panel. It then dismisses the dialog and
     * recycles every preview bitmap in the current list.
     */
    @Override
    protected void onDestroy() {
        if (hasThemeChanged()) {
            String screenFrom = getIntent().getStringExtra("screen_from");
            if (screenFrom == null) {
                screenFrom = "control_panel"; // default
            }
            final Analytics analytics = Analytics.getInstance();
            EventHolder eventHolder = new EventHolder(Analytics.EventType.CHANGE_SETTING_INPUT_THEME);
            analytics.addParam(eventHolder, "select_theme_name", ThemeItem.nameOf(selectedItem));
            analytics.addParam(eventHolder, "screen_from", screenFrom);
            analytics.sendEvent(eventHolder);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (themeItems != null) {
            int count = themeItems.size();
            for (int i = 0; i < count; ++i) {
                Bitmap bitmap = ((ThemeItem) themeItems.get(i))
                        .getPreview();
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }
        }
        super.onDestroy();
    }
}
