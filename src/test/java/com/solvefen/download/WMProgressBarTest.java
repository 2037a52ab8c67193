/*
 * Measures and draws a WMProgressBar, checking three things: a free height becomes 15 dp, the
 * track spans the full width, and the filled part grows with current/max up to a capped end.
 */
package com.solvefen.download;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WMProgressBarTest {

    /** Keeps the rectangles drawn on it: the track, then the filled part. */
    private static class RecordingCanvas extends Canvas {
        final List<RectF> rects = new ArrayList<>();

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // Copies the rectangle so later changes to the passed object can't alter what was
            // recorded.
            rects.add(new RectF(rect));
        }
    }

    @Test
    public void measuresFifteenDpAndFillsUpToTheCount() {
        WMProgressBar bar = new WMProgressBar(RuntimeEnvironment.getApplication());
        float density = bar.getResources().getDisplayMetrics().density;

        // With AT_MOST 500, the view picks its own height.
        bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(300, bar.getMeasuredWidth());
        assertEquals(Math.round(15 * density), bar.getMeasuredHeight());

        bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(45, MeasureSpec.EXACTLY));
        bar.setMaxCount(100);
        bar.setCurrentCount(50);
        RecordingCanvas canvas = new RecordingCanvas();
        bar.draw(canvas);
        // The 15-unit-tall track sits mid-height in the exact 45: (45 − 15) / 2 = 15 down to 30.
        assertEquals(new RectF(0, 15, 300, 30), canvas.rects.get(0));
        // The fill is 50 of 100 applied to 285, not 300: 0.5 × 285 = 142.5.
        assertEquals(new RectF(0, 15, 142.5f, 30), canvas.rects.get(1));

        // The count is clamped when set, so 150 reads back as the max, 100.
        bar.setCurrentCount(150);
        assertEquals(100, bar.getCurrentCount(), 0f);
        // Clearing makes index 1 the fill from this draw alone.
        canvas.rects.clear();
        bar.draw(canvas);
        assertEquals(285, canvas.rects.get(1).right, 0f);
    }
}
