/*
 * Gives a framework ExpandableListActivity AppCompat behaviour by forwarding content views, menu
 * inflation, menu invalidation, title changes and lifecycle callbacks to one lazily created
 * AppCompatDelegate. Subclasses can call setToolbar to make a Toolbar the action bar and pass it
 * to the insets helper. onCreate sets the STANDARD default theme and prepares the delegate before
 * the framework onCreate runs.
 */
package com.taltero.mobile.core.apptheme;

import android.app.ExpandableListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedExpandableListActivity extends ExpandableListActivity {
    /**
     * Built on the first call to getDelegate and reused by every override, so each forwarded call
     * targets the same AppCompat decor.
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
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeStyle theme = ThemeStyle.ofStandard(this);
        // The theme is set first so both the delegate and the framework onCreate see
        // Theme_Standard, the default theme of STANDARD.
        setTheme(theme.getDefaultTheme());
		// The view factory must be installed before super.onCreate, or AppCompat cannot take part
		// in inflating this screen's views.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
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
		// Mirrors each title change into the delegate so the support action bar shows the same
		// title.
		getDelegate().setTitle(title);
	}

}
