/*
 * Checks that three refresh requests posted together make the listener run once at 100 ms and once
 * more at 1300 ms, and never after. The main looper's clock is advanced by hand with idleFor.
 */
package com.solvefen.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RefreshHandlerTest {

    @Test
    public void aBurstGivesOneRefreshAndAtMostOneMore() {
        // A one-element array lets the lambda change the count, because a captured local must be
        // effectively final.
        final int[] refreshes = {0};
        RefreshHandler handler = new RefreshHandler();
        handler.setOnResfreshListener(() -> refreshes[0]++);

        handler.postRefreshRequst();
        handler.postRefreshRequst();
        handler.postRefreshRequst();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, refreshes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, refreshes[0]);
        // This reaches 1299 ms, so the second refresh stays pending until the next millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertEquals(1, refreshes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, refreshes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, refreshes[0]);
    }
}
