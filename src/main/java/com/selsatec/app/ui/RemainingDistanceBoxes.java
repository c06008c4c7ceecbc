/*
 * Draws a row of seven fill boxes that fill up as the vehicle nears a maneuver point. fillColor
 * turns the distances into a box count from 0 to 7, fills every box from the first not-full one up
 * to that count and part-fills the next, in the direction NavigationController gives for the
 * maneuver's resource id. The last drawn count and the last update time are kept between calls, so
 * each step spreads its fill over about the time since the previous update.
 */
package com.selsatec.app.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selsatec.app.R;
import com.selsatec.app.navigation.NavigationController;

import java.util.ArrayList;

public class RemainingDistanceBoxes extends LinearLayout {

    long ANIMATION_TIME_FOR_LIGHT_BLUE_BOX = 700;
    private ArrayList<LightGrayGreenBox> aryBoxes = new ArrayList<LightGrayGreenBox>();
    private int currentResourceId = -1;
    /**
     * Box count drawn last; a new count is drawn only when it exceeds this by at least 0.2, and it
     * resets to 0 when isChanged is passed.
     */
    private double previousCount = 0f;
    /**
     * Set in init so the first update measures time from construction.
     */
    private long lastUpdatedTime = 0L;

    public RemainingDistanceBoxes(Context context){
        super(context);
        init();

    }

    public RemainingDistanceBoxes(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        init();


    }

    public RemainingDistanceBoxes(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();

    }

    private LightGrayGreenBox lgb1, lgb2, lgb3, lgb4, lgb5, lgb6, lgb7;

    /**
     * Inflates the layout into this view and collects its seven boxes in list order 0 to 6, the
     * order fillColor walks from either end depending on direction.
     */
    void init() {
        inflate(this.getContext(), R.layout.linearlayout_remaning_distance_boxes, this);


        lgb1 = (LightGrayGreenBox)findViewById(R.id.lgb_1);
        lgb2 = (LightGrayGreenBox)findViewById(R.id.lgb_2);
        lgb3 = (LightGrayGreenBox)findViewById(R.id.lgb_3);
        lgb4 = (LightGrayGreenBox)findViewById(R.id.lgb_4);
        lgb5 = (LightGrayGreenBox)findViewById(R.id.lgb_5);
        lgb6 = (LightGrayGreenBox)findViewById(R.id.lgb_6);
        lgb7 = (LightGrayGreenBox)findViewById(R.id.lgb_7);

        aryBoxes.add(lgb1);
        aryBoxes.add(lgb2);
        aryBoxes.add(lgb3);
        aryBoxes.add(lgb4);
        aryBoxes.add(lgb5);
        aryBoxes.add(lgb6);
        aryBoxes.add(lgb7);



        lastUpdatedTime = System.currentTimeMillis();


    }

