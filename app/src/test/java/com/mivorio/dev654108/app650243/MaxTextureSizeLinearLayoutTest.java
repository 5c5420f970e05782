/*
 * Checks that MaxTextureSizeLinearLayout, on its first draw onto a hardware-accelerated canvas,
 * stores the canvas's maximum bitmap width and height in TextureLimits and then turns its own
 * drawing off.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {
    /** A canvas that reports itself as hardware accelerated, with the given texture limits. */
    static class GpuCanvas extends Canvas {
        GpuCanvas() {
            // The small bitmap only gives the canvas a surface; the limits come from the overrides
            // below, and their differing values catch a swapped width and height.
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 8192;
        }
    }

    @Test
    public void firstHardwareDrawRecordsTheLimitsAndStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // Drawing starts enabled, so the later true comes from draw().
        assertFalse(layout.willNotDraw());
        layout.draw(new GpuCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
