package com.mivorio.dev654108.app650243;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: the page sets its content view through setContentView(), gets the Toolbar
 * R.id.toolbar as its action bar, and Up goes to the first reachable class of
 * getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Finds the parent activity that Up goes to: the first of the page's parent class names that is declared. */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			return findParent(activity) != null;
		}

		static String findParent(MivorioActivity activity) {
			for (String className : activity.getParentClassNamesArray()) {
				if (new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null)
					return className;
			}
			return null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/** Runs after the page's own onCreate: the toolbar colour and its text colour come from the theme, -1 where unknown. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray theme = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.toolbar_theme });
		int toolbarColor = theme.getColor(0, -1);
		int toolbarTheme = theme.getResourceId(1, 0);
		theme.recycle();
		int textColor = -1;
		if (toolbarTheme != 0) {
			TypedArray text = new ContextThemeWrapper(this, toolbarTheme).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
			textColor = text.getColor(0, -1);
			text.recycle();
		}
		onToolbarSwatchReady(toolbarColor, textColor);
	}

	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** With showPreferences the menu gets the item that opens the preferences screen. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		if (showPreferences)
			inflater.inflate(R.menu.mivorio_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			String parent = ParentChecker.findParent(this);
			if (parent == null)
				break;
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		case R.id.options_menu_preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdBanner.onActivityStop(this);
	}
}
