/*
 * A compound route-choice button that inflates its own layout into itself and holds a selected
 * flag, a route type and a night-mode flag. Each constructor calls init before applyAttributes,
 * because applyAttributes writes to tvType, which init looks up. Tapping the row marks the button
 * selected and reports it to the listener. Colors and text sizes are redrawn only by
 * initializeView, which runs from setButtonSelected.
 */
package com.selsatec.app.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;

public class RouteOptionButton extends LinearLayout {

    private LinearLayout llTextBackground;
    private LinearLayout llRootTypeSelection;
    private TextView tvType;
    TextView tvTime;
    TextView tvDistance;
    private ImageView ivSelectedMark;
    private ImageView dot;
    private View divideLine;

    /**
     * Taken from the XML type attribute; SCENIC changes which views initializeView and
     * setNightMode recolor.
     */
    RouteOptionType type = RouteOptionType.PRIMARY;
    /**
     * Set from the XML attribute, by setButtonSelected or by a tap; read by initializeView and
     * setNightMode.
     */
    boolean isButtonSelected = false;

    /**
     * When null, a tap still sets the selected flag but notifies no one.
     */
    RouteTypeSelectionListener listener = null;
    boolean nightMode = false;

    public RouteOptionButton(Context context) {
        super(context);
        init();
        applyAttributes(null, 0, 0);
    }

    public RouteOptionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        applyAttributes(attrs, 0, 0);
    }

    public RouteOptionButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        applyAttributes(attrs, defStyleAttr, 0);
    }

    public boolean isButtonSelected() {
        return isButtonSelected;
    }

    /**
     * Stores the flag and then restyles the child views; this is the call that makes a selection
     * change visible.
     */
    public void setButtonSelected(boolean isButtonSelected) {
        this.isButtonSelected = isButtonSelected;
        initializeView();
    }

    /**
     * Reads index 0 as the selected flag (default false) and index 1 as the type code (default 0).
     * It sets the flag and type but does not call initializeView, so the layout's own colors and
     * sizes stay until setButtonSelected runs.
     */
    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.RouteOptionButton, defStyleAttr, 0);

        // index 0: selected flag, index 1: route type
        isButtonSelected = a.getBoolean(0, false);

        int typeAttrValue = a.getInt(1, 0);
        // Codes 0, 1 and 2 map to PRIMARY, ALTERNATIVE and SCENIC with a matching label; no code
        // maps to CUSTOM. Any other code, e.g. 5, falls back to PRIMARY but leaves tvType with the
        // layout's text.
        switch (typeAttrValue) {
            case 0:
                type = RouteOptionType.PRIMARY;
                tvType.setText(getContext().getString(R.string.primary));
                break;
            case 1:
                type = RouteOptionType.ALTERNATIVE;
                tvType.setText(getContext().getString(R.string.alternative));
                break;
            case 2:
                type = RouteOptionType.SCENIC;
                tvType.setText(getContext().getString(R.string.scenic));
                break;
            default:
                type = RouteOptionType.PRIMARY;
                break;
        }

        a.recycle();

    }

    public void setNightMode(boolean nightMode){
        this.nightMode = nightMode;
        // Scenic buttons and unselected buttons have backgrounds that ignore night mode, so only
        // this case is recolored at once; otherwise the flag waits for the next initializeView.
        if (isButtonSelected && !type.equals(RouteOptionType.SCENIC)) {
            llTextBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), nightMode?R.color.lr_color_e55418_dark:R.color.lr_color_e55418, getContext().getTheme()));
        }
    }

    /**
     * Unselected hides the check mark, uses the lr_color_aaaaaa and lr_color_7f7f7f colors and
     * sizes 14/16/14. A selected SCENIC button changes only its background and mark tint, keeping
     * the dot, divider and text sizes it had; other selected types get the night-aware background
     * and sizes 17/17/15.
     */
    private void initializeView() {
        if (!isButtonSelected) {
            ivSelectedMark.setVisibility(INVISIBLE);
            llTextBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lr_color_aaaaaa, getContext().getTheme()));
            dot.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lr_color_7f7f7f, getContext().getTheme()));
            divideLine.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lr_color_7f7f7f, getContext().getTheme()));
            // getDimension already returns pixels, so the size is given in PX units to avoid
            // scaling it a second time.
            tvType.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_14));
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_16));
            tvDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_14));
        } else {
            ivSelectedMark.setVisibility(VISIBLE);

            if (type.equals(RouteOptionType.SCENIC)) {
                llTextBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lr_color_f4eb49, getContext().getTheme()));
                ivSelectedMark.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lr_color_f4eb49, getContext().getTheme()));
            } else {
                llTextBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), nightMode?R.color.lr_color_e55418_dark:R.color.lr_color_e55418, getContext().getTheme()));
                dot.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.lr_navigation_direction_icon_color, getContext().getTheme()));
                divideLine.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lr_navigation_direction_icon_color, getContext().getTheme()));
                tvType.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_17));
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_17));
                tvDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_15));
            }
        }
    }

    void init() {
        // Attaches the inflated layout to this view, so its views become children of this
        // LinearLayout.
        inflate(getContext(), R.layout.fragment_navigation_route_option_button, this);

        llTextBackground = findViewById(R.id.ll_texts_background);
        tvType = findViewById(R.id.tv_type);
        tvTime = findViewById(R.id.tv_time);
        tvDistance = findViewById(R.id.tv_distance);
        ivSelectedMark = findViewById(R.id.iv_selected_mark);
        llRootTypeSelection = findViewById(R.id.ll_route_type_selection);
        dot = findViewById(R.id.view_yellow_dot);
        divideLine = findViewById(R.id.view_divide);

        // A tap only sets the flag to true and never clears it, and it does not restyle; the
        // change shows only once setButtonSelected is called.
        llRootTypeSelection.setOnClickListener(v -> {
            isButtonSelected = true;
            if (null != listener) {
                listener.onSelected(RouteOptionButton.this, isButtonSelected);
            }
        });

    }

    /**
     * Receives the tapped button and its flag, which a tap always reports as true.
     */
    interface RouteTypeSelectionListener {
        void onSelected(RouteOptionButton button, boolean selected);
    }

    public enum RouteOptionType {
        PRIMARY,
        ALTERNATIVE,
        SCENIC,
        CUSTOM
    }
}
