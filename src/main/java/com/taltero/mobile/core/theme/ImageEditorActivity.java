/*
 * Lets the user pick an image, optionally crop it to the keyboard's aspect ratio, choose a color
 * filter, and hand the result back to the caller as an ImageEditingInfo. onCreate reads the
 * incoming ImageEditingInfo, fixes the orientation, binds the views, and then either loads a
 * gallery URI or restores the earlier preview. Decoding runs in LoadImageTask, which scales and
 * rotates the image and writes a thumbnail into the temp directory; applyFilter then sizes and
 * shows the preview. Picker results return with request code 1 and crop results with 203. The
 * single dialog field holds the current dialog, and each show method dismisses the old one first.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import app.prefs.PrefReader;
import app.prefs.PrefWriter;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.common.ImageUtils;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.ScreenSize;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import dialogs.AlertDialogBuilder;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Acts as its own listener for every button and for the filter spinner, so onClick and
 * onItemSelected route all user input.
 */
public class ImageEditorActivity extends ThemedActivity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private LinearLayout mainLayout;
	private ImageView previewImage;
	private Spinner filterSpinner;
	/**
	 * Unfiltered, scaled image; filteredBitmap can refer to this same object, so the two must not
	 * be recycled independently without an identity check.
	 */
	private Bitmap originalBitmap = null;
	private Bitmap filteredBitmap = null;
	/**
	 * Spinner position last applied; handleResult reapplies it after each reload, so a new image
	 * keeps the chosen filter.
	 */
	private int filterIndex = 0;
	private Uri sourceUri = null;
	/**
	 * Set only by a crop result and cleared when a new source image is picked.
	 */
	private Uri croppedUri = null;
	/**
	 * File URI of the thumbnail written into tempDir, or the caller's preview URI when nothing new
	 * has been loaded.
	 */
	private Uri outputUri = null;
	/**
	 * Selects the portrait or landscape preference keys and the thumbnail file name.
	 */
	private boolean portrait = true;
	private boolean cropped = false;
	/**
	 * Snapshot of the user's keyboard settings taken by loadKeyboardPrefs and written back by
	 * applyKeyboardSettings after beginCrop's temporary values.
	 */
	private boolean floatingKeyboard;
	private boolean transparentKeyboard;
	private boolean transparentEntire;
	private int transparency;
	private int cropWidth = 0;
	private int cropHeight = 0;
	/**
	 * Recreated empty on every launch by readEditingInfo; all thumbnails are written here.
	 */
	private File tempDir = null;
	private String tempDirName = null;
	/**
	 * Replaced by the picker's result intent in onActivityResult, so saveAndFinish may return that
	 * intent rather than the one that launched this activity.
	 */
	private Intent launchIntent;
	private String thumbnailName = null;
	private Dialog dialog;
	private LoadImageTask loadTask = null;

	/**
	 * Restores the snapshot taken in beginCrop, undoing the temporary floating, transparent,
	 * zero-transparency values.
	 */
	private void applyKeyboardSettings() {
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		saveKeyboardPrefs(floatingKeyboard, transparentEntire, transparentKeyboard, transparency);
		if (null != service) {
			service.reloadSettings();
		}
	}

	/**
	 * Only the old filtered bitmap is recycled, and only when it is a different object from
	 * originalBitmap, so the source stays usable for the next filter change.
	 */
	private void applyFilter(int index) {
		Bitmap oldFilteredBitmap = filteredBitmap;
		filteredBitmap = ImageUtils.applyColorMode(index, originalBitmap);

		if (oldFilteredBitmap != null && originalBitmap != oldFilteredBitmap)
		{
			oldFilteredBitmap.recycle();
		}

		if (originalBitmap != null) {
			// プレビュー表示画像は想定のサイズより小さければ拡大し、大きければ縮小する

			// プレビューサイズの目標値計算
			int destImageViewWidth;
			int destImageViewHeight;
			int maxImageViewWidth;
			int maxImageViewHeight;
			{
				ScreenSize screenSize = SystemUtils.getRealScreenSize(getWindowManager());

				// プレビュー表示枠（ImageView）の想定最大サイズ計算
				// 幅は画面の6割とする
				// 高さは画像の縦横比に合わせた高さとし、画面の6割を上限とする
				maxImageViewWidth = 600 * screenSize.width / 1000;
				// Example: a 1080x1920 screen gives maxImageViewWidth 648 and maxImageViewHeight
				// 1152; an 800x600 bitmap gives magRatio 0.81 and limitedHeight 486, so the view
				// becomes 648x486. A very tall image is capped at 1152 instead. Multiplying by 600
				// before dividing by 1000 keeps integer precision.
				float magRatio = (float) maxImageViewWidth / filteredBitmap.getWidth();
				int limitedHeight = (int) Math.floor(filteredBitmap.getHeight() * magRatio);
				maxImageViewHeight = 600 * screenSize.height / 1000;

				destImageViewWidth = maxImageViewWidth;
				destImageViewHeight = limitedHeight <= maxImageViewHeight ? limitedHeight : maxImageViewHeight;
			}

			{
				//拡大縮小処理はImageViewのサイズを変更して行う
				ViewGroup.LayoutParams params;
				params = previewImage.getLayoutParams();
				params.width = destImageViewWidth;
				params.height = destImageViewHeight;
				previewImage.setLayoutParams(params);
			}
		}

		previewImage.setImageBitmap(filteredBitmap);
		// Recorded after the preview is shown, so a reload reapplies exactly what is on screen.
		filterIndex = index;
	}

	/**
	 * The OK button does nothing beyond the default dismissal.
	 */
	private void showMessage(int message) {
		if (dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
		builder.setMessage(message);
		builder.setPositiveButton(com.welralin.atokmobile2.pv.service.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}


	/**
	 * The message resource is formatted with args before display.
	 */
	private void showFormattedMessage(int message, Object... args) {
		if (dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
		builder.setMessage(getResources().getString(message, args));
		builder.setPositiveButton(com.welralin.atokmobile2.pv.service.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Finishes the activity when OK is pressed and logs the message text as an editor error event.
	 */
	private void showErrorAndFinish(int message) {
		if (dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = AlertDialogBuilder.newBuilder(this);
		builder.setMessage(message);
		builder.setPositiveButton(com.welralin.atokmobile2.pv.service.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ImageEditorActivity.this.finish();
			}
		});
		dialog = builder.create();
		dialog.show();

		Analytics.getInstance().logError(Analytics.EventType.ERROR_THEME_EDITOR, getString(message), null);
	}

	/**
	 * The progress dialog cannot be cancelled by the user; the optional listener runs when code
	 * later dismisses it, which beginCrop uses to start cropping.
	 */
	private void showProgress(int message, DialogInterface.OnDismissListener onDismissListener) {
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = ProgressDialog.show(this, "", getResources().getString(message), false, false);
		if (null != onDismissListener) {
			dialog.setOnDismissListener(onDismissListener);
		}
	}

	/**
	 * Clears the field so a later show method does not dismiss the same dialog again.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void hideKeyboardWindow() {
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		if (null != service) {
			service.hideWindow();
		}
	}

	private void toggleSoftInput2() {
		InputMethodManager inputMethodManager =
				(InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Needs sourceUri set and mainLayout laid out; its aspect ratio is taken from the keyboard
	 * size so the crop matches the keyboard area.
	 */
	private void startCrop(Context context) {

		if (!ImageUtils.hasImageData(context, sourceUri)) {
			showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_selected_file_is_not_found);
			return;
		}
		{
			int keyWidth, keyHeight;
			PrefReader pref = new PrefReader(context);
			if (floatingKeyboard) {
				// フローティングキーボード設定時はその設定幅/高さを取得
				final int keyWidthNone = Integer.MIN_VALUE;
				keyWidth = pref.getInt(com.welralin.atokmobile2.pv.service.R.string.kbd_background_image_crop_width, keyWidthNone);
				keyHeight = pref.getInt(com.welralin.atokmobile2.pv.service.R.string.kbd_background_image_crop_height, keyWidthNone);
			} else {
				// 通常キーボードの場合は画面レイアウトの幅と、設定高さに下部余白を加えた高さを使用
				keyWidth = mainLayout.getWidth();
				int heightResId = this.portrait ?
						com.welralin.atokmobile2.pv.service.R.string.pref_sip_bottom_padding_port :
						com.welralin.atokmobile2.pv.service.R.string.pref_sip_bottom_padding_land;
				int bottomPaddingHeight = pref.getInt(heightResId, 0);
				final int codeKeyHeight = pref.getInt(com.welralin.atokmobile2.pv.service.R.string.kbd_background_image_crop_height, Integer.MIN_VALUE);
				// If the crop height is unset, MIN_VALUE plus a normal padding stays negative, so
				// the fallback still applies.
				keyHeight = codeKeyHeight + bottomPaddingHeight;
			}

			// 上の方法でキーボードの設定された幅/高さが取れなかった場合は画面幅と画面の下半分の高さを使用する
			if ((keyWidth <= 0) || (keyHeight <= 0)) {
				ScreenSize screenSize = SystemUtils.getRealScreenSize(getWindowManager());
				keyWidth = screenSize.width;
				keyHeight = screenSize.height / 2;
			}
			// The library intent is redirected to ImageCropperActivity with the orientation flag;
			// its result arrives in onActivityResult under code 203.
			Intent intent = CropImage.activity(sourceUri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(keyWidth, keyHeight).setFixAspectRatio(true).getIntent(context);
			intent.setClass(getApplicationContext(), ImageCropperActivity.class);
			intent.putExtra("KEY_ORIENTATION_IS_PORTRAIT", this.portrait);
			startActivityForResult(intent, 203);
		}
	}

	/**
	 * Floating mode is stored under the key for the current orientation; the other settings share
	 * one key. After commit the running service, if any, reloads.
	 */
	private void saveKeyboardPrefs(boolean floatingKbd, boolean transparentEntire, boolean transparentKbd, int transparency) {
		PrefWriter pref = new PrefWriter(getApplicationContext());
		int floatingId = this.portrait ? com.welralin.atokmobile2.pv.service.R.string.pref_sip_floating_kbd_port : com.welralin.atokmobile2.pv.service.R.string.pref_sip_floating_kbd_land;
		pref.putBoolean(floatingId, floatingKbd);
		pref.putBoolean(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparent_entire, transparentEntire);
		pref.putBoolean(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparent_kbd, transparentKbd);
		pref.putInt(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparency, transparency);
		pref.commit();
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		if (null != service) {
			service.reloadSettings();
		}
	}

	/**
	 * Cancels any earlier task so only the latest URI's result fills the preview. The progress
	 * dialog shown here is closed by handleResult on success or replaced by an error dialog.
	 */
	private void loadImage(Uri uri) {
		if (!ImageUtils.hasImageData(getApplicationContext(), uri)) {
			showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_selected_file_is_not_found);
			return;
		}

		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}
		previewImage.setImageBitmap(null);
		loadTask = new LoadImageTask(uri, this);
		loadTask.execute(new Integer[0]);

		showProgress(com.welralin.atokmobile2.pv.service.R.string.image_editor_progress, null);
	}

	/**
	 * Holds the activity through a WeakReference; both callbacks return early when it has been
	 * collected.
	 */
	private class LoadImageTask extends AsyncTask<Integer, Void, Integer> {
		private final Uri uri;
		private final WeakReference activityRef;

		LoadImageTask(Uri uri, ImageEditorActivity activity) {
			this.uri = uri;
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * Creates the temp directory (one level) if needed and deletes an old thumbnail before
		 * writing; returns the file URI on success and null on failure.
		 */
		private Uri saveToFile(File tmpDir, File thumbnail, Bitmap originalCropped) {
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			if (thumbnail.exists()) {
				thumbnail.delete();
			}
			return SkinStorage.saveBitmap(thumbnail, originalCropped, Bitmap.CompressFormat.PNG)
					? Uri.fromFile(thumbnail) : null;
		}

		/**
		 * Runs off the main thread. Returns 0 on success, -1 when the activity is gone or decoding
		 * fails, and -2 when the thumbnail cannot be written.
		 */
		protected Integer processImage(Integer... args) {
			ImageEditorActivity activity = (ImageEditorActivity)activityRef.get();
			if (null == activity) return -1;

			ScreenSize screenSize = SystemUtils.getRealScreenSize(activity.getWindowManager());
			int width = 600 * screenSize.width / 1000;
			int height = 600 * screenSize.height / 1000;

			Bitmap originalCropped = ImageUtils.loadScaledBitmap(activity.getApplicationContext(), uri, width, height);
			if (originalCropped == null) {
				return -1;
			}

			File thumbnail = new File(activity.tempDir, activity.thumbnailName);
			int rotation = SkinStorage.readRotation(activity.getContentResolver(), uri);
			// Only a positive rotation builds a rotated copy; the unrotated bitmap is recycled
			// once the copy exists.
			if (0 < rotation) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				Bitmap rotated = Bitmap.createBitmap(originalCropped, 0, 0, originalCropped.getWidth(), originalCropped.getHeight(), matrix, true);
				originalCropped.recycle();
				originalCropped = rotated;
			}
			final Uri saved = saveToFile(activity.tempDir, thumbnail, originalCropped);
			// Stored before the save result is checked, so onDestroy still recycles it on the -2
			// path.
			activity.originalBitmap = originalCropped;
			if (saved == null) {
				return -2;
			}

			final Uri output = saveToFile(activity.tempDir, thumbnail, originalCropped);
			activity.outputUri = output;
			activity.originalBitmap = originalCropped;

			return 0;
		}

		/**
		 * Runs on the main thread. On 0 the current filter is applied to the new bitmap and the
		 * progress dialog closes; error codes replace it with a dialog that finishes the activity.
		 * Any other value does nothing.
		 */
		protected void handleResult(Integer result) {
			ImageEditorActivity activity = (ImageEditorActivity)activityRef.get();
			if (activity != null) {
				switch (result) {
					case 0: {
						activity.applyFilter(activity.filterIndex);
						activity.dismissDialog();
						return;
					}
					case -1:{
						activity.showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_failed_to_make_bitmap);
						return;
					}
					case -2: {
						activity.showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_failed_to_save);
						return;
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(Integer[] objects) {
			return processImage(objects);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			handleResult(integer);
		}

	}

	/**
	 * Floating and transparent-keyboard modes read as false whenever
	 * isLegacyImeSettingsUnavailable returns true. Defaults are entire transparency on and
	 * transparency 50.
	 */
	private void loadKeyboardPrefs() {
		PrefReader pref = new PrefReader(getApplicationContext());
		int res = portrait ? com.welralin.atokmobile2.pv.service.R.string.pref_sip_floating_kbd_port : com.welralin.atokmobile2.pv.service.R.string.pref_sip_floating_kbd_land;
		floatingKeyboard = pref.getBoolean(res, false) && !SystemUtils.isLegacyImeSettingsUnavailable();
		transparentKeyboard = pref.getBoolean(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparent_kbd, false) && !SystemUtils.isLegacyImeSettingsUnavailable();
		transparentEntire = pref.getBoolean(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparent_entire, true);
		transparency = pref.getInt(com.welralin.atokmobile2.pv.service.R.string.pref_sip_transparency, 50);
	}

	/**
	 * When auto-rotate is locked, cropping is disabled and its description is shown instead.
	 */
	private void bindViews(ImageEditingInfo editableInfo) {

		mainLayout = (LinearLayout) findViewById(com.welralin.atokmobile2.pv.service.R.id.main_activity);
		previewImage = (ImageView) findViewById(com.welralin.atokmobile2.pv.service.R.id.theme_image_preview);

		findViewById(com.welralin.atokmobile2.pv.service.R.id.theme_image).setOnClickListener(this);

		//クロップ
		findViewById(com.welralin.atokmobile2.pv.service.R.id.crop_image).setOnClickListener(this);
		View cropButton = findViewById(com.welralin.atokmobile2.pv.service.R.id.crop_image);
		cropButton.setOnClickListener(this);
		if (SystemUtils.isAutoRotateLocked()) {
			cropButton.setEnabled(false);
			findViewById(com.welralin.atokmobile2.pv.service.R.id.crop_description).setVisibility(View.VISIBLE);
		} else {
			cropButton.setOnClickListener(this);
			findViewById(com.welralin.atokmobile2.pv.service.R.id.crop_description).setVisibility(View.GONE);
		}

		//高解像度
		View highResCheckbox = findViewById(com.welralin.atokmobile2.pv.service.R.id.high_resolution_checkbox);
		highResCheckbox.setOnClickListener(this);
		((CheckBox)highResCheckbox).setChecked(editableInfo.isAspectFixed());

		findViewById(com.welralin.atokmobile2.pv.service.R.id.ok).setOnClickListener(this);
		findViewById(com.welralin.atokmobile2.pv.service.R.id.cancel).setOnClickListener(this);

		filterSpinner = (Spinner) findViewById(com.welralin.atokmobile2.pv.service.R.id.image_filter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, com.welralin.atokmobile2.pv.service.R.array.custom_theme_filter,
				com.welralin.atokmobile2.pv.service.R.layout.support_simple_spinner_dropdown_item);
		filterSpinner.setAdapter(adapter);
		// The spinner's starting position comes from editableInfo.getRotation().
		filterSpinner.setSelection(editableInfo.getRotation());
		filterSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Each guard shows a message and returns without changing settings. The snapshot must be read
	 * before saveKeyboardPrefs overwrites the values. The keyboard is then toggled, hidden 500 ms
	 * later, and restored and the progress closed after another 500 ms. The dismiss listener
	 * therefore starts the crop about one second in, after the user's settings are back.
	 */
	private void beginCrop() {
		Context context = getApplicationContext();
		if (!SystemUtils.isDefaultInputMethod(context)) {
			showFormattedMessage(
					com.welralin.atokmobile2.pv.service.R.string.dialog_atok_disable,
					getResources().getString(com.welralin.atokmobile2.pv.service.R.string.ime_name));
			return;
		}

		if (!FeatureAccess.isAgreed(context)) {
			showMessage(com.welralin.atokmobile2.pv.service.R.string.dialog_atok_allow_to_use);
			return;
		}

		// The multi-window check applies only when isHighContrastAllowed returns true.
		if (SystemUtils.isHighContrastAllowed()) {
			if (isInMultiWindowMode()) {
				showMessage(com.welralin.atokmobile2.pv.service.R.string.dialog_multi_window_mode);
				return;
			}
		}

		if (AtokDataExtractActivity.needsExtraction(context, true)) {
			showMessage(com.welralin.atokmobile2.pv.service.R.string.dialog_need_extract_data);
			return;
		}

		loadKeyboardPrefs();
		saveKeyboardPrefs(true, true, true, 0);

		showProgress(com.welralin.atokmobile2.pv.service.R.string.image_editor_progress, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startCrop(getApplicationContext());
			}
		});

		toggleSoftInput2();
		// キーボードを一旦隠し、その後に元の設定へ戻して進捗ダイアログを閉じる
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideKeyboardWindow();

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						applyKeyboardSettings();
						dismissDialog();
					}
				}, 500);
			}
		}, 500);
	}

	/**
	 * sourceUri is left unchanged, so later checks still test the original image while the preview
	 * reloads from the cropped file.
	 */
	private void applyCropResult(Uri result, int width, int height) {
		cropped = true;
		cropWidth = width;
		cropHeight = height;
		croppedUri = result;

		ScrollView scrollView = (ScrollView) findViewById(com.welralin.atokmobile2.pv.service.R.id.scrollView);
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		loadImage(result);
	}

	/**
	 * The thumbnail is written here only if no load has already produced it; otherwise the
	 * existing outputUri is kept.
	 */
	private void saveAndFinish() {
		if (!ImageUtils.hasImageData(getApplicationContext(), sourceUri)) {
			showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_selected_file_is_not_found);
			return;
		}

		//保存ファイルが無ければ新規で保存する
		File outputFile = new File(tempDir, thumbnailName);
		if (!outputFile.exists()) {
			if (SkinStorage.saveBitmap(outputFile, originalBitmap, Bitmap.CompressFormat.PNG)) {
				outputUri = Uri.fromFile(outputFile);
			}
		}

		CompoundButton checkboxHires = (CheckBox)findViewById(com.welralin.atokmobile2.pv.service.R.id.high_resolution_checkbox);
		ImageEditingInfo result = new ImageEditingInfo(
				filterIndex,
				checkboxHires.isChecked(),
				cropped,
				cropHeight,
				cropWidth,
				tempDirName,
				sourceUri,
				croppedUri,
				outputUri);
		// Result goes on launchIntent, which may be the picker's intent.
		launchIntent.putExtra("KEY_IMAGE_EDITING_INFO", result);
		setResult(RESULT_OK, launchIntent);
		finish();
	}

	/**
	 * Resets crop state, frees the old bitmap and sets the filter back to position 0 before
	 * loading, so nothing from the previous image carries over.
	 */
	private void setSourceImage(Uri uri) {
		cropped = false;
		cropWidth = 0;
		cropHeight = 0;
		sourceUri = uri;
		croppedUri = null;
		previewImage.setImageBitmap(null);
		if (null != originalBitmap) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		filterSpinner.setSelection(0);
		ScrollView scrollView = (ScrollView) findViewById(com.welralin.atokmobile2.pv.service.R.id.scrollView);
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		loadImage(uri);
	}

	/**
	 * The temp directory sits under "skins_temp", named by the info's path, and is deleted and
	 * recreated so no stale thumbnail survives. A missing or wrong-type extra throws a
	 * RuntimeException and stops startup.
	 */
	private ImageEditingInfo readEditingInfo(Intent intent) {
		File tmpDir = SkinStorage.resolveFile(getApplicationContext(), "skins_temp");
		Parcelable info = intent.getParcelableExtra("KEY_IMAGE_EDITING_INFO");
		ImageEditingInfo result = null;

		if (info instanceof ImageEditingInfo) {
			result = (ImageEditingInfo) info;
			tempDir = new File(tmpDir, result.getPath());
			if (tempDir.exists()) {
				SkinStorage.deleteRecursively(tempDir);
			}
			this.tempDir.mkdir();
			tempDirName = result.getPath();
		}

		if (result == null) {
			LogHelper.logWarningMessage("Could not receive the parameters required for startup.");
			throw new RuntimeException();
		}
		return result;
	}

	/**
	 * Uses the same 60% screen bounds as the loader; if decoding returns null, the preview and
	 * originalBitmap are left as they were.
	 */
	private void loadPreviewBitmap(ImageEditingInfo editableInfo) {
		ScreenSize screenSize = SystemUtils.getRealScreenSize(getWindowManager());
		int maxWidth = 600 * screenSize.width / 1000;
		int maxHeight = 600 * screenSize.height / 1000;

		Bitmap bitmap = ImageUtils.loadScaledBitmap(getApplicationContext(), editableInfo.getPreviewUri(), maxWidth, maxHeight);
		if (bitmap != null) {
			previewImage.setImageBitmap(bitmap);
			originalBitmap = bitmap;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data go to the superclass unchanged.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (data == null) {
			super.onActivityResult(requestCode, resultCode, null);
			return;
		}
		switch (requestCode) {
			case 1: {
				launchIntent = data;
				Uri uri = data.getData();
				setSourceImage(uri);
				break;
			}
			case 203: {
				// A crop is accepted only while the source image still exists; otherwise the
				// editor shows an error and closes.
				if (!ImageUtils.hasImageData(getApplicationContext(), sourceUri)) {
					showErrorAndFinish(com.welralin.atokmobile2.pv.service.R.string.dialog_selected_file_is_not_found);
					break;
				}

				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				// Crop dimensions default to 0 when the extras are absent.
				applyCropResult(result.getUri(), data.getIntExtra("KEY_CROP_WIDTH", 0), data.getIntExtra("KEY_CROP_HEIGHT", 0));
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens a content picker for any image type; the result returns under request code 1.
			case com.welralin.atokmobile2.pv.service.R.id.theme_image: {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
				break;
			}
			case com.welralin.atokmobile2.pv.service.R.id.crop_image: {
				beginCrop();
				break;
			}
			case com.welralin.atokmobile2.pv.service.R.id.ok: {
				saveAndFinish();
				break;
			}
			case com.welralin.atokmobile2.pv.service.R.id.cancel: {
				// Returns no editing info.
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	}

	/**
	 * Orientation and thumbnailName are set before setContentView and before any load, since
	 * LoadImageTask builds its file name from thumbnailName. bindViews must run before
	 * setSourceImage, which uses previewImage and filterSpinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchIntent = getIntent();

		ImageEditingInfo editableInfo = readEditingInfo(launchIntent);

		boolean isOrientationPortrait = launchIntent.getBooleanExtra("KEY_ORIENTATION_IS_PORTRAIT", true);

		if (isOrientationPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTitle(com.welralin.atokmobile2.pv.service.R.string.image_editor_title_portrait);
			thumbnailName = "kbd_bg_thumbnail.jpg";
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setTitle(com.welralin.atokmobile2.pv.service.R.string.image_editor_title_landscape);
			thumbnailName = "kbd_bg_thumbnail_land.jpg";
		}

		this.portrait = isOrientationPortrait;


		setContentView(com.welralin.atokmobile2.pv.service.R.layout.image_editor);
		//ツールバーをアクションバーとして設定する
		Toolbar toolbar = (Toolbar) findViewById(com.welralin.atokmobile2.pv.service.R.id.tool_bar);
		setSupportActionBar(toolbar);

		bindViews(editableInfo);

		//ギャラリー画像の指定があればその画像を読み込み、無ければ編集情報の内容を反映する
		if (launchIntent.hasExtra("KEY_GALLERY_IMAGE_URI")) {
			// If the extra is not a Uri, nothing is loaded and the preview stays empty.
			Parcelable info = launchIntent.getParcelableExtra("KEY_GALLERY_IMAGE_URI");
			if(info instanceof Uri) {
				Uri uri = (Uri) info;
				setSourceImage(uri);
			}
		} else {
			// Restores the earlier session without rewriting the thumbnail; the values from
			// editableInfo become the state saveAndFinish reports.
			loadPreviewBitmap(editableInfo);
			outputUri = editableInfo.getPreviewUri();
			//ここでのcropはトリミングの意味。
			sourceUri = editableInfo.getSourceUri();
			croppedUri = editableInfo.getOutputUri();
			cropped = editableInfo.isFlipped();
		}
	}

	/**
	 * Frees both bitmaps and cancels a running load so its result is not delivered after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		ImageUtils.setViewBackground(previewImage, null);

		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		if (filteredBitmap != null) {
			filteredBitmap.recycle();
			filteredBitmap = null;
		}

		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}


		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Reads the spinner's current position, which is passed to applyFilter.
		Spinner spinner = (Spinner) parent;
		int index = spinner.getSelectedItemPosition();
		applyFilter(index);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
