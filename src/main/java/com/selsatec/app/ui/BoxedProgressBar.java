/*
 * Custom view that draws a row of rounded boxes filled left to right in proportion to a
 * percentage. Box size, count, spacing, stroke and colours come from XML attributes, read by index
 * in the constructor, or from setters that take resource ids. onMeasure asks for exactly enough
 * width for all boxes, and onDraw draws each box as an empty base, a partial fill and an outline.
 */
package com.selsatec.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selsatec.app.R;

public class BoxedProgressBar extends View {

    private int boxHeight = 50;
    private int boxWidth = 50;
    private int boxes = 6;
    private int strokeWidth = 2;
    private int spacing = 10;
    /**
     * Scale is 0 to 100; onDraw divides by 100.
     */
    private float percentage = 0;
    private int emptyColor = -1;
    private int strokeColor = -16777216;
    private int fillColor = -16777216;

    public BoxedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BoxedProgressBar,
                0, 0);
        try {
            // Attributes are read by their index within the BoxedProgressBar styleable, so the
            // indexes follow the attribute order there. Sizes arrive in pixels.
            this.boxHeight = a.getDimensionPixelSize(0, 50);
            this.boxWidth = a.getDimensionPixelSize(1, 50);
            this.strokeWidth = a.getDimensionPixelSize(8, 2);
            this.spacing = a.getDimensionPixelSize(6, 10);
            this.percentage = a.getFloat(5, 0);
            this.boxes = a.getInteger(2, 6);
            this.emptyColor = a.getColor(3, -1);
            this.strokeColor = a.getColor(7, -16777216);
            // The fallback fill colour here is Color.BLUE, unlike the field's own default.
            this.fillColor = a.getColor(4, Color.BLUE);

        } finally {
            // The TypedArray must be recycled even if reading throws, hence the finally.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Starting at strokeWidth keeps the first box's outline inside the view.
        int offset = strokeWidth;

        // Converts the percentage to filled boxes, e.g. 6 boxes at 58% gives p = 3.48: boxes 1–3
        // are full, box 4 is filled 0.48 of its width, and boxes 5–6 stay empty. Values over 100
        // fill every box.
        float p = (percentage / 100f) * boxes;
        int pWhole = (int) p;
        float pFrac = p - pWhole;
        for (int x = 1; x <= boxes; x++) {

            // Calculate the empty bar area to be drawn
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(emptyColor);
            // Boxes span from strokeWidth down to boxHeight, with a 6 px corner radius.
            RectF rect = new RectF(offset, strokeWidth, offset + boxWidth, boxHeight);
            canvas.drawRoundRect(rect, 6, 6, paint);

            // Calculation the fill area to be drawn
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            float perc = 0;
            if (x <= pWhole) {
                perc = boxWidth;
            } else if (x - 1 == pWhole) {
                perc = boxWidth * pFrac;
            }
            // The fill goes over the empty base and the outline is drawn last, so the stroke stays
            // on top.
            canvas.drawRoundRect(new RectF(offset, strokeWidth, offset + perc, boxHeight), 6, 6, paint);

            // Draw the box's stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rect, 6, 6, paint);

            // Moves to the next box's left edge: box width, stroke and gap.
            offset = offset + boxWidth + strokeWidth + spacing;
        }
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
        invalidate();
        requestLayout();
    }

    public void setBoxHeight(int boxHeight) {
        // Setters for sizes and colours take resource ids, not pixel or colour values, and resolve
        // them here.
        this.boxHeight = getResources().getDimensionPixelSize(boxHeight);
        invalidate();
        requestLayout();
    }

    public void setBoxWidth(int boxWidth) {
        this.boxWidth = getResources().getDimensionPixelSize(boxWidth);
        invalidate();
        requestLayout();
    }

    public void setBoxes(int boxes) {
        this.boxes = boxes;
        invalidate();
        requestLayout();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = getResources().getDimensionPixelSize(strokeWidth);
        invalidate();
        requestLayout();
    }

    public void setSpacing(int spacing) {
        this.spacing = getResources().getDimensionPixelSize(spacing);
        invalidate();
        requestLayout();
    }

    public void setEmptyColor(int emptyColor) {
        this.emptyColor = getResources().getColor(emptyColor);
        invalidate();
        requestLayout();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = getResources().getColor(strokeColor);
        invalidate();
        requestLayout();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = getResources().getColor(fillColor);
        invalidate();
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exact width of the row, e.g. 6 boxes of width 50, stroke 2 and spacing 10: 62 × 6 − 10 +
        // 2 = 364 px.
        int desiredWidth = (boxWidth + strokeWidth + spacing) * boxes - spacing + strokeWidth;
        // Height adds a fixed 2 px, whatever the stroke width.
        int desiredHeight = boxHeight + 2;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

}
