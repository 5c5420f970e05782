/*
 * Preferences screen that places PodcastPreferencesFragment in its content area under a toolbar
 * with an up arrow, and offers a static reader for the play-mode setting.
 */
package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Reads DEFAULT_PLAY_MODE as a PlayMode constant name and falls back to STREAM. A stored
	 * string that is not a constant name makes valueOf throw.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if ( sharedPreferences != null )
		    playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		return playMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// The fragment is swapped into podcast_pref_content on each creation.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if ( toolbar != null )
			setSupportActionBar(this.toolbar);

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// The up arrow closes the screen instead of navigating to a parent activity.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
		// Tells AdBanner the activity has stopped.
		AdBanner.onActivityStop(this);
	}
	
}
