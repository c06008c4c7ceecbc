/* Stand-in for the Mapbox Maps SDK renderer: an empty FrameLayout that holds one MapboxMap, draws nothing, and tells its map-change listeners when a style has loaded. */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    public static final int DID_FINISH_LOADING_STYLE = 14;

    /**
     * The gesture state this app's build of the SDK exposes; only the tilt a gesture starts from is kept.
     */
    public static class MapGestureDetector {
        public double startTilt;
    }

    public final MapGestureDetector mapGestureDetector = new MapGestureDetector();

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapChangedListener> onMapChangedListeners = new ArrayList<>();
    private MapboxMap mapboxMap;
    String styleUrl;
    int fps = -1;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * -1 lets the renderer run unthrottled. Kept only; nothing is rendered here.
     */
    public void setFPS(int fps) {
        this.fps = fps;
    }

    public void setStyleUrl(String url) {
        if (mapboxMap != null) {
            mapboxMap.setStyleUrl(url, null);
        } else {
            styleUrl = url;
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mapboxMap == null) {
            mapboxMap = new MapboxMap(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void addOnMapChangedListener(OnMapChangedListener listener) {
        onMapChangedListeners.add(listener);
    }

    void onMapChanged(int change) {
        for (OnMapChangedListener listener : new ArrayList<>(onMapChangedListeners)) {
            listener.onMapChanged(change);
        }
    }

    public interface OnMapChangedListener {
        void onMapChanged(int change);
    }
}
