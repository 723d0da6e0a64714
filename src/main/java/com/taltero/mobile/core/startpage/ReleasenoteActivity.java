/*
 * Hosts the release-note dialog in a translucent activity. After the dialog is dismissed it asks
 * ReviewPrompter for a review and closes only when that finishes.
 */
package com.taltero.mobile.core.startpage;

import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.welralin.atokmobile2.pv.service.R;

public class ReleasenoteActivity extends EdgeToEdgeActivity implements AbstractReleaseNoteDialog.DismissCallback, ReviewPrompter.ReviewCallback {

  @Override
  public void onReleaseNoteDismissed() {
    ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.releasenote);
  }

  @Override
  public void onReviewFinished() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    LogHelper.logDebugTagged(this, "onCreate");
    setTitle("");
    Intent intent = getIntent();
    // The theme is set before super.onCreate so the translucent dialog style applies to the
    // window.
    int theme=R.style.Theme_ApplicationTranslucentDialog;
    setTheme(theme);
    super.onCreate(savedInstanceState);

    String tag = "ReleasenoteDialogFragment";
    // Skips creation when the tagged fragment survives a recreation; the opened_from_im extra
    // defaults to false.
    if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
      AbstractReleaseNoteDialog dialog =
                AbstractReleaseNoteDialog.newInstance(intent.getBooleanExtra("opened_from_im", false));
      dialog.show(getSupportFragmentManager(), tag);
    }
  }
}
