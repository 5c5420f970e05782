/*
 * Checks how the store items Market124167 and Market124168 open their links. They use the market
 * scheme when an app handles it, the store's web page when only http resolves, and a toast when
 * nothing does. MarketUtils.resolveStoreLink and getAmazonId are checked directly.
 * checkActivities(true) makes startActivity fail unless an installed activity resolves the intent,
 * so each test decides what resolves by calling installAppFor first.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    private AppCompatActivity activity;

    @Before
    public void onlyDeclaredAppsOpenLinks() {
        activity = Robolectric.setupActivity(Activity000.class);
        shadowOf(app).checkActivities(true);
    }

    /**
     * Registers a viewer activity under its own package for each scheme, with a VIEW filter in the
     * default category, so that intents with that scheme resolve.
     */
    private void installAppFor(String scheme) {
        ComponentName component = new ComponentName("org.example." + scheme, "org.example.Viewer");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls read consecutive
     * launches.
     */
    private String openedUrl() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void storeItemsOpenTheStoreApp() {
        installAppFor("market");
        new Market124167().runIntent(activity);
        assertEquals("market://details?id=com.mivorio.dev654108.app650243", openedUrl());
        new Market124168().runIntent(activity);
        assertEquals("market://developer?id=Mivorio", openedUrl());
        // resolveStoreLink returns the market URL when a market handler exists, and null when only
        // the web page would open.
        assertEquals("market://developer?id=Mivorio", MarketUtils.resolveStoreLink(activity, "developer?id=Mivorio"));
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        installAppFor("http");
        new Market124167().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev654108.app650243", openedUrl());
        new Market124168().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", openedUrl());
        assertNull(MarketUtils.resolveStoreLink(activity, "details?id=x"));
    }

    @Test
    public void noAppFoundShowsAToast() {
        new Market124167().runIntent(activity);
        // Nothing was started; the failure surfaces only as this toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonIdsOfSublinks() {
        assertEquals("android?p=com.mivorio.dev654108.app650243", MarketUtils.getAmazonId("details?id=com.mivorio.dev654108.app650243"));
        assertEquals("android?s=Mivorio", MarketUtils.getAmazonId("developer?id=Mivorio"));
        // A sublink that is neither details nor developer maps to an empty string.
        assertEquals("", MarketUtils.getAmazonId("search?q=mivorio"));
    }
}
