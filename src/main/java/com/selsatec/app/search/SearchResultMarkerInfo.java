/*
 * Describes one map marker for a search result or route stop: its position, icon, address and
 * owner fields, plus the result it came from. It also maps a stop's place in a route to the
 * drawable ids for the full marker image and its tip. Coordinates are package-private and are
 * reached through the getters and setters.
 */
package com.selsatec.app.search;

import android.graphics.Bitmap;

import com.selsatec.app.R;

import java.util.Date;

public class SearchResultMarkerInfo {

    public String id = "";
    public Bitmap markerIcon = null;
    public boolean isChanged = false;
    public String address = "";
    public StartColor startColor = StartColor.COLOR_RED_A;
    public String googlePlaceId = "";
    public SearchResult navigationItem = null;
    public String name = "";
    public String type = "";
    public String user_id = "";
    public Date date = new Date();
    public double count = 0;

    /**
     * A value of 0 marks an unset coordinate for isEmptyMarker.
     */
    double latitude = 0;
    double longitude = 0;

    enum StartColor {
        COLOR_RED_A,
        COLOR_GREEN_B,
        COLOR_YELLOW_C,
        COLOR_PURPLE_D,
        COLOR_BLUE_E
    }

    public SearchResultMarkerInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    /**
     * Either coordinate equal to exactly 0 counts as empty, so (0, 10) is empty as well as (0, 0).
     */
    public boolean isEmptyMarker() {
        return this.latitude == 0 || this.longitude == 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Route order: 1 gives start; 2, 3 and 4 give a, b and c unless that stop is the last one
     * (markerNumber equals currentMakerCount), which gives end; 5 always gives end; any other
     * number gives a. With three stops: 1 start, 2 a, 3 end. nightMode is not consulted.
     */
    public int getMarkerInfoResourceId(int markerNumber, int currentMakerCount, boolean nightMode) {
        int resid = 0;
        switch (markerNumber) {
            case 1:
                resid = R.drawable.ic_route_marker_start;
                break;
            case 2:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end;
                } else {
                    resid = R.drawable.ic_route_marker_a;
                }
                break;
            case 3:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end;
                } else {
                    resid = R.drawable.ic_route_marker_b;
                }
                break;
            case 4:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end;
                } else {
                    resid = R.drawable.ic_route_marker_c;
                }
                break;
            case 5:
                resid = R.drawable.ic_route_marker_end;
                break;
            default:
                resid = R.drawable.ic_route_marker_a;
        }

        return resid;
    }

    /**
     * Same mapping as getMarkerInfoResourceId but for the tip drawables, so the two switches must
     * stay in step.
     */
    public int getTipMarkerInfoResourceId(int markerNumber, int currentMakerCount) {
        int resid = 0;
        switch (markerNumber) {
            case 1:
                resid = R.drawable.ic_route_marker_start_tip;
                break;
            case 2:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end_tip;
                } else {
                    resid = R.drawable.ic_route_marker_a_tip;
                }
                break;
            case 3:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end_tip;
                } else {
                    resid = R.drawable.ic_route_marker_b_tip;
                }
                break;
            case 4:
                if (currentMakerCount == markerNumber) {
                    resid = R.drawable.ic_route_marker_end_tip;
                } else {
                    resid = R.drawable.ic_route_marker_c_tip;
                }
                break;
            case 5:
                resid = R.drawable.ic_route_marker_end_tip;
                break;
            default:
                resid = R.drawable.ic_route_marker_a_tip;
        }

        return resid;
    }


}
