/*
 * Builds the main map view and handles its day or night look and its compass. The saved "map_mode"
 * setting chooses the starting style and building colour: 0 gives the day style and any other
 * value the night style. setNightMode later switches the style, building colour, location layer
 * and street label together. The compass fades in and out and is rotated against the camera
 * bearing, and a tap on it goes to the fragment listener.
 */
package com.selsatec.app.map;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.maps.MapView;

public class LargeMapFragment extends MapFragment {
    /**
     * Set from outside. Camera reads it through getPipMapFragment to mirror moves, and null means
     * no mirroring.
     */
    PipMapFragment pipMapFragment;
    /**
     * Updated as soon as a show or hide starts, before any fade finishes.
     */
    public boolean compassVisible = true;

    RelativeLayout rlCompass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_map, container, false);
        preferenceHelper = PreferenceHelper.getInstance(getContext());
        imCompass = (ImageView) view.findViewById(R.id.imCompass);
        imCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapFragmentListener != null) mapFragmentListener.onCompassPressed();
            }
        });
        rlCompass = (RelativeLayout) view.findViewById(R.id.rlCompass);
        buildingVisible = true;

        mapView = (MapView) view.findViewById(R.id.mapView);

        preferenceHelper = PreferenceHelper.getInstance(getContext());
        // 0 picks the day style and any other value the night style.
        int night = preferenceHelper.getIntSettingsValue("map_mode");
        if (night == 0) {
            nightMode = false;
            buildingColor = Color.LTGRAY;
            mapView.setStyleUrl("http://maps.tileserver.example/dayhd.json");
        } else {
            nightMode = true;
            buildingColor = Color.DKGRAY;
            mapView.setStyleUrl("http://maps.tileserver.example/nighthd.json");
        }

        txtStreetName = (TextView) view.findViewById(R.id.txtStreet);
        // Any failure here leaves the label with its layout's own styling.
        try {
            // The label's night styling needs the value to be exactly 1, unlike the map style
            // check above.
            txtStreetName.setBackgroundResource(night == 1 ? R.drawable.textview_roundedcorner_night : R.drawable.textview_roundedcorner);
            txtStreetName.setTextColor(getContext().getColor(night == 1 ? R.color.white : R.color.lr_blue));
        } catch (Exception e) {
        }

        return view;
    }

    public void setPipMapFragment(PipMapFragment pipMapFragment) {
        this.pipMapFragment = pipMapFragment;
    }

    public void hideCompass() {
        hideCompass(0);
    }

    public void hideCompass(float alpha) {
        // Waits 1 s, then fades over 300 ms. The default alpha of 0 hides the compass fully, so
        // updateCompass then stops rotating it.
        rlCompass.animate().setStartDelay(1000).alpha(alpha).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        compassVisible = false;
    }

    public void hideCompassNoAnimation(float alpha) {
        compassVisible = false;
        rlCompass.setAlpha(alpha);
    }

    public void showCompassNoAnimation(float alpha) {
        compassVisible = true;
        rlCompass.setAlpha(alpha);
    }

    public void showCompass() {
        showCompass(1);
    }

    public void showCompass(float alpha) {
        compassVisible = true;
        rlCompass.animate().setStartDelay(0).alpha(alpha).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override
    public void updateCompass() {
        // Rotates by the negative bearing so the icon keeps pointing north. It is skipped while
        // the compass is fully transparent.
        if (imCompass != null && map != null && map.getCameraPosition() != null && rlCompass.getAlpha() > 0) {
            imCompass.setRotation((float) -map.getCameraPosition().bearing);
        }
    }

    public PipMapFragment getPipMapFragment() {
        return pipMapFragment;
    }

    public void setNightMode(boolean NightMode) {
        nightMode = NightMode;
        buildingColor = NightMode ? Color.DKGRAY : Color.LTGRAY;
        // Runs before the style switch, so buildingPlugin must already exist.
        buildingPlugin.setColor(buildingColor);
        if (locationLayer != null) locationLayer.toggleNightMode(NightMode);
        // The label colours need a context, so they are skipped while the fragment is detached.
        // The style switch still runs.
        if (getContext() != null) {
            txtStreetName.setBackgroundResource(NightMode ? R.drawable.textview_roundedcorner_night : R.drawable.textview_roundedcorner);
            txtStreetName.setTextColor(getContext().getColor(NightMode ? R.color.white : R.color.lr_blue));
        }

        setStyleUrl(NightMode ? "http://maps.tileserver.example/nighthd.json" : "http://maps.tileserver.example/dayhd.json");
    }

}
