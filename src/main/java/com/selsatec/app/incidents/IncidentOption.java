/*
 * A menu button that combines an icon, a title and a coloured background, with the look chosen by
 * an incident type. The type comes from a layout attribute or from setType. init must inflate the
 * child views before setType runs, because setType writes into them. Pressing the button scales
 * all three parts up with an overshoot, and releasing or cancelling scales them back.
 */
package com.selsatec.app.incidents;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.ui.MainScreenButtonView;

public class IncidentOption extends RelativeLayout {

    private TextView tvIncidentTitle;
    private MainScreenButtonView mainScreenButtonView;
    private View bgIncident;

    /**
     * The fallback type when the attribute is missing or unrecognised.
     */
    private IncidentButtonType type = IncidentButtonType.ACCIDENT;

    public IncidentOption(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

        // Reads the first attribute of the IncidentMenu styleable. A missing attribute gives null,
        // which is turned into an empty string and so falls to ACCIDENT.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.IncidentMenu,
                0, 0);

        String type;
        try {
            type = a.getString(0);

        } finally {
            a.recycle();
        }

        if(type == null)
            type = "";

        // Matching ignores case, so "Police" and "POLICE" both select POLICE, and any other value
        // selects ACCIDENT.
        switch (type.toLowerCase()){
            case "roadwork":
                setType(IncidentButtonType.ROAD_WORK);
                break;
            case "police":
                setType(IncidentButtonType.POLICE);
                break;
            case "cancel":
                setType(IncidentButtonType.CANCEL);
                break;
            case "accident":
            default:
                setType(IncidentButtonType.ACCIDENT);
                break;
        }
    }

    public IncidentButtonType getType() {
        return type;
    }

    /**
     * Updates the title, the icon and the background together. The CANCEL case also sets a width
     * and a text size that the other cases do not change back.
     */
    public void setType(IncidentButtonType type) {
        this.type = type;
        switch (type){
            case ACCIDENT:
                tvIncidentTitle.setText(getContext().getString(R.string.accident));
                mainScreenButtonView.imageView.setImageResource(R.drawable.ic_incident_accident);
                bgIncident.setBackgroundResource(R.drawable.bg_incident_accident);
                break;
            case ROAD_WORK:
                tvIncidentTitle.setText(getContext().getString(R.string.road_work));
                mainScreenButtonView.imageView.setImageResource(R.drawable.ic_incident_road_work);
                bgIncident.setBackgroundResource(R.drawable.bg_incident_road_work);
                break;
            case POLICE:
                tvIncidentTitle.setText(getContext().getString(R.string.police));
                mainScreenButtonView.imageView.setImageResource(R.drawable.ic_incident_police);
                bgIncident.setBackgroundResource(R.drawable.bg_incident_police);
                break;
            case CANCEL:
                tvIncidentTitle.setText(getContext().getString(R.string.cancel));
                mainScreenButtonView.imageView.setImageResource(R.drawable.ic_incident_cancel);
                bgIncident.setBackgroundResource(R.drawable.bg_incident_cancel);
                // The cast assumes the background view sits directly in a ConstraintLayout in the
                // inflated layout.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bgIncident.getLayoutParams();
                params.width = getResources().getDimensionPixelOffset(R.dimen.dimen_120);
                bgIncident.setLayoutParams(params);
                tvIncidentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_15));
                break;
        }
    }

    void init(){
        inflate(getContext(), R.layout.relativelayout_incident, this);

        bgIncident = findViewById(R.id.view_horizontal_background);
        mainScreenButtonView = findViewById(R.id.mainScreenButtonView);
        // The inner button is not clickable, so touches fall through to this layout. This layout
        // is clickable, so it receives the full press and click sequence.
        mainScreenButtonView.setClickable(false);

        tvIncidentTitle = findViewById(R.id.tv_incident_title);
        this.setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The grow animation starts on press only while clickable; release and cancel always run
        // the shrink.
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
               if(isClickable())
                    startButtonAnimation(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startButtonAnimation(false);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Background and title scale between 1.0 and 1.2, and the button between 1.25 and 1.5. Each
     * animation starts from its fixed value rather than the current scale, so a release during the
     * grow jumps to the large size before shrinking.
     */
    private void startButtonAnimation(boolean isLargeAnimation) {

        ObjectAnimator bgIncidentHorizontalAnimation = ObjectAnimator.ofFloat(bgIncident, "scaleX", isLargeAnimation ? 1.0f : 1.2F, isLargeAnimation ? 1.2F : 1.0f);
        ObjectAnimator bgIncidentVerticalAnimation = ObjectAnimator.ofFloat(bgIncident, "scaleY", isLargeAnimation ? 1.0f : 1.2F, isLargeAnimation ? 1.2F : 1.0f);

        ObjectAnimator bgTextHorizontalAnimation = ObjectAnimator.ofFloat(tvIncidentTitle, "scaleX", isLargeAnimation ? 1.0f : 1.2F, isLargeAnimation ? 1.2F : 1.0f);
        ObjectAnimator bgTextVerticalAnimation = ObjectAnimator.ofFloat(tvIncidentTitle, "scaleY", isLargeAnimation ? 1.0f : 1.2F, isLargeAnimation ? 1.2F : 1.0f);

        ObjectAnimator buttonHorizontalAnimation = ObjectAnimator.ofFloat(mainScreenButtonView, "scaleX", isLargeAnimation ? 1.25f : 1.5F, isLargeAnimation ? 1.5F : 1.25f);
        ObjectAnimator buttonVerticalAnimation = ObjectAnimator.ofFloat(mainScreenButtonView, "scaleY", isLargeAnimation ? 1.25f : 1.5F, isLargeAnimation ? 1.5F : 1.25f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(bgIncidentHorizontalAnimation, bgIncidentVerticalAnimation, bgTextHorizontalAnimation, bgTextVerticalAnimation, buttonHorizontalAnimation, buttonVerticalAnimation);
        set.setDuration(300);
        set.setInterpolator(new OvershootInterpolator());
        set.start();
    }

    public void setTitle(String title){
        tvIncidentTitle.setText(title);
    }

    /**
     * The click listener goes on this whole layout, since the inner button does not take clicks.
     */
    public void setOnButtonClickListener(OnClickListener onButtonClickListener) {
        this.setOnClickListener(onButtonClickListener);
    }

    public enum IncidentButtonType{
        ACCIDENT,
        ROAD_WORK,
        POLICE,
        CANCEL
    }
}