    /**
     *
     * @param fullDistance, current interval distance
     * @param distance, distance from maneuver point.
     *
     */
    public void fillColor(double fullDistance, double distance, int resourceId, boolean isChanged, float speed) {
        // Every index below assumes exactly seven boxes.
        if(aryBoxes.size() != 7)
        {
            return;
        }

        if(isChanged)
        {
            clearColor();
            previousCount = 0f;
        }
        currentResourceId = resourceId;

        // Boxes reached, one speed step ahead: with full 700, distance 400 and speed 50, (700 -
        // 400 + 50) / 700 * 7 = 3.5.
        double count = (fullDistance - distance  + speed) / fullDistance * 7.0;


        // Fill everything once the distance is under twice the speed or the count is above 6.8.
        if( distance - speed  <  speed)
            count = 7;
        else if(count > 6.8)
            count = 7f;


        if(count < 0)
            count =0;

        // Skips changes below 0.2 boxes, and any drop in count, without updating previousCount, so
        // small steps add up against the last drawn count; boxes only empty through isChanged.
        if(count - previousCount < 0.2d)
            return;


        double differenceCount = count - previousCount;

        int fullCount = (int)count;
        double remainingCount = count - fullCount;

        long curUpdatedTime = System.currentTimeMillis();
        long elapsedTime = curUpdatedTime - lastUpdatedTime;

        // A gap over 5 s, e.g. after a pause, is replaced by 500 ms so the fill does not crawl.
        if(elapsedTime > 5000)
            elapsedTime = 500;

        lastUpdatedTime = curUpdatedTime;
        // Time per box: the whole gap for a step under one box, otherwise the gap split per box,
        // e.g. 700 ms over 3.5 boxes gives 200 ms.
        long ANIMATION_TIME = (differenceCount < 1) ? elapsedTime : (long)(elapsedTime / differenceCount);

        long delayTime = 0l;
        long delayTime2 = 0l;

        NavigationController.IconFillingColorDirection direction = NavigationController.getFillingDirection(currentResourceId);

        int notFillLastIndex = getNotFilledFirstBoxIndex(direction);
        //if already part filled item exist
        switch (direction)
        {
            // RIGHT_LEFT fills from box 6 down: boxes t to 6 end up full and box t - 1 gets the
            // remainder; t is 7 when no box is full yet.
            case RIGHT_LEFT:
                int t = 7 - fullCount;
                if(t == 7) {
                    //special case.
                    aryBoxes.get(6).setFillColor(direction, remainingCount, ANIMATION_TIME, delayTime);
                }
                else {
                    if(notFillLastIndex >= t) {
                        for (int i = notFillLastIndex; i >= t; i--) {
                            if(i ==notFillLastIndex) {
                                // The first box may already be part filled, so it gets only its
                                // unfilled share of the time; each later box starts after the
                                // running delay.
                                delayTime2 = (long) ((1 - aryBoxes.get(i).currentTempRate) * ANIMATION_TIME);
                            }
                            else
                                delayTime2 = ANIMATION_TIME;
                             aryBoxes.get(i).setFillColor(direction, 1.0d, delayTime2, delayTime);
                            delayTime += delayTime2;


                        }
                    }

                    if(t != 0) {
                        // The partial box uses the whole gap for a sub-box step that filled no
                        // full box, otherwise its share of the per-box time; t is 0 when all seven
                        // are full, leaving nothing to part-fill.
                        aryBoxes.get(t - 1).setFillColor(direction, remainingCount, (differenceCount < 1) ? ((delayTime == 0) ? elapsedTime : (long) (ANIMATION_TIME * remainingCount)) : (long) (ANIMATION_TIME * remainingCount), delayTime);
                    }
                }
                break;
            default:
                // Other directions fill from box 0 up: boxes through s end up full and s + 1 takes
                // the remainder. Continuing the 3.5-box example from empty boxes with 200 ms each,
                // boxes 0 to 2 start at 0, 200 and 400 ms and box 3 fills half from 600 ms, ending
                // near the 700 ms gap.
                int s = fullCount - 1;
                if(s == -1) {
                    //special case
                    aryBoxes.get(0).setFillColor(direction, remainingCount, ANIMATION_TIME, delayTime);
                }
                else {
                    if(notFillLastIndex <= s) {
                        for (int i = notFillLastIndex; i <= s; i++) {
                            if(i ==notFillLastIndex) {
                                delayTime2 = (long) ((1 - aryBoxes.get(i).currentTempRate) * ANIMATION_TIME);
                            }
                            else
                                delayTime2 = ANIMATION_TIME;

                            aryBoxes.get(i).setFillColor(direction, 1.0d, delayTime2, delayTime);
                            delayTime += delayTime2;
                        }
                    }
                    if(s != 6) {
                        aryBoxes.get(s + 1).setFillColor(direction, remainingCount, (differenceCount < 1) ? ((delayTime == 0) ? elapsedTime : (long) (ANIMATION_TIME * remainingCount)) : (long) (ANIMATION_TIME * remainingCount), delayTime);
                    }
                }
        }

        previousCount = count;

    }


    /**
     * Empties every box; fillColor calls it when the maneuver changes.
     */
    void clearColor()
    {
        for (LightGrayGreenBox it : aryBoxes)
        {
            it.clearFillColor();
        }
    }

    /**
     * Scans from the filling end for the first box whose currentTempRate is not 1; if all are full
     * it returns 6 for RIGHT_LEFT and 0 otherwise.
     */
    private int getNotFilledFirstBoxIndex(NavigationController.IconFillingColorDirection direction) {
        int result = 0;
        if(direction == NavigationController.IconFillingColorDirection.RIGHT_LEFT) {
            result = 6;
            for (int i = 6; i >=0; i--) {
                if(aryBoxes.get(i).currentTempRate != 1)
                {
                    result =i;
                    break;
                }
            }
        }
        else
        {
            for (int i = 0; i <= 6 ; i++) {
                if(aryBoxes.get(i).currentTempRate  != 1)
                {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }


}
