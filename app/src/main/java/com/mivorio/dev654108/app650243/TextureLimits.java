package com.mivorio.dev654108.app650243;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The largest bitmap the GPU takes, probed by MaxTextureSizeLinearLayout on its first hardware
 * drawn pass; until then a size every GPU takes.
 */
public final class TextureLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private TextureLimits() {
	}

	/** A window larger than the limits can't be drawn as one texture, so it is drawn in software. */
	public static void apply(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		if (metrics.widthPixels > maxWidth || metrics.heightPixels > maxHeight)
			activity.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
