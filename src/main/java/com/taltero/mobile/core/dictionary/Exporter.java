/*
 * Runs the word export as a themed activity: createTask builds a WordExportTask from the optional
 * "target_index" int array, which is null when the intent carries none. The theme is set before
 * super.onCreate so the window uses it.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.welralin.atokmobile2.pv.service.R;

/**
 * エクスポートアクティビティ
 */
public final class Exporter extends UserDictionaryActivityBase {
  @Override
  protected DictionaryTaskBase createTask() {
    final Intent intent = getIntent();
    final int[] targetIndexList = intent.getIntArrayExtra("target_index");
    return new WordExportTask(this, targetIndexList);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    setTheme(ThemeStyle.ofStandard(this).selectTheme(3));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.progress_export);
  }
}
