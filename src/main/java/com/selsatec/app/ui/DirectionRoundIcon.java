package com.selsatec.app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The round maneuver icon of the top progress bar. Setting an icon starts a slow pulse that draws
 * the eye to the coming maneuver; endAnimation stops it and restores the normal size.
 */
public class DirectionRoundIcon extends RelativeLayout {

    private ImageView ivDirection;
    private ObjectAnimator pulseAnimator;

    public DirectionRoundIcon(Context context) {
        super(context);
        init();
    }

    public DirectionRoundIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DirectionRoundIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // WRAP_CONTENT inside this layout, so setGravity centres it.
        ivDirection = new ImageView(getContext());
        addView(ivDirection, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDirectionIcon(int drawableId) {
        ivDirection.setImageResource(drawableId);

        endAnimation();
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(ivDirection,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.12f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.12f));
        pulseAnimator.setDuration(600);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.start();
    }

    public void endAnimation() {
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        ivDirection.setScaleX(1f);
        ivDirection.setScaleY(1f);
    }
}
