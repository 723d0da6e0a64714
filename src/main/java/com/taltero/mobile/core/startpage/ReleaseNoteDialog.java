/*
 * Supplies the concrete content for the release-note dialog: a button that opens the cloud
 * settings screen, a summary text, and a follow button that opens a fixed web address in whatever
 * app handles it. All three are wired in setupContent, which the base class calls while building
 * the dialog.
 */
package com.taltero.mobile.core.startpage;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.common.SystemUtils;
import com.welralin.atokmobile2.pv.service.R;

public class ReleaseNoteDialog extends AbstractReleaseNoteDialog {

        @Override
        protected void setupContent(View inflated) {
                // The settings activity is started with NEW_TASK and CLEAR_TOP, so if it already
                // runs in the task, the activities above it are cleared instead of another copy
                // being stacked.
                Button cloudButton = (Button) inflated.findViewById(R.id.use_cloud_service);
                cloudButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Intent intent = new Intent(
                                                getActivity(),
                                                AtokCloudSettingActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                        }
                });

                TextView follow_atok_js_summary = (TextView) inflated.findViewById(R.id.follow_atok_js_summary);
                CharSequence text = getString(R.string.releasenote_summary_atok_js);
                follow_atok_js_summary.setText(text);

                Button follow_atok_js = (Button) inflated.findViewById(R.id.follow_atok_js);

                // Automatic upper-casing of the button label is turned off only when
                // SystemUtils.supportsMultiWindow() is true; otherwise the button keeps its
                // style's setting.
                if (SystemUtils.supportsMultiWindow()) {
                        follow_atok_js.setAllCaps(false);
                }

                follow_atok_js.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // ACTION_VIEW with the parsed link lets the system pick the
                                // handling app; the same task flags as the cloud button apply.
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://twitter.com/example_ime"));
                                urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(urlIntent);
                        }
                });
        }
}
