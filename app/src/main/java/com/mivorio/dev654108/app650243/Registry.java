package com.mivorio.dev654108.app650243;

/** The app's holder singleton, created at startup by MivorioApplication. */
public final class Registry {
    static final class Holder {
        static final Registry INSTANCE = new Registry();
    }

    private Registry() {
    }
}
