package com.mivorio.dev654108.app650243;

import android.view.Menu;

/** The root page: it has no parent, and its options menu opens the preferences. */
public abstract class DashboardActivity extends MivorioActivity {

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}
}
