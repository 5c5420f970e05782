/*
 * Preference fragment whose final onCreatePreferences adds nothing, and subclasses cannot override
 * it.
 */
package com.mivorio.dev654108.app650243;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
