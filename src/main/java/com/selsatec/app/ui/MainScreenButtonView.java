package com.selsatec.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Round image button of the map screens. The round look comes from the drawable itself, given in
 * XML as android:src or later through setImage. Clicks are taken by this view, not by the image.
 */
public class MainScreenButtonView extends FrameLayout {

    public ImageView imageView;

    public MainScreenButtonView(Context context) {
        super(context);
        init(null);
    }

    public MainScreenButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MainScreenButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        imageView = new ImageView(getContext());
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        int src = a.getResourceId(0, 0);
        a.recycle();
        if (src != 0)
            setImage(src);
    }

    public void setImage(int drawableId) {
        imageView.setImageResource(drawableId);
    }
}
