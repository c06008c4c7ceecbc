/*
 * A compound view that inflates a main and a sub TextView into itself and styles them from XML
 * attributes: text sizes, colours, texts and one shared start margin, each with a default when the
 * attribute is absent. Every constructor calls init before applyAttributes because the latter
 * writes into the TextViews that init looks up. Afterwards, callers can replace either text with a
 * plain or spanned string, switch colours for night mode, or set one click listener for the whole
 * view.
 */
package com.selsatec.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;

public class TwoTextLinesView extends LinearLayout {

    /**
     * Assigned by init; they stay null until inflation has run.
     */
    private TextView tvMain, tvSub ;

    public TwoTextLinesView(Context context) {
        super(context);
        init();
        // Null attributes mean every value falls back to its default below.
        applyAttributes(null, 0, 0);
    }

    public TwoTextLinesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        applyAttributes(attrs, 0, 0);
    }

    public TwoTextLinesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        applyAttributes(attrs, defStyleAttr, 0);
    }

    public void init(){
        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(getContext(), R.layout.linearlayout_twotextlinesview_container, this);

        tvMain = (TextView) findViewById(R.id.tv_main);
        tvSub = (TextView) findViewById(R.id.tv_sub);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes){
        // Values come from the XML attributes first and then from the default style attribute;
        // anything unresolved uses the fallback argument of each getter.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TwoTextLinesView, defStyleAttr, 0);
        float mainViewTextSize = attributes.getDimension(R.styleable.TwoTextLinesView_mainViewTextSize, getResources().getDimension(R.dimen.font_14));
        float subViewTextSize = attributes.getDimension(R.styleable.TwoTextLinesView_subViewTextSize, getResources().getDimension(R.dimen.font_12));
        int mainViewTextColor = attributes.getColor(R.styleable.TwoTextLinesView_mainViewTextColor, Color.BLACK);
        int subViewTextColor = attributes.getColor(R.styleable.TwoTextLinesView_subViewTextColor, ResourcesCompat.getColor ( getResources(), R.color.black50Alpha, getContext().                 getTheme() ));

        String mainViewText = attributes.getString(R.styleable.TwoTextLinesView_mainViewText);
        String subViewText = attributes.getString(R.styleable.TwoTextLinesView_subViewText);

        // One offset serves as the start margin of both lines so they stay aligned; it is
        // truncated to whole pixels.
        int marginStart = attributes.getDimensionPixelOffset(R.styleable.TwoTextLinesView_textStartOffset, getResources().getDimensionPixelOffset(R.dimen.dimen_40));

        // COMPLEX_UNIT_PX is used because getDimension has already converted the size to pixels,
        // and the default sp unit would scale it a second time.
        tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainViewTextSize);
        tvMain.setTextColor(mainViewTextColor);
        tvMain.setText(mainViewText);
        // The cast to LinearLayout.LayoutParams succeeds only if the TextView's parent in the
        // inflated layout gives it params of that type.
        LayoutParams paramsMain = (LayoutParams) tvMain.getLayoutParams();
        paramsMain.setMarginStart(marginStart);
        tvMain.setLayoutParams(paramsMain);

        tvSub.setTextSize(TypedValue.COMPLEX_UNIT_PX, subViewTextSize);
        tvSub.setTextColor(subViewTextColor);
        tvSub.setText(subViewText);
        LayoutParams paramsSub = (LayoutParams) tvSub.getLayoutParams();
        paramsSub.setMarginStart(marginStart);
        tvSub.setLayoutParams(paramsSub);

        // Recycled only after every value has been read; the TypedArray must not be used after
        // this.
        attributes.recycle();
    }

    public void setNightMode(boolean nightMode) {
        // Overrides the colours taken from attributes, so leaving night mode sets black rather
        // than the XML colour.
        tvMain.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        tvSub.setTextColor(getResources().getColor(nightMode ? R.color.lr_color_7f7f7f_night : R.color.black50Alpha));
    }

    /**
     * Set the entire view onClick listener
     */
    public void setOnViewClickListener(View.OnClickListener onClickListener) {
        this.setOnClickListener(onClickListener);
    }

    /**
     * Set main text with SpannableStringBuilder (mix of different colored and styled text)
     */
    public void setMainText(SpannableStringBuilder text) {
        tvMain.setText(text);
    }

    /**
     * Set sub text with SpannableStringBuilder (mix of different colored and styled text)
     */
    public void setSubText(SpannableStringBuilder text) {
        tvSub.setText(text);
    }

    /**
     * Set main text
     */
    public void setMainText(String text) {
        tvMain.setText(text);
    }

    /**
     * Set sub text
     */
    public void setSubText(String text) {
        tvSub.setText(text);
    }
}
