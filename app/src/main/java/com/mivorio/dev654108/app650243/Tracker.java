package com.mivorio.dev654108.app650243;

/**
 * Stand-in for the analytics client, which cannot be had here: an empty holder singleton that
 * sends nothing.
 */
public final class Tracker {
    static final class Holder {
        static final Tracker INSTANCE = new Tracker();
    }

    private Tracker() {
    }
}
