package com.mivorio.dev654108.app650243;

import android.content.Context;

/** The app's name, as the pages show it, e.g. in "Listening to %s" when nothing plays. */
public final class AccentColors {
	private AccentColors() {
	}

	public static int getDefault(Context context) {
		return R.string.app_name;
	}

	public static String getName(Context context, int id) {
		return context.getString(id);
	}
}
