/*
 * Application subclass that installs MultiDex as the base context attaches. In onCreate it
 * disables leak watching, stores the application Resources and Context in static fields, and
 * creates the Registry, AdBanner and Tracker singletons.
 */
package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Resources appResources;
    private static Context appContext;

    private RefWatcher leakWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        leakWatcher = RefWatcher.DISABLED;

        appResources = getResources();
        appContext = getApplicationContext();
        // Touch the singletons so they are created at startup
        Registry registry = Registry.Holder.INSTANCE;
        AdBanner.init();
        Tracker tracker = Tracker.Holder.INSTANCE;
    }
}
