/*
 * Measures AspectRatioImageView under each adjust setting and checks that the side left free
 * follows the image's 100:200 ratio.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Inflates the view with the given adjust flags, shows a 100x200 image and measures it. */
    private static String measure(String adjust, int widthSpec, int heightSpec) {
        // The adjust attribute is given as its raw flag string, the way layout XML supplies it.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(200);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachAdjustFlagMeasuresToTheImageRatio() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The width is fixed at 300, so the height follows as 300 * 200 / 100 = 600.
        assertEquals("300x600", measure("width", exactly300, unspecified));
        // The height is fixed at 300, so the width follows as 300 * 100 / 200 = 150.
        assertEquals("150x300", measure("height", unspecified, exactly300));
        // Both sides may grow up to 300, so the taller side takes the whole 300 and the width
        // follows the ratio at 150.
        assertEquals("150x300", measure("width|height", atMost300, atMost300));
    }
}
