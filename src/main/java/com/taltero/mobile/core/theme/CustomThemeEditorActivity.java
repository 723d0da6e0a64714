/*
 * Runs the screen where a user edits a custom keyboard theme: a portrait and a landscape
 * background image, a gray foreground level, a background transparency, a repositioning choice and
 * an edge-visible flag. Images come from the system picker and then go through
 * ImageEditorActivity, and the results return through onActivityResult with request codes 1 to 4.
 * The edited values live in a Skin object and in two ImageEditingInfo records. Saving runs on an
 * AsyncTask that writes JPEG backgrounds and settings into a folder named after the theme. Its
 * result code picks the next step: finish the activity, ask for a name, or show a failure dialog,
 * all through the single shared dialog slot.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.ImageUtils;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SyncResultPair;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import dialogs.AlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CustomThemeEditorActivity extends ThemedActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Unsaved-changes flag. It makes the back key ask for confirmation, and the save task clears
     * it after a successful save.
     */
    private boolean modified;
    /**
     * Theme folder name taken from the launching intent. An empty string means an unnamed theme,
     * and saving it first asks the user for a name.
     */
    private String themeName;
    private Skin themeSettings;
    /**
     * Bitmaps shown in the previews and owned by this activity. Each one is recycled before it is
     * replaced and again in onDestroy.
     */
    private Bitmap portraitBitmap;
    private Bitmap landBitmap;
    /**
     * Stay null until the user finishes an image edit in this session. Only non-null records cause
     * a background image to be re-encoded on save.
     */
    private ImageEditingInfo portraitEditingInfo;
    private ImageEditingInfo landEditingInfo;
    private ImageView portraitPreview;
    private ImageView landPreview;
    private TextView portraitSubLabel;
    private TextView landSubLabel;
    private TextView foreValueText;
    private TextView transparencyValueText;
    private CheckBox edgeVisibleCheckBox;
    private SeekBar foreSeekBar;
    private SeekBar transparencySeekBar;
    private Spinner repositioningSpinner;
    /**
     * Seek bar position for transparency, always the stored transparency minus 64, so progress
     * 0..191 covers transparency 64..255.
     */
    private int transparencyProgress;
    /**
     * At most one save runs at a time. startSave cancels the previous task, and onDestroy cancels
     * the current one.
     */
    private SaveThemeTask saveTask;
    /**
     * One slot shared by every alert and by the progress dialog. Each new dialog dismisses the one
     * held here first.
     */
    private Dialog dialog;
    /**
     * Scratch folder for edited images. It is wiped on create and deleted on destroy, so nothing
     * carries over between sessions.
     */
    private File tempDir;

    public CustomThemeEditorActivity() {
        this.saveTask = null;
        this.dialog = null;
        this.portraitEditingInfo = null;
        this.landEditingInfo = null;
        this.tempDir = null;
    }

    /**
     * Request codes 1 and 2 are image picks (portrait, landscape) that go on to the editor, and
     * codes 3 and 4 are editor results (portrait, landscape) that replace the preview bitmap.
     */
    @Override
    protected void onActivityResult(final int i, final int n, final Intent intent) {
        // -1 is Activity.RESULT_OK. A cancelled pick or edit changes nothing.
        if (n != -1) {
            return;
        }
        if (intent == null) {
            return;
        }
        final Uri data = intent.getData();
        switch (i) {
            // The landscape pick opens the editor with false, so its result returns as code 4.
            case 2: {
                if (data == null) {
                    return;
                }
                this.openImageEditor(false, data);
                break;
            }
            case 1: {
                if (data == null) {
                    return;
                }
                this.openImageEditor(true, data);
                break;
            }
            // Portrait editor result. The returned info is kept, and its preview image becomes the
            // new portrait bitmap.
            case 3: {
                // Runs before the new info is stored, so the check sees whether any edit existed
                // before this one. Only the first edit of the session resets repositioning.
                this.resetRepositioningIfUnset();
                final Parcelable parcelable = intent.getExtras().getParcelable("KEY_IMAGE_EDITING_INFO");
                if (parcelable instanceof ImageEditingInfo) {
                    this.portraitEditingInfo = (ImageEditingInfo)parcelable;
                }
                // The editor writes a preview file, and that file, not the original picked image,
                // is what gets shown here.
                final Bitmap loadBitmap = ImageUtils.loadBitmap(this.getApplicationContext(), this.portraitEditingInfo.getPreviewUri());
                if (loadBitmap == null) {
                    Toast.makeText((Context)this, R.string.message_cannot_load, 1).show();
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_THEME_EDITOR, this.getString(R.string.message_cannot_load), null);
                    break;
                }
                if (this.portraitBitmap != null) {
                    this.portraitBitmap.recycle();
                }
                // A rotation of 0 keeps the loaded bitmap as is. Otherwise the rotation and bitmap
                // go to ImageUtils.applyColorMode, its result is kept, and the intermediate bitmap
                // is recycled.
                if (this.portraitEditingInfo.getRotation() == 0) {
                    this.portraitBitmap = loadBitmap;
                }
                else {
                    this.portraitBitmap = ImageUtils.applyColorMode(this.portraitEditingInfo.getRotation(), loadBitmap);
                    loadBitmap.recycle();
                }
                this.modified = true;
                // If a landscape image already exists, the user is asked whether to drop it
                // (dialog 3) now that the portrait has changed.
                if (this.landBitmap != null) {
                    this.showEditorDialog(3);
                }
                this.updatePreviews();
                break;
            }
            // Landscape editor result. Same steps as the portrait case, without the prompt to
            // clear the other orientation.
            case 4: {
                this.resetRepositioningIfUnset();
                final Parcelable parcelable2 = intent.getExtras().getParcelable("KEY_IMAGE_EDITING_INFO");
                if (parcelable2 instanceof ImageEditingInfo) {
                    this.landEditingInfo = (ImageEditingInfo)parcelable2;
                }
                final Bitmap loadBitmap2 = ImageUtils.loadBitmap(this.getApplicationContext(), this.landEditingInfo.getPreviewUri());
                if (loadBitmap2 == null) {
                    Toast.makeText((Context)this, R.string.message_cannot_load, 1).show();
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_THEME_EDITOR, this.getString(R.string.message_cannot_load), null);
                    break;
                }
                if (this.landBitmap != null) {
                    this.landBitmap.recycle();
                }
                if (this.landEditingInfo.getRotation() == 0) {
                    this.landBitmap = loadBitmap2;
                }
                else {
                    this.landBitmap = ImageUtils.applyColorMode(this.landEditingInfo.getRotation(), loadBitmap2);
                    loadBitmap2.recycle();
                }
                this.modified = true;
                this.updatePreviews();
                break;
            }
        }
    }

    /**
     * Routes the editor's buttons. The two image areas take the pick-or-edit path, and clear and
     * cancel go through confirmation or finish.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.theme_image: {
                this.onThemeImageRequested(true);
                break;
            }
            case R.id.theme_image_land: {
                this.onThemeImageRequested(false);
                break;
            }
            // Clearing deletes the saved theme, so it asks first (dialog 4).
            case R.id.clear: {
                this.showEditorDialog(4);
                break;
            }
            // Saves under the current name. An empty name makes the task return 1, which reopens
            // dialog 1 to ask for one.
            case R.id.save: {
                this.startSave(this.themeName);
                break;
            }
            case R.id.cancel: {
                this.finish();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Prepares the scratch folder, binds the views and listeners, then loads the stored theme and
     * pushes its values into the widgets.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Leftover temp files from an earlier session are removed before the folder is recreated
        // empty.
        this.tempDir = SkinStorage.resolveFile(this.getApplicationContext(), "skins_temp");
        if (this.tempDir.exists()) {
            SkinStorage.deleteRecursively(this.tempDir);
        }
        this.tempDir.mkdir();
        String themeName;
        // A non-empty name becomes the title. A missing or empty extra is stored as "".
        if ((themeName = this.getIntent().getStringExtra("themeName")) != null && themeName.length() > 0) {
            this.setTitle((CharSequence)themeName);
        }
        else {
            themeName = "";
        }
        this.themeName = themeName;
        this.setContentView(R.layout.theme_editor);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.tool_bar));
        this.modified = false;
        this.portraitEditingInfo = null;
        this.landEditingInfo = null;
        this.portraitPreview = (ImageView)this.findViewById(R.id.theme_image_preview);
        this.landPreview = (ImageView)this.findViewById(R.id.theme_image_land_preview);
        this.portraitSubLabel = (TextView)this.findViewById(R.id.theme_image_sub);
        this.landSubLabel = (TextView)this.findViewById(R.id.theme_image_land_sub);
        (this.foreSeekBar = (SeekBar)this.findViewById(R.id.theme_fore_seek)).setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)this);
        this.foreValueText = (TextView)this.findViewById(R.id.theme_fore_value);
        (this.transparencySeekBar = (SeekBar)this.findViewById(R.id.theme_transparency_seek)).setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)this);
        this.transparencyValueText = (TextView)this.findViewById(R.id.theme_transparency_value);
        this.repositioningSpinner = (Spinner)this.findViewById(R.id.repositioning);
        // Spinner positions are the values stored in background.repositioning, and the default
        // selection is position 0.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource((Context)this, R.array.custom_theme_repositioning, R.layout.support_simple_spinner_dropdown_item);
        this.repositioningSpinner.setAdapter(adapter);
        this.repositioningSpinner.setSelection(0);
        this.findViewById(R.id.theme_image).setOnClickListener((View.OnClickListener)this);
        this.findViewById(R.id.theme_image_land).setOnClickListener((View.OnClickListener)this);
        this.findViewById(R.id.clear).setOnClickListener((View.OnClickListener)this);
        this.findViewById(R.id.save).setOnClickListener((View.OnClickListener)this);
        this.findViewById(R.id.cancel).setOnClickListener((View.OnClickListener)this);
        final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.edge_visible_layout);
        this.edgeVisibleCheckBox = (CheckBox)this.findViewById(R.id.edge_visible_checkbox);
        // Tapping the row anywhere flips the checkbox, whose state is read only at save time.
        linearLayout.setOnClickListener(v -> this.toggleEdgeVisible(v));
        // loadTheme must run after edgeVisibleCheckBox is bound, because it sets the checkbox.
        // refreshAll must follow because it reads what loadTheme loaded.
        this.loadTheme();
        this.refreshAll();
    }

    /**
     * Removes the scratch folder and frees the bitmaps, then cancels any running save and
     * dismisses any open dialog before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.tempDir != null && this.tempDir.exists()) {
            SkinStorage.deleteRecursively(this.tempDir);
        }
        this.releaseBitmaps();
        if (this.saveTask != null) {
            this.saveTask.cancel(true);
            this.saveTask = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Key code 4 is KEYCODE_BACK. With unsaved changes the key is consumed and dialog 2 asks
     * before closing.
     */
    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        if (this.modified && n == 4) {
            this.showEditorDialog(2);
            return true;
        }
        return super.onKeyDown(n, keyEvent);
    }

    /**
     * Writes the seek value straight into the Skin and refreshes only the label. Passing false
     * keeps updateForeColor and updateTransparency from setting the bar again.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, int min, final boolean b) {
        if (R.id.theme_fore_seek == seekBar.getId()) {
            // The value is clamped to 0..255 and used for all three channels, so progress 200
            // gives the gray rgb(200,200,200).
            min = Math.min(Math.max(min, 0), 255);
            // modified follows the fromUser flag, so it is true only when the user dragged the
            // bar.
            this.modified = b;
            this.themeSettings.foregroundColor = Color.rgb(min, min, min);
            this.updateForeColor(false);
        } else if (R.id.theme_transparency_seek == seekBar.getId()) {
            // Transparency is clamped to 0..191 and stored with an offset of 64. For example,
            // progress 100 stores 164.
            min = Math.min(Math.max(min, 0), 191);
            this.modified = b;
            this.transparencyProgress = min;
            this.themeSettings.background.transparency = min + 64;
            this.updateTransparency(false);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Builds the Skin from disk for themeName and decodes both stored backgrounds. An unnamed
     * theme starts out marked as modified and reads no theme folder.
     */
    private void loadTheme() {
        // A theme without a name counts as unsaved from the start
        final boolean unnamed = !(this.themeName != null && this.themeName.length() > 0);
        this.modified = unnamed;
        final File skinDir = SkinStorage.getSkinDir(this);
        int defaultBackgroundColor;
        // Themes named exactly "カスタム2" default to the ARGB int 0xFF000000 (opaque black), and all
        // others to 0xFFFFFFFF (opaque white).
        if ("カスタム2".equals(this.themeName)) {
            defaultBackgroundColor = -16777216;
        } else {
            defaultBackgroundColor = -1;
        }
        (this.themeSettings = new Skin(skinDir, defaultBackgroundColor)).load(this.themeName);
        // Turns the stored transparency back into a seek position. For example, 164 gives 100.
        this.transparencyProgress = this.themeSettings.background.transparency - 64;
        File resolveChild = null;
        // resolveChild stays null for an unnamed theme, so no folder lookup happens for the empty
        // name.
        if (!unnamed) {
            resolveChild = SkinStorage.resolveChild(skinDir, this.themeName);
        }
        this.portraitBitmap = SkinStorage.decodeSkinBackground(resolveChild, 1, null);
        this.landBitmap = SkinStorage.decodeSkinBackground(resolveChild, 2, null);
        this.edgeVisibleCheckBox.setChecked(this.themeSettings.background.edgeVisible);
    }

    /**
     * Portrait shows its bitmap or a built-in drawable chosen by theme name. Landscape shows its
     * own bitmap, otherwise the portrait bitmap, otherwise that drawable.
     */
    private void updatePreviews() {
        if (this.portraitBitmap != null) {
            this.portraitPreview.setImageBitmap(this.portraitBitmap);
            this.portraitPreview.invalidate();
            this.portraitSubLabel.setVisibility(View.GONE);
        }
        else {
            int n;
            if ("カスタム2".equals(this.themeName)) {
                n = R.drawable.custom2_kbd_bg;
            }
            else {
                n = R.drawable.custom1_kbd_bg;
            }
            this.portraitPreview.setImageResource(n);
            this.portraitSubLabel.setVisibility(View.VISIBLE);
        }
        // The landscape sub label stays visible whenever landscape has no bitmap of its own, even
        // while it shows the portrait image.
        if (this.landBitmap != null) {
            this.landPreview.setImageBitmap(this.landBitmap);
            this.landSubLabel.setVisibility(View.GONE);
        }
        else {
            if (this.portraitBitmap != null) {
                this.landPreview.setImageBitmap(this.portraitBitmap);
            }
            else {
                int n2;
                if ("カスタム2".equals(this.themeName)) {
                    n2 = R.drawable.custom2_kbd_bg;
                }
                else {
                    n2 = R.drawable.custom1_kbd_bg;
                }
                this.landPreview.setImageResource(n2);
            }
            this.landSubLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the foreground level as its red channel, which equals every channel for the gray
     * colors set here. The label is drawn in that color.
     */
    private void updateForeColor(final boolean b) {
        final int foregroundColor = this.themeSettings.foregroundColor;
        final int red = Color.red(foregroundColor);
        this.foreValueText.setText((CharSequence)String.valueOf(red));
        this.foreValueText.setTextColor(foregroundColor);
        // The shadow uses the inverse gray so the label stays readable. For example, level 200
        // gets a shadow of rgb(55,55,55).
        final int n = 255 - red;
        this.foreValueText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.rgb(n, n, n));
        // Setting the progress calls onProgressChanged with fromUser false, which stores the same
        // value again and sets modified to false.
        if (b) {
            this.foreSeekBar.setProgress(red);
        }
    }

    /**
     * The stored repositioning value is used directly as the spinner position.
     */
    private void syncRepositioningSpinner() {
        this.repositioningSpinner.setSelection(this.themeSettings.background.repositioning);
    }

    /**
     * Pushes every loaded value into the UI. It is used after loadTheme on create and after
     * clearing.
     */
    private void refreshAll() {
        this.updatePreviews();
        this.updateForeColor(true);
        this.updateTransparency(true);
        this.syncRepositioningSpinner();
    }

    /**
     * Labels show the stored transparency (64..255), while the bar uses the offset progress.
     */
    private void updateTransparency(final boolean b) {
        this.transparencyValueText.setText((CharSequence)String.valueOf(this.themeSettings.background.transparency));
        if (b) {
            this.transparencySeekBar.setProgress(this.transparencyProgress);
        }
    }

    /**
     * Deletes the saved theme folder, reloads the defaults, and marks the result unsaved so the
     * empty theme can still be saved or confirmed on exit.
     */
    private void clearTheme() {
        if (this.themeName != null && this.themeName.length() > 0) {
            SkinStorage.deleteRecursively(SkinStorage.resolveFile(this, this.themeName));
        }
        this.loadTheme();
        this.refreshAll();
        // Set after loadTheme, which sets modified to false for a named theme.
        this.modified = true;
        // Cleared so a later save does not write images from before the clear.
        this.portraitEditingInfo = null;
        this.landEditingInfo = null;
        final ScrollView scrollView = (ScrollView)this.findViewById(R.id.scrollView);
        // 33 is View.FOCUS_UP, which scrolls back to the top of the form.
        scrollView.fullScroll(33);
        Toast.makeText((Context)this, R.string.message_done_clear, 0).show();
    }

    /**
     * Detaches each bitmap from its view before recycling it, then nulls the fields so later
     * checks see no image.
     */
    private void releaseBitmaps() {
        ImageUtils.setViewBackground(this.portraitPreview, null);
        if (this.portraitBitmap != null) {
            this.portraitBitmap.recycle();
            this.portraitBitmap = null;
        }
        ImageUtils.setViewBackground(this.landPreview, null);
        if (this.landBitmap != null) {
            this.landBitmap.recycle();
            this.landBitmap = null;
        }
    }

    /**
     * The view argument is unused. The checkbox flips whatever was tapped in the row.
     */
    private void toggleEdgeVisible(final View view) {
        this.edgeVisibleCheckBox.setChecked(!this.edgeVisibleCheckBox.isChecked());
    }

    /**
     * Only before any image edit this session does a new image put repositioning back to position
     * 0 and update the spinner to match.
     */
    private void resetRepositioningIfUnset() {
        if (this.portraitEditingInfo == null && this.landEditingInfo == null) {
            this.themeSettings.background.repositioning = 0;
            this.syncRepositioningSpinner();
        }
    }

    /**
     * Portrait reopens the editor when an edit exists, otherwise it picks a new image. Landscape
     * picks a new image unless it already has an edit, or has no bitmap while a portrait edit
     * exists; in that case the editor opens and createEditingInfo seeds it from the portrait edit.
     */
    private void onThemeImageRequested(final boolean b) {
        if (b) {
            if (this.portraitEditingInfo != null) {
                this.openImageEditor(true, null);
            }
            else {
                this.pickImage(1);
            }
        }
        else if (this.landEditingInfo == null && (this.landBitmap != null || this.portraitEditingInfo == null)) {
            this.pickImage(2);
        }
        else {
            this.openImageEditor(false, null);
        }
    }

    /**
     * Dialog codes: 1 asks for a name and saves, 2 confirms closing, 3 offers to drop the
     * landscape image, 4 confirms clearing, and 5 reports a failed save. The save task's result
     * codes 1 and 5 map straight onto these.
     */
    private void showEditorDialog(final int n) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        switch (n) {
            // Failure notice with an OK button only. The failure is also logged to analytics.
            case 5: {
                final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder((Context)this);
                builder.setMessage(R.string.dialog_message_save_failed);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                (this.dialog = builder.create()).show();
                Analytics.getInstance().logError(Analytics.EventType.ERROR_THEME_EDITOR, this.getString(R.string.dialog_message_save_failed), null);
                break;
            }
            case 4: {
                final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder((Context)this);
                builder.setMessage(R.string.dialog_message_confirm_clear);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        CustomThemeEditorActivity.this.clearTheme();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                (this.dialog = builder.create()).show();
                break;
            }
            // Dropping the landscape image also drops its edit info, so the preview falls back to
            // the portrait image and the save deletes the landscape file.
            case 3: {
                final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder((Context)this);
                builder.setMessage(R.string.dialog_message_confirm_clear_land);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        if (CustomThemeEditorActivity.this.landBitmap != null) {
                            CustomThemeEditorActivity.this.landBitmap.recycle();
                            CustomThemeEditorActivity.this.landBitmap = null;
                            CustomThemeEditorActivity.this.landEditingInfo = null;
                            CustomThemeEditorActivity.this.updatePreviews();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                (this.dialog = builder.create()).show();
                break;
            }
            case 2: {
                final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder((Context)this);
                builder.setMessage(R.string.dialog_message_confirm_close);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        CustomThemeEditorActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                (this.dialog = builder.create()).show();
                break;
            }
            // Name prompt. OK saves under the typed text, so an empty entry returns code 1 and
            // reopens this dialog.
            case 1: {
                final EditText editText = new EditText((Context)this);
                final AlertDialog.Builder builder = AlertDialogBuilder.newBuilder((Context)this);
                builder.setTitle(R.string.dialog_title_save_theme);
                builder.setView(editText);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        CustomThemeEditorActivity.this.startSave(editText.getText().toString());
                    }
                });
                builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                (this.dialog = builder.create()).show();
                break;
            }
        }
    }

    /**
     * Starts ImageEditorActivity with the orientation, a fresh editing info, and, when a picked
     * image is given, its URI. A null URI re-edits the existing info.
     */
    private void openImageEditor(final boolean b, Uri uri) {
        final Intent intent = new Intent((Context)this, ImageEditorActivity.class);
        intent.putExtra("KEY_ORIENTATION_IS_PORTRAIT", b);
        final ImageEditingInfo editingInfo = this.createEditingInfo(b);
        int n;
        // Portrait edits return as request code 3 and landscape edits as 4 in onActivityResult.
        if (b) {
            n = 3;
        }
        else {
            n = 4;
        }
        intent.putExtra("KEY_IMAGE_EDITING_INFO", (Parcelable)editingInfo);
        if (uri != null) {
            intent.putExtra("KEY_GALLERY_IMAGE_URI", (Parcelable)uri);
        }
        this.startActivityForResult(intent, n);
    }

    /**
     * Builds the info handed to the editor. It copies an existing edit with a new temp path, or
     * starts an empty one.
     */
    private ImageEditingInfo createEditingInfo(final boolean b) {
        String s = "skins_temp_a";
        ImageEditingInfo imageEditingInfo2;
        if (b) {
            if (this.portraitEditingInfo != null) {
                // Alternates between the _a and _b names, so each new edit gets a path different
                // from the one the current info holds.
                if ("skins_temp_a".equals(this.portraitEditingInfo.getPath())) {
                    s = "skins_temp_b";
                }
                imageEditingInfo2 = new ImageEditingInfo(this.portraitEditingInfo.getRotation(), this.portraitEditingInfo.isAspectFixed(), this.portraitEditingInfo.isFlipped(), this.portraitEditingInfo.getOutputWidth(), this.portraitEditingInfo.getOutputHeight(), s, this.portraitEditingInfo.getSourceUri(), this.portraitEditingInfo.getOutputUri(), this.portraitEditingInfo.getPreviewUri());
            }
            else {
                imageEditingInfo2 = new ImageEditingInfo(s, null, null, null);
            }
        }
        else {
            String s2 = "skins_temp_land_a";
            if (this.landEditingInfo != null) {
                if ("skins_temp_land_a".equals(this.landEditingInfo.getPath())) {
                    s2 = "skins_temp_land_b";
                }
                return new ImageEditingInfo(this.landEditingInfo.getRotation(), this.landEditingInfo.isAspectFixed(), this.landEditingInfo.isFlipped(), this.landEditingInfo.getOutputWidth(), this.landEditingInfo.getOutputHeight(), s2, this.landEditingInfo.getSourceUri(), this.landEditingInfo.getOutputUri(), this.landEditingInfo.getPreviewUri());
            }
            // Without a landscape image of its own, start from the portrait edit
            if (this.landBitmap == null) {
                if (this.portraitEditingInfo != null) {
                    // The landscape copy of the portrait edit starts at the _a landscape path,
                    // since no landscape info exists yet.
                    return new ImageEditingInfo(this.portraitEditingInfo.getRotation(), this.portraitEditingInfo.isAspectFixed(), this.portraitEditingInfo.isFlipped(), this.portraitEditingInfo.getOutputWidth(), this.portraitEditingInfo.getOutputHeight(), "skins_temp_land_a", this.portraitEditingInfo.getSourceUri(), this.portraitEditingInfo.getOutputUri(), this.portraitEditingInfo.getPreviewUri());
                }
            }
            imageEditingInfo2 = new ImageEditingInfo(s2, null, null, null);
        }
        return imageEditingInfo2;
    }

    /**
     * Replaces the current dialog with a progress dialog that has no title and cannot be
     * cancelled. The save result dialog or finish replaces it later.
     */
    private void showProgressDialog(final int n) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = (Dialog)ProgressDialog.show((Context)this, (CharSequence)"", (CharSequence)this.getResources().getString(n), false, false);
    }

    /**
     * Opens the system content picker for any image type. The request code 1 or 2 tells
     * onActivityResult which orientation it is for.
     */
    private void pickImage(final int n) {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        this.startActivityForResult(intent, n);
    }

    /**
     * Cancels any earlier save so only one task writes the theme folder, then shows progress while
     * the new task runs.
     */
    private void startSave(final String s) {
        if (this.saveTask != null) {
            this.saveTask.cancel(true);
            this.saveTask = null;
        }
        (this.saveTask = new SaveThemeTask(this, s)).execute(new Integer[0]);
        this.showProgressDialog(R.string.dialog_message_save_progress);
    }

    /**
     * Static accessors let the nested save task read and change the activity's private state
     * through the activity it gets from its weak reference.
     */
    static Bitmap getLandBitmap(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.landBitmap;
    }

    static CheckBox getEdgeVisibleCheckBox(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.edgeVisibleCheckBox;
    }

    static ImageEditingInfo getPortraitEditingInfo(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.portraitEditingInfo;
    }

    static ImageEditingInfo getLandEditingInfo(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.landEditingInfo;
    }

    static Skin getThemeSettings(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.themeSettings;
    }

    static Spinner getRepositioningSpinner(final CustomThemeEditorActivity customThemeEditorActivity) {
        return customThemeEditorActivity.repositioningSpinner;
    }

    static void setLandBitmap(final CustomThemeEditorActivity customThemeEditorActivity, final Bitmap landBitmap) {
        customThemeEditorActivity.landBitmap = landBitmap;
    }

    static void setLandEditingInfo(final CustomThemeEditorActivity customThemeEditorActivity, final ImageEditingInfo landEditingInfo) {
        customThemeEditorActivity.landEditingInfo = landEditingInfo;
    }

    static void setModified(final CustomThemeEditorActivity customThemeEditorActivity, final boolean modified) {
        customThemeEditorActivity.modified = modified;
    }

    static void invokeUpdatePreviews(final CustomThemeEditorActivity customThemeEditorActivity) {
        customThemeEditorActivity.updatePreviews();
    }

    static void invokeClearTheme(final CustomThemeEditorActivity customThemeEditorActivity) {
        customThemeEditorActivity.clearTheme();
    }

    static void invokeStartSave(final CustomThemeEditorActivity customThemeEditorActivity, final String s) {
        customThemeEditorActivity.startSave(s);
    }

    static void invokeShowDialog(final CustomThemeEditorActivity customThemeEditorActivity, final int n) {
        customThemeEditorActivity.showEditorDialog(n);
    }

    /**
     * Background save. It holds the activity weakly, and each step first checks that the activity
     * still exists. Result codes are 0 (saved), 1 (no name) and 5 (failed).
     */
    private class SaveThemeTask extends AsyncTask {
        private final String themeName;
        private final WeakReference activityRef;

        private SaveThemeTask(final CustomThemeEditorActivity customThemeEditorActivity, final String s) {
            this.activityRef = new WeakReference<>(customThemeEditorActivity);
            this.themeName = s;
        }

        /**
         * Screen size as a pair: landscape (b true) puts the longer side first, portrait the
         * shorter. On a 1080x1920 screen, landscape gives (1920,1080).
         */
        private SyncResultPair computeTargetSize(final Context context, final boolean b) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            final int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            if (b) {
                return new SyncResultPair(max, min);
            }
            return new SyncResultPair(min, max);
        }

        /**
         * Picks the BitmapFactory inSampleSize for a decode. With the aspect-fixed flag it scales
         * by the longest side. Otherwise it fits the image to the screen-shaped target, with a
         * minimum factor of 2.
         */
        private int computeSampleSize(final Context context, final boolean b, final boolean b2, final BitmapFactory.Options options, final int n) {
            int n2;
            if (b2) {
                final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                final int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                final float n3 = (float) Math.max(options.outHeight, options.outWidth);
                // For example, a 4000-pixel longest side on a screen whose longer side is 1920
                // gives max(2.08, 2.02), and the ceiling is 3.
                n2 = (int)Math.ceil(Math.max(n3 / max, n3 / 1980.0f));
            }
            else {
                final SyncResultPair computeTargetSize = this.computeTargetSize(context, b);
                float n4;
                float n5;
                int n6;
                // For a 90 or 270 degree rotation the stored width and height are swapped, so the
                // rotated image is compared against the target.
                if (n != 90 && n != 270) {
                    n4 = (float)options.outWidth / computeTargetSize.first;
                    n5 = options.outHeight;
                    n6 = computeTargetSize.second;
                }
                else {
                    n4 = (float)options.outHeight / computeTargetSize.first;
                    n5 = options.outWidth;
                    n6 = computeTargetSize.second;
                }
                // For example, a 3000x4000 image with no rotation on a portrait 1080x1920 target
                // gives max(2.78, 2.08), and the ceiling is 3.
                final int n7 = (int)Math.ceil(Math.max(n4, n5 / n6));
                n2 = n7;
                // Results of 0 or 1 are raised to 2, or to 3 when either side is 1000 pixels or
                // more. For example, an 800x600 image decodes with factor 2.
                if (n7 < 2) {
                    if (options.outWidth < 1000 && options.outHeight < 1000) {
                        n2 = 2;
                    }
                    else {
                        n2 = 3;
                    }
                }
            }
            return n2;
        }

        /**
         * Decodes in two passes, bounds first and then the scaled image, and applies the stored
         * rotation. An exception is logged rather than thrown, and null comes back when no bitmap
         * was produced.
         */
        private Bitmap decodeBitmap(final Uri uri, final boolean b, final boolean b2) {
            if (uri == null) {
                return null;
            }
            final CustomThemeEditorActivity activity = (CustomThemeEditorActivity)this.activityRef.get();
            if (activity == null) {
                return null;
            }
            final Context applicationContext = activity.getApplicationContext();
            final ContentResolver contentResolver = applicationContext.getContentResolver();
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                // The bounds pass fills outWidth and outHeight without pixel memory, so the sample
                // size can be chosen before the real decode.
                final BitmapFactory.Options options = this.readImageBounds(uri, contentResolver);
                final int rotation = SkinStorage.readRotation(contentResolver, uri);
                final int sampleSize = this.computeSampleSize(applicationContext, b, b2, options, rotation);
                // The same options object is reused, so the bounds flag must be turned off or the
                // second decode would return no pixels.
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                inputStream = contentResolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                // The bitmap is redrawn through a rotation matrix, and the unrotated original is
                // recycled once the rotated copy exists.
                if (rotation > 0) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate((float)rotation);
                    final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    final Bitmap decoded = bitmap;
                    bitmap = rotated;
                    decoded.recycle();
                }
            }
            catch (Exception ex) {
                // Failures, including a decode that returns null, end up here. The finally block
                // still closes any open stream.
                LogHelper.logExceptionTagged("ThemeEditor", ex);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ex2) {
                        LogHelper.logExceptionTagged("ThemeEditor", ex2);
                    }
                }
            }
            return bitmap;
        }

        /**
         * Returns options holding only the image dimensions. The stream is closed even if decoding
         * fails, while an open failure propagates to decodeBitmap.
         */
        private BitmapFactory.Options readImageBounds(final Uri uri, final ContentResolver contentResolver) throws FileNotFoundException {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            final InputStream inputStream = contentResolver.openInputStream(uri);
            try {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ex) {
                        LogHelper.logExceptionTagged("ThemeEditor", ex);
                    }
                }
            }
            return options;
        }

        /**
         * Copies the form state and editing results into the Skin, then writes it under the given
         * name. It returns false when the activity is gone or the write fails.
         */
        private boolean applyThemeSettings(final Skin skin, final ImageEditingInfo imageEditingInfo, final ImageEditingInfo imageEditingInfo2, final String s, final boolean b) {
            final CustomThemeEditorActivity activity = (CustomThemeEditorActivity)this.activityRef.get();
            if (activity == null) {
                return false;
            }
            // The spinner's current position is read at save time, so a change there takes effect
            // without passing through onProgressChanged.
            skin.background.repositioning = CustomThemeEditorActivity.getRepositioningSpinner(activity).getSelectedItemPosition();
            if (imageEditingInfo != null) {
                skin.background.cropEnabled = imageEditingInfo.isFlipped();
                skin.background.cropHeight = imageEditingInfo.getOutputWidth();
                skin.background.cropWidth = imageEditingInfo.getOutputHeight();
            }
            if (imageEditingInfo2 != null) {
                skin.background.cropLandEnabled = imageEditingInfo2.isFlipped();
                skin.background.cropHeightLand = imageEditingInfo2.getOutputWidth();
                skin.background.cropWidthLand = imageEditingInfo2.getOutputHeight();
            }
            else if (b) {
                // b is true only when the landscape file was just deleted, so its crop values are
                // reset to match.
                skin.background.resetLandCrop();
            }
            skin.background.edgeVisible = CustomThemeEditorActivity.getEdgeVisibleCheckBox(activity).isChecked();
            return skin.save(s);
        }

        /**
         * Writes one orientation's background as a JPEG in the theme folder. b true means
         * landscape. A null info returns true without touching the existing file.
         */
        private boolean saveBackground(final ImageEditingInfo imageEditingInfo, final boolean b, final File file) {
            if (imageEditingInfo != null) {
                final String s = "kbd_bg.jpg";
                Uri uri;
                // The flipped flag selects the editor's output image, otherwise the original
                // source is decoded.
                if (imageEditingInfo.isFlipped()) {
                    uri = imageEditingInfo.getOutputUri();
                } else {
                    uri = imageEditingInfo.getSourceUri();
                }
                String s2 = s;
                if (b) {
                    s2 = "kbd_bg_land.jpg";
                }
                Bitmap applyColorMode = this.decodeBitmap(uri, b, imageEditingInfo.isAspectFixed());
                if (applyColorMode == null) {
                    return false;
                }
                // A non-zero rotation goes through ImageUtils.applyColorMode as in
                // onActivityResult, and the pre-transform bitmap is recycled.
                if (imageEditingInfo.getRotation() != 0) {
                    final Bitmap applyColorMode2 = ImageUtils.applyColorMode(imageEditingInfo.getRotation(), applyColorMode);
                    applyColorMode.recycle();
                    applyColorMode = applyColorMode2;
                }
                final boolean saveJpeg = this.saveJpeg(applyColorMode, new File(file, s2));
                if (applyColorMode != null) {
                    applyColorMode.recycle();
                }
                return saveJpeg;
            }
            else {
                return true;
            }
        }

        /**
         * A null bitmap deletes the file and reports success. saveTheme uses this to remove a
         * stale landscape background.
         */
        private boolean saveJpeg(final Bitmap bitmap, final File file) {
            if (bitmap != null) {
                return SkinStorage.saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG);
            }
            file.delete();
            return true;
        }

        /**
         * Saves the images, then the settings, into the theme folder. Every exit after
         * markSaveStart calls clearSaveTimestamp, and any failed step returns 5.
         */
        protected Integer saveTheme(final Integer... array) {
            if (this.themeName != null && this.themeName.length() > 0) {
                final CustomThemeEditorActivity customThemeEditorActivity = (CustomThemeEditorActivity)this.activityRef.get();
                if (customThemeEditorActivity == null) {
                    return 5;
                }
                // Brackets the write with a save marker, which is cleared on success and on each
                // failure path below.
                SkinStorage.markSaveStart(customThemeEditorActivity.getApplicationContext());
                final File resolveFile = SkinStorage.resolveFile(customThemeEditorActivity, this.themeName);
                if (!resolveFile.exists()) {
                    resolveFile.mkdir();
                }
                if (!this.saveBackground(CustomThemeEditorActivity.getPortraitEditingInfo(customThemeEditorActivity), false, resolveFile)) {
                    SkinStorage.clearSaveTimestamp(customThemeEditorActivity.getApplicationContext());
                    return 5;
                }
                if (!this.saveBackground(CustomThemeEditorActivity.getLandEditingInfo(customThemeEditorActivity), true, resolveFile)) {
                    SkinStorage.clearSaveTimestamp(customThemeEditorActivity.getApplicationContext());
                    return 5;
                }
                boolean b = false;
                // With no landscape bitmap and no landscape edit, the old landscape file is
                // deleted, and b tells applyThemeSettings to reset the landscape crop.
                if (CustomThemeEditorActivity.getLandBitmap(customThemeEditorActivity) == null && CustomThemeEditorActivity.getLandEditingInfo(customThemeEditorActivity) == null) {
                    final boolean b2 = b = this.saveJpeg(null, new File(resolveFile, "kbd_bg_land.jpg"));
                    if (!b2) {
                        SkinStorage.clearSaveTimestamp(customThemeEditorActivity.getApplicationContext());
                        return 5;
                    }
                }
                if (!this.applyThemeSettings(CustomThemeEditorActivity.getThemeSettings(customThemeEditorActivity), CustomThemeEditorActivity.getPortraitEditingInfo(customThemeEditorActivity), CustomThemeEditorActivity.getLandEditingInfo(customThemeEditorActivity), this.themeName, b)) {
                    SkinStorage.clearSaveTimestamp(customThemeEditorActivity.getApplicationContext());
                    return 5;
                }
                // Analytics records saves that have key edges turned on.
                if (CustomThemeEditorActivity.getThemeSettings(customThemeEditorActivity).background.edgeVisible) {
                    Analytics.getInstance().sendEvent(new EventHolder(Analytics.EventType.SHOW_CUSTOM_THEME_KEY_EDGE));
                }
                // Cleared before finish, so the back-key check no longer treats the theme as
                // unsaved.
                CustomThemeEditorActivity.setModified(customThemeEditorActivity, false);
                SkinStorage.clearSaveTimestamp(customThemeEditorActivity.getApplicationContext());
                return 0;
            }
            else {
                // An empty name returns 1, which handleSaveResult turns into the name prompt,
                // dialog 1.
                return 1;
            }
        }

        /**
         * Runs on the UI thread. It finishes on 0, otherwise it shows the dialog whose code
         * matches the result. It does nothing if the activity is gone.
         */
        protected void handleSaveResult(final Integer i) {
            final CustomThemeEditorActivity activity = (CustomThemeEditorActivity)this.activityRef.get();
            if (activity != null) {
                if (0 == i) {
                    activity.finish();
                }
                else {
                    CustomThemeEditorActivity.invokeShowDialog(activity, i);
                }
            }
        }

        /**
         * Runs saveTheme off the main thread. The task is started with an empty Integer array,
         * whose contents are not read.
         */
        @Override
        protected Object doInBackground(Object[] array) {
            return this.saveTheme((Integer[])array);
        }

        /**
         * Called on the main thread with saveTheme's Integer result, after the background work
         * completes.
         */
        @Override
        protected void onPostExecute(Object o) {
            this.handleSaveResult((Integer)o);
        }
    }
}
