/*
 * Runs the user dictionary import as a themed, dialog-sized activity. createTask builds a
 * UserDictionaryTask from the caller's "ignore_auto" and "register" flags. finish always reports
 * RESULT_OK, and the window width is a resource-defined percentage of the screen width, reapplied
 * after each configuration change.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.welralin.atokmobile2.pv.service.R;

/**
 * インポートアクティビティ
 */
public final class Importer extends UserDictionaryActivityBase {

  @Override
  public void finish() {
    // The result is RESULT_OK however the import ended, so the caller always reloads its word
    // list.
    setResult(RESULT_OK);
    super.finish();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    // widthPixels changes on rotation, so the width is recomputed before the configuration change
    // is passed on.
    getWindow().setLayout(getDialogWidth(), LayoutParams.WRAP_CONTENT);
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    setTheme(ThemeStyle.ofStandard(this).selectTheme(3));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.progress_import);
    getWindow().setLayout(getDialogWidth(), LayoutParams.WRAP_CONTENT);
  }

  @Override
  protected DictionaryTaskBase createTask() {
    final Intent intent = getIntent();
    // Either flag defaults to true when the intent does not carry it.
    final boolean flag1 = intent.getBooleanExtra("ignore_auto", true);
    final boolean flag2 = intent.getBooleanExtra("register", true);
    return new UserDictionaryTask(this, flag1, flag2);
  }

  private int getDialogWidth() {
    final int width = getResources().getDisplayMetrics().widthPixels;
    final int factor = getResources().getInteger(R.integer.importer_dialog_width_percentage);
    // Multiplies before dividing to keep precision: a 1080 px screen with a factor of 90 gives
    // 97200 / 100 = 972 px.
    return (width * factor) / 100;
  }
}
