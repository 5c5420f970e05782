/*
 * Checks the launcher activity under Robolectric. Its list shows one title for each entry in
 * Activity000.PAGES, and a row click either starts that page's activity or opens a store link. The
 * toolbar's preferences item starts the preferences screen. JUnit 4 makes a new test instance for
 * each test method, so the two fields give every test a freshly set-up activity and its list.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    private final Activity000 activity = Robolectric.setupActivity(Activity000.class);
    private final ListView list = (ListView) activity.findViewById(R.id.list);

    @Test
    public void listsThePagesByTitle() {
        ListAdapter adapter = list.getAdapter();
        assertEquals(Activity000.PAGES.length, adapter.getCount());
        assertEquals("About this app", adapter.getItem(0));
        assertEquals("Rate this app", adapter.getItem(2));
        // Masking the display options with DISPLAY_HOME_AS_UP gives zero only when the action bar
        // shows no up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void clickStartsThePageOrRunsTheStoreLink() {
        // performItemClick takes a view, a position and an id, and the list's click listener needs
        // no real view here. Position 1 leads to the About page and position 2 to the store link.
        list.performItemClick(null, 1, 1);
        assertEquals(About56338.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        // getNextStartedActivity removes each intent it returns, so the About intent checked above
        // is not seen again.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mivorio.dev654108.app650243", store.getDataString());
    }

    @Test
    public void preferencesItemStartsThePreferences() {
        // Runs the posted main-thread tasks first, so any setup the activity posted has finished
        // before the menu item is invoked.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.options_menu_preferences, 0);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
