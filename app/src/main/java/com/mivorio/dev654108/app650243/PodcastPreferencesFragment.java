/*
 * Preference fragment built from podcast_preferences. It shows the chosen entry of list
 * preferences as their summary and keeps that summary current while the fragment is resumed.
 */
package com.mivorio.dev654108.app650243;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// onResume relies on this lookup, so onCreatePreferences must run before it.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if ( sharedPreferences != null )
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onResume() {
		super.onResume();
		// Shows the current play mode on return, because changes made while paused were not heard.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if ( sharedPreferences != null )
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference(key);
		// Only list preferences get a new summary; other keys are ignored.
		if ( preference instanceof ListPreference ) {
			ListPreference listPreference = (ListPreference)preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

}
