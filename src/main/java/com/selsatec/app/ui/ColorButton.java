/*
 * Compound button that inflates its own layout: an inner clickable container with an optional icon
 * and label. Its state-list background is split so the unselected gradient's colours can be
 * changed at run time. Clicks are forwarded to the inner container, and a listener set before
 * inflation is held and applied afterwards. Icon and label stay hidden until content is set.
 */
package com.selsatec.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;

public class ColorButton extends FrameLayout {

    LinearLayout button;

    /**
     * Taken from the background's state list: child 0 is the selected item, child 1 the unselected
     * one.
     */
    LayerDrawable selectedItem;
    LayerDrawable unselectedItem;

    GradientDrawable selectedGradient;
    GradientDrawable unselectedGradient;

    /**
     * Holds a listener set before init() has created the inner button.
     */
    private View.OnClickListener pendingClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener){
        // Until then nothing is attached, not even to this FrameLayout.
        if (button == null) {
            pendingClickListener = onClickListener;
            return;
        }
        button.setOnClickListener(onClickListener);
    }

    ImageView imIcon;
    TextView txtLabel;

    public ColorButton(@NonNull Context context) {
        super(context);
        init();
        applyAttributes(null,0,0);
    }

    public ColorButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        applyAttributes(attrs,0,0);
    }



    public ColorButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        applyAttributes(attrs,defStyleAttr,0);
    }

    private void init(){
        // Inflates color_button as a child of this layout, so the ids below are looked up inside
        // it.
        inflate(getContext(), R.layout.color_button, this);
        button = findViewById(R.id.btnButton);
        if (pendingClickListener != null) {
            button.setOnClickListener(pendingClickListener);
        }
        // mutate() gives this view its own copy of the background, so recolouring doesn't change
        // other buttons that share the drawable. The casts need a StateListDrawable whose first
        // two children are LayerDrawables with an itemGradient layer.
        StateListDrawable bgDrawable = (StateListDrawable)button.getBackground().mutate();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState)bgDrawable.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();
        selectedItem = (LayerDrawable)children[0];
        selectedGradient = (GradientDrawable) selectedItem.findDrawableByLayerId(R.id.itemGradient);
        unselectedItem = (LayerDrawable)children[1];
        unselectedGradient = (GradientDrawable) unselectedItem.findDrawableByLayerId(R.id.itemGradient);

        imIcon = findViewById(R.id.imIcon);
        // Icon and label take no space until setIconImage or setText is called.
        imIcon.setVisibility(GONE);

        txtLabel = findViewById(R.id.txtLabel);
        txtLabel.setVisibility(GONE);
    }

    private void applyAttributes(@Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,R.styleable.ColorButton,defStyleAttr,defStyleRes);
        try{
            // A colour that is not given falls back to the default unselected colour resource.
            int[] unselectedColors = new int[2];
            // Index 3 is the gradient's start colour and index 2 its end colour.
            unselectedColors[0] = a.getColor(3, getContext().getResources().getColor(R.color.color_button_unselected_start_color, getContext().getTheme()));
            unselectedColors[1] = a.getColor(2, getContext().getResources().getColor(R.color.color_button_unselected_end_color, getContext().getTheme()));
            // -1 is LayoutParams.MATCH_PARENT, so a missing width or height attribute makes the
            // inner button fill this view along that axis.
            int height = -1;
            if (a.hasValue(1)) {
                height = a.getDimensionPixelSize(1,-1);
            }
            int width = -1;
            if (a.hasValue(0)) {
                width  = a.getDimensionPixelSize(0,-1);
            }

            ViewGroup.LayoutParams lp = button.getLayoutParams();
            lp.width = width;
            lp.height = height;
            button.setLayoutParams(lp);

            // Any exception above is swallowed, leaving whatever was already applied; the array is
            // still recycled in finally.
            unselectedGradient.setColors(unselectedColors);
        }catch (Exception e){

        }finally {
            a.recycle();
        }


    }

    public void setText(String text){
        txtLabel.setText(text);
        txtLabel.setVisibility(VISIBLE);
    }

    public void clearText(){
        txtLabel.setText("");
        txtLabel.setVisibility(GONE);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setIconImage(int image){
        Drawable icon = getContext().getDrawable(image);
        imIcon.setImageDrawable(icon);
        imIcon.setVisibility(VISIBLE);
    }

    public void clearIconImage(){
        imIcon.setImageDrawable(null);
        imIcon.setVisibility(GONE);
    }

    public void setUnselectedGradient(int color1, int color2){
        // Takes colour resource ids, which are resolved to colours here.
        int[] unselectedColors = {getContext().getColor(color1), getContext().getColor(color2)};
        unselectedGradient.setColors(unselectedColors);
    }


}
