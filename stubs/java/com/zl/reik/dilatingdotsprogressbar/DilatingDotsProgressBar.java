/* Stand-in for the DilatingDotsProgressBar library view: a row of three dots, shown with showNow() and hidden with hideNow(). */
package com.zl.reik.dilatingdotsprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DilatingDotsProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void showNow() {
        setVisibility(VISIBLE);
    }

    public void hideNow() {
        setVisibility(GONE);
    }

    // At wrap_content a row of three 6dp dots with their gaps; an exact size from a layout stands.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = Math.round(6 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(dot * 6, widthMeasureSpec), resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float radius = Math.min(getHeight(), step) / 4f;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
