package com.mivorio.dev654108.app650243;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void a() {
		// a_4 is only set once super.onCreate has run.
		if (this.a_4 == null) {

			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
			PreferenceManager preferenceManager = this.a_4;
			boolean changed;
			// The screen is swapped only when it differs, and the old one gets l() called before
			// it is replaced.
			if (preferenceScreen != preferenceManager.b) {

				if (preferenceManager.b != null) {
					preferenceManager.b.l();
				}

				preferenceManager.b = preferenceScreen;
				changed = true;
			} else {
				changed = false;
			}

			if (changed && preferenceScreen != null) {
				b = true;
				// Message 1 is posted only when c_3 is set and none is already pending, so
				// repeated calls do not queue duplicates.
				if (c_3 && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}
		// onResume relies on this lookup, so a() must run before it.
		playModePreference = (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
	}

	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so summaries update only while the fragment is
		// visible.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if ( sharedPreferences != null )
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if ( sharedPreferences != null )
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that do not resolve to a ListPreference, including null results, fail the
		// instanceof check and are ignored.
		Preference preference = a(key);
		if ( preference instanceof ListPreference ) {
			ListPreference listPreference = (ListPreference)preference;
			preference.a(listPreference.f());
		}
	}

}
