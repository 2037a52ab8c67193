/*
 * Draws a horizontal progress bar. A light gray track spans the middle third of the view's height,
 * and a blue filled section plus a round knob overlay it, reaching as far as currentCount /
 * maxCount. onMeasure records the width and height that onDraw later uses. Call setMaxCount before
 * setCurrentCount, because each new count is clamped to the maximum set at that moment.
 */
package com.solvefen.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WMProgressBar extends View {
    private float currentCount, maxCount;
    private Paint mPaint;
    private int mWidth, mHeight;
    private static final int[] SECTION_COLORS = new int[] { Color.GREEN, Color.YELLOW, Color.RED };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#f0f0f0"));
        // With mHeight 45, integer division gives 15, so the track runs from y=15 to y=30.
        RectF rf = new RectF(0f, mHeight / 3, mWidth, mHeight - mHeight / 3);
        canvas.drawRect(rf, mPaint);

        float per = currentCount / maxCount;

        // The fill ends at (mWidth - mHeight/3) * per; with mWidth 300, mHeight 45 and per 0.5
        // that is 285 * 0.5 = 142.5.
        RectF rf2 = new RectF(0f, mHeight / 3, (mWidth - mHeight / 3) * per, mHeight - mHeight / 3);
        mPaint.setColor(Color.parseColor("#2297dc"));
        // The knob sits at the end of the fill, centred vertically, and its radius is half the
        // view height, so it is taller than the track.
        canvas.drawCircle((mWidth - mHeight / 3) * per, mHeight / 2, mHeight / 2, mPaint);
        canvas.drawRect(rf2, mPaint);

    }

    private int dipToPx(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 15dp at density 1.5 gives 22.5 + 0.5, which becomes 23px.
        return (int) (dip * density + (dip >= 0 ? 1 : -1) * 0.5f);

    }

    public WMProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);

    }

    public WMProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public WMProgressBar(final Context context) {
        super(context);
        initView(context);

    }

    private void initView(Context context) {
    }

    public void setMaxCount(float count) {
        this.maxCount = count;
    }

    public void setCurrentCount(float newCount) {
        // Only values above the maximum are clamped; negative values are kept as given.
        if (newCount > maxCount) {
            newCount = maxCount;
        }
        this.currentCount = newCount;
        invalidate();
    }

    public float getMaxCount() {
        return maxCount;
    }

    public float getCurrentCount() {
        return currentCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED width mode gives a width of zero.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        } else {
            mWidth = 0;

        }

        // The height is 15dp unless the parent demands an EXACTLY size; under AT_MOST the offered
        // size is ignored.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = dipToPx(15);
        } else {
            mHeight = heightSize;

        }
        setMeasuredDimension(mWidth, mHeight);
    }
}
