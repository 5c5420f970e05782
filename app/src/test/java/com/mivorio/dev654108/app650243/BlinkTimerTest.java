/*
 * Checks that BlinkTimer runs its callback on the main looper, that a second start() adds no
 * second schedule, and that stop() ends the ticks.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void ticksOnTheMainThreadOnceThoughStartedTwiceUntilStopped() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            ticks[0]++;
        });
        // Starting twice must not double the schedule: a doubled one would show more than two
        // ticks in the same second.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
