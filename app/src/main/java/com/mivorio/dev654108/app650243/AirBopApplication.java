package com.mivorio.dev654108.app650243;

import android.app.Application;

/**
 * Stand-in for the push service client's Application base class, which cannot be had here:
 * a plain Application that registers for nothing.
 */
public class AirBopApplication extends Application {
}
