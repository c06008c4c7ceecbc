/*
 * Round navigation icon made of a background circle and a direction symbol tinted with the
 * navigation colour. setDirectionIcon changes the symbol and reapplies that tint, except for the
 * route-end marker, which keeps its own colours. setIconColor swaps between the coloured and the
 * white background with a matching tint.
 */
package com.selsatec.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsatec.app.R;

public class DirectionIcon extends RelativeLayout {

    private ImageView ivRoundBackground;
    private ImageView ivDirection;

    public DirectionIcon(Context context) {
        super(context);
        init();
    }

    public DirectionIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DirectionIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init(){
        inflate(getContext(), R.layout.relativelayout_direction_icon, this);
        ivRoundBackground = (ImageView)(findViewById(R.id.iv_round_background));
        ivDirection = (ImageView)(findViewById(R.id.iv_direction));
        // The direction symbol is tinted with the navigation colour from the start.
        ivDirection.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lr_navigation_direction_icon_color, getContext().getTheme()));
    }

    void setDirectionIcon(int drawableId){
        // The route-end marker is shown in its own colours, without the tint.
        if (drawableId==R.drawable.ic_route_marker_end){
            ivDirection.clearColorFilter();
        }else{
            // This resets any white tint from setIconColor(false), so call setIconColor after
            // setDirectionIcon to keep it.
            ivDirection.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lr_navigation_direction_icon_color, getContext().getTheme()));
        }
        ivDirection.setImageResource(drawableId);
    }

    void setIconColor(boolean isGreen){
        // Despite its name, this holds a resolved colour value, not a resource id.
        int colorResourceId = isGreen ? ResourcesCompat.getColor(getResources(), R.color.lr_navigation_direction_icon_color, getContext().getTheme()) : Color.WHITE;
        ivRoundBackground.setImageResource(isGreen ? R.drawable.lr_direction_icon_background : R.drawable.lr_direction_icon_white_background);
        ivDirection.setColorFilter(colorResourceId);
    }
}
