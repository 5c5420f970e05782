/*
 * LinearLayout that draws once to read the canvas's maximum bitmap size into the static
 * TextureLimits fields, then stops drawing.
 */
package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing is enabled to get one onDraw call.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			boolean hardwareAccelerated = canvas.isHardwareAccelerated();
			if ( hardwareAccelerated ) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// After the first pass, later frames skip onDraw, so the limits are sampled only once.
		setWillNotDraw(true);
	}
}
