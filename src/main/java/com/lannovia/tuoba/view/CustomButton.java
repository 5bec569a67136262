/*
 * Draws a left-to-right fill over a standard Button to show loading progress, then writes a white
 * centered label once progress passes 30. setProgress stores the percentage and posts a redraw,
 * and onDraw reads it along with the view's current size on each pass. On API 21 and later the
 * fill has rounded corners; otherwise it is a plain rectangle.
 */
package com.lannovia.tuoba.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.Utils;

/**
 * 自定义loading
 */
public class CustomButton extends Button {
    /**
     * Shared by the fill and the label, so onDraw resets its color before drawing the fill,
     * because the label step leaves it white.
     */
    private Paint mPaint;
    private Context context;
    /**
     * Percentage of the width to fill, stored exactly as setProgress receives it, without
     * clamping.
     */
    private int progress = 0;
    private int width;
    private int height;


    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public CustomButton(Context context) {
        this(context, null);

    }

    public CustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @SuppressLint("DrawAllocation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(context.getResources().getColor(R.color.textview_foucs));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fill width uses integer math: a width of 250 with progress 33 gives 8250 / 100 = 82
            // pixels.
            canvas.drawRoundRect(0, 0, (getWidth() * progress) / 100, getHeight(), 3, 3, mPaint);
        } else {
            canvas.drawRect(0, 0, (getWidth() * progress) / 100, getHeight(), mPaint);
        }

        if (progress > 30) {
            mPaint.setTextSize(Utils.sp2px(context, 16));
            String text = "加油";
            mPaint.setColor(Color.WHITE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Rect mRect = new Rect(getWidth(), 0, 0, getHeight());
                Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
                // Subtracting the font's bottom and top metrics from the rect's height centers the
                // glyphs vertically, because top is negative above the baseline.
                int baseline = (mRect.bottom + mRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                // 下面这行是实现水平居中，drawText对应传入mRect.centerX()
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, mRect.centerX(), baseline, mPaint);
            } else {
                RectF mRectF = new RectF(getWidth(), 0, 0, getHeight());
                Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
                float baseline = (mRectF.bottom + mRectF.top - fontMetrics.bottom - fontMetrics.top) / 2;
                // 下面这行是实现水平居中，drawText对应传入mRectF.centerX()
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, mRectF.centerX(), baseline, mPaint);
            }

        }

    }


    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
