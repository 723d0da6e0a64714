/*
 * Lets a framework PreferenceActivity use AppCompat features by routing content views, the menu
 * inflater, menu invalidation, title changes and lifecycle callbacks through one lazily created
 * AppCompatDelegate. setToolbar makes a Toolbar the delegate's action bar and then passes it to an
 * insets helper. onCreate prepares the delegate and applies the fixed preference theme before the
 * framework's own onCreate runs.
 */
package com.taltero.mobile.core.apptheme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.welralin.atokmobile2.pv.service.R;

/**
 * AppCompatPreferenceActivityの代替
 */
public class PassportThemedPreferenceActivity extends PreferenceActivity {
	/**
	 * Created on first use by getDelegate and shared by every override, so each forwarded call
	 * acts on the same AppCompat decor and action bar.
	 */
	private AppCompatDelegate delegate;
	private EdgeToEdgeActivity.InsetsHelper edgeToEdge = new EdgeToEdgeActivity.InsetsHelper();
	
	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override

	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	/**
	 * Builds the delegate on the first call, with no AppCompat callback, and returns that same
	 * instance on later calls.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = (delegate == null) ? AppCompatDelegate.create(this, null) : delegate;
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

    public void setToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        edgeToEdge.install(this, toolbar);
    }

    @Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	private ThemeStyle themeStyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// installViewFactory has to come before super.onCreate so AppCompat can take part in view
		// inflation, and setTheme is also called before super.onCreate so the window is built with
		// the preference theme.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		
		themeStyle = ThemeStyle.ofStandard(this);
		setTheme(R.style.Theme_ApplicationPreference);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Passes each title change to the delegate so the support action bar shows the same title.
		getDelegate().setTitle(title);
	}

}
