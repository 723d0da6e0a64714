/*
 * Opens with an empty title and closes at once, with no transition animation, so starting it shows
 * nothing on screen.
 */
package com.taltero.mobile.core.lma;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public class ActivateLicenseRemoveRecentsActivity extends EdgeToEdgeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("");	// 空のタイトルを設定
		super.onCreate(savedInstanceState);
		// 起動したら直ぐに終了
		finish();
		// 遷移アニメーションも無し
		overridePendingTransition(0, 0);
	}
}
