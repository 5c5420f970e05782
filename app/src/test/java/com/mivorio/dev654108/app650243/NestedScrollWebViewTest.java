/*
 * Checks that NestedScrollWebView shares a vertical drag with a nested-scrolling parent. A down
 * starts nested scrolling, a move hands the parent what the view could not scroll itself, and an
 * up stops it. Parent accepts only vertical scrolls and records the dy consumed and unconsumed
 * from the last onNestedScroll.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {
    /** A nested-scrolling parent that records what its child hands it. */
    static class Parent extends FrameLayout {
        int[] scroll;
        boolean stopped;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Because only the vertical axis is accepted, hasNestedScrollingParent turns true only
            // if the view asks for vertical scrolling.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scroll = new int[] {dyConsumed, dyUnconsumed};
        }

        @Override
        public void onStopNestedScroll(View child) {
            stopped = true;
        }
    }

    @Test
    public void dragIsSharedWithTheParentAndStopsOnUp() {
        Context context = RuntimeEnvironment.getApplication();
        Parent parent = new Parent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Leaves 10 pixels the view can scroll back toward the top.
        webView.scrollTo(0, 10);

        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Dragging down 30 pixels from scroll position 10: the view takes 10, the parent gets 20.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 530, 0));
        // Both values are negative because a finger moving down scrolls the content up.
        assertArrayEquals(new int[] {-10, -20}, parent.scroll);

        // The up ends nested scrolling, which calls the parent's onStopNestedScroll and detaches
        // it.
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 530, 0));
        assertTrue(parent.stopped);
        assertFalse(webView.hasNestedScrollingParent());
    }
}
