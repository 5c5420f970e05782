package com.mivorio.dev654108.app650243;

/** The app's own view attributes, as the custom views read them (res/values/attrs_widgets.xml). */
final class Attrs {
	static final class styleable {
		/** adjust (flags: 1 width, 2 height), parentViewId, widthRatio, heightRatio, in that order. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
