/*
 * Robolectric tests that take About56336 through its full start-up and check what its page shows
 * and does. They cover which fields and link buttons appear, when the window falls back to
 * software drawing, which intent or toast each link button produces, where the Up button leads,
 * and the toolbar colours handed to the subclass hook. TextureLimits holds static fields that
 * every test in the run shares, so a test that lowers them relies on the @After method to restore
 * the defaults.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class About56336Test {
    /** Records the toolbar swatch the base hands on, and whether the page's fields were set by then. */
    public static class SwatchAbout extends About56336 {
        int toolbarColor, textColor;
        boolean pageCreated;

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            this.toolbarColor = toolbarColor;
            this.textColor = textColor;
            // The name view's visibility at hook time is taken as the sign that the page's fields
            // were already filled; the swatch test expects true.
            pageCreated = findViewById(R.id.name).getVisibility() == View.VISIBLE;
        }
    }

    @After
    public void resetLimits() {
        // Restores the values TextureLimits starts with, so the lowered height from the
        // software-drawing test does not leak into later tests.
        TextureLimits.maxWidth = 2048;
        TextureLimits.maxHeight = 2048;
    }

    private static int visibility(About56336 activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsItsFieldsAndHidesTheEmptyOnes() {
        About56336 activity = Robolectric.setupActivity(About56336.class);
        assertEquals("About this app", activity.getSupportActionBar().getTitle());
        assertEquals("Mivorio", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        TextView description = (TextView) activity.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(description.getText().toString().startsWith("Mivorio plays"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.buttonLayout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.aboutUsWebsite));
        assertEquals(View.GONE, visibility(activity, R.id.aboutUsFacebook));
        assertEquals(View.GONE, visibility(activity, R.id.aboutUsLinkedIn));
        assertEquals(View.GONE, visibility(activity, R.id.contentAdLayout));
        assertEquals("Mivorio", AccentColors.getName(activity, activity.appNameRes));
        // At the default 2048 limits the test screen fits, so the decor view keeps no layer.
        assertEquals(View.LAYER_TYPE_NONE, activity.getWindow().getDecorView().getLayerType());
    }

    @Test
    public void windowLargerThanTheTextureLimitsIsDrawnInSoftware() {
        // Lowered before setupActivity so the limits are already small when the page starts; any
        // screen taller than 100 pixels exceeds them.
        TextureLimits.maxHeight = 100;
        About56336 activity = Robolectric.setupActivity(About56336.class);
        assertEquals(View.LAYER_TYPE_SOFTWARE, activity.getWindow().getDecorView().getLayerType());
    }

    @Test
    public void linkButtonsOpenTheirUrls() {
        About56336 activity = Robolectric.setupActivity(About56336.class);
        activity.findViewById(R.id.aboutUsWebsite).performClick();
        // getNextStartedActivity hands back the recorded intents one at a time in order, so each
        // click is checked against its own intent.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/mivorio", web.getDataString());
        activity.findViewById(R.id.aboutUsGooglePlus).performClick();
        assertEquals("market://details?id=com.mivorio.dev654108.app650243",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkThatNothingOpensShowsAToast() {
        About56336 activity = Robolectric.setupActivity(About56336.class);
        // With activity checking on, starting an intent that no activity resolves fails, and that
        // failure drives both toasts; the market link and the Twitter link end in different
        // messages.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.aboutUsGooglePlus).performClick();
        assertEquals("Failed to open market://details?id=com.mivorio.dev654108.app650243", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.aboutUsTwitter).performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        About56336 activity = Robolectric.setupActivity(About56336.class);
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Selecting android.R.id.home is how the Up arrow, enabled by DISPLAY_HOME_AS_UP, reaches
        // the page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarSwatchComesFromTheThemeOnceThePageIsCreated() {
        SwatchAbout activity = Robolectric.setupActivity(SwatchAbout.class);
        assertTrue(activity.pageCreated);
        assertEquals(0xFF1565C0, activity.toolbarColor);
        assertEquals(Color.WHITE, activity.textColor);
    }
}
