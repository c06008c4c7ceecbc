package com.selsatec.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.selsatec.app.R;
import com.selsatec.app.navigation.NavigationController;

/**
 * One light-gray box of RemainingDistanceBoxes that fills with green. RIGHT_LEFT fills from the
 * right edge, every other direction from the left. currentTempRate is the filled share drawn now,
 * 0 to 1, and follows the running fill animation.
 */
public class LightGrayGreenBox extends View {

    double currentTempRate = 0;
    private NavigationController.IconFillingColorDirection direction = NavigationController.IconFillingColorDirection.LEFT_RIGHT;
    private ValueAnimator fillAnimator;
    private Paint fillPaint = new Paint();
    private int emptyColor;

    public LightGrayGreenBox(Context context) {
        super(context);
        init();
    }

    public LightGrayGreenBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightGrayGreenBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        emptyColor = ResourcesCompat.getColor(getResources(), R.color.lgb_empty, getContext().getTheme());
        fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.lgb_fill, getContext().getTheme()));
    }

    /**
     * Animates the fill from where it is now to rate over animationTime ms, after delayTime ms. A
     * fill still running is stopped where it is.
     */
    public void setFillColor(NavigationController.IconFillingColorDirection direction, double rate, long animationTime, long delayTime) {
        this.direction = direction;
        if (fillAnimator != null)
            fillAnimator.cancel();
        fillAnimator = ValueAnimator.ofFloat((float) currentTempRate, (float) rate);
        fillAnimator.setDuration(animationTime);
        fillAnimator.setStartDelay(delayTime);
        fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentTempRate = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        fillAnimator.start();
    }

    public void clearFillColor() {
        if (fillAnimator != null)
            fillAnimator.cancel();
        currentTempRate = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(emptyColor);
        float filled = (float) (getWidth() * currentTempRate);
        if (direction == NavigationController.IconFillingColorDirection.RIGHT_LEFT)
            canvas.drawRect(getWidth() - filled, 0, getWidth(), getHeight(), fillPaint);
        else
            canvas.drawRect(0, 0, filled, getHeight(), fillPaint);
    }
}
