/*
 * Robolectric test drives the preferences screen as a user would: it checks the default play mode
 * and the action bar set-up, picks another entry from the play-mode list dialog, then verifies the
 * stored value, the summary and the up button.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void screenShowsPlayModeAndStoresTheChosenOne() {
        // With no saved preference the play mode falls back to STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // Choose the second entry in the preference's dialog, as a user does.
        playMode.performClick();
        // performClick only queues the dialog fragment; the pending transaction must run before
        // the fragment can be found by the preference library's dialog tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // Position 1 is the second entry, whose stored value is DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        // Idling runs the work the click queued, so the value is saved and the summary updated
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // Pressing home, enabled as up above, is expected to finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
