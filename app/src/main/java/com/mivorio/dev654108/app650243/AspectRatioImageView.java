/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, in a mode set by the adjust
 * attribute. Bit 1 of that attribute sets adjustWidth and bit 2 sets adjustHeight. The constructor
 * copies the mode, an optional ancestor id and two ratios from XML into final fields once. On each
 * pass, onMeasure takes the space inside the padding, optionally caps it by a fraction of a named
 * ancestor's size, then derives exact sizes from the drawable's intrinsic dimensions for
 * ImageView's own measuring.
 */
package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Defaults are adjust 0 (no fitting), parentViewId -1 (no ancestor cap) and both ratios 1;
		// the TypedArray is recycled once the values are copied.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int adjustValue = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth = (adjustValue & 1) == 1;
		adjustHeight = (adjustValue & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
	    
		// Available space excludes padding; the sizes derived below add the padding back.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
	    // The ancestor cap applies only with an id set and at least one ratio other than 1.
	    if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
		    View parentView = (View) getParent();
			// Walks up to the first ancestor with a matching id; if none matches, the loop ends at
			// the root with no cap.
			while (parentView != null) {
		    	if (parentView.getId() == parentViewId) {
		    		// Found parent
			    	ViewGroup.LayoutParams lp = parentView.getLayoutParams();
			    	if (lp != null) {
			    		double parentWidth = 0;
			    		// A positive layout width is a fixed pixel size; MATCH_PARENT and
			    		// WRAP_CONTENT are negative, so they fall back to the last measured width.
			    		// Example: 400 wide, widthRatio 0.5, hPadding 20 gives a cap of 180.
			    		if (lp.width > 0) {
			    			parentWidth = lp.width * widthRatio - hPadding;
			    		} else {
			    			parentWidth = parentView.getMeasuredWidth() * widthRatio - hPadding;
			    		}
				    	double parentHeight = 0;
			    		if (lp.height > 0) {
					    	parentHeight = lp.height * heightRatio - vPadding;
			    		} else {
					    	parentHeight = parentView.getMeasuredHeight() * heightRatio - vPadding;
			    		}
			    		// The cap only ever shrinks the space, and a non-positive cap is ignored.
			    		if (parentHeight > 0 && maxHeight > parentHeight) {
			    			maxHeight = parentHeight;
			    		}
			    		if (parentWidth > 0 && maxWidth > parentWidth) {
			    			maxWidth = parentWidth;
			    		}
			    	}
		    		break;
		    	}
		    	parentView = (View) parentView.getParent();
		    }
	    }
		
		Drawable img = getDrawable();
		if (img != null) {
			// Both flags scale uniformly to fit inside both limits. Example: space 300 by 100 with
			// a 200 by 100 drawable gives ratio min(1.5, 1.0) = 1.0, so 200 by 100 plus padding.
			if (adjustWidth && adjustHeight) {
				final double imgWidth = img.getIntrinsicWidth();
				final double imgHeight = img.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so this falls back to default
				// measuring.
				if (imgWidth > 0 && imgHeight > 0) {
					final double ratio = Math.min(
							Math.abs(maxWidth / imgWidth),
							Math.abs(maxHeight / imgHeight));
					final int width = (int) (ratio * imgWidth + 0.5) + hPadding;
					final int height = (int) (ratio * imgHeight + 0.5) + vPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double imgWidth = img.getIntrinsicWidth();
				if (imgWidth > 0) {
					final int height = (int) (maxWidth * img.getIntrinsicHeight() / imgWidth + 0.5) + vPadding;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double imgHeight = img.getIntrinsicHeight();
				if (imgHeight > 0) {
					final int width = (int) (img.getIntrinsicWidth() * maxHeight / imgHeight + 0.5) + hPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
