/*
 * Preference that, when tapped, opens an alert holding the privacy policy text from a raw resource
 * and a second line with a tappable link, both inside a scroll view. showPrivacyPolicy is static
 * and needs only a Context, so it can be called without this preference.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.taltero.mobile.core.common.StringUtils;
import com.welralin.atokmobile2.pv.service.R;

import dialogs.AlertDialogBuilder;

/*
設定画面から呼び出されるプライバシーポリシー
 */
public class AppPrivacyPolicyDialog extends Preference {
	final private Context context;

	public AppPrivacyPolicyDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private static View buildPolicyView(Context context) {
		ScrollView v = new ScrollView(context);
		final float SCALE = context.getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels and rounds to the nearest pixel; at density 2.0 that is 10.5,
		// which truncates to 10.
		final int padding = (int)(5.f * SCALE + 0.5f);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(padding, padding, padding, padding);
		TextView tv = new TextView(context);
		tv.setText(StringUtils.loadRawText(context.getApplicationContext(), R.raw.app_privacy_policy));
		ll.addView(tv);
		// Link
		tv = new TextView(context);
		tv.setText(R.string.app_privacy_policy_link);
		// Without LinkMovementMethod the link text would show but could not be tapped.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		ll.addView(tv);

		v.addView(ll);
		return v;
	}

	public static void showPrivacyPolicy(Context context) {
		AlertDialogBuilder.newBuilder(context)
			.setTitle(R.string.app_privacy_policy_title)
			.setView(buildPolicyView(context))
			.setPositiveButton(R.string.close, null)
			.show();
	}

	@Override
	protected void onClick() {
		showPrivacyPolicy(context);
	}
}
