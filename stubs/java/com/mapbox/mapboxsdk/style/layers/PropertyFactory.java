/* Stand-in for the Mapbox Maps SDK renderer: the layer properties the app sets, as PropertyValues (colours as #RRGGBB strings). */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.functions.Function;

public class PropertyFactory {

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Function> lineWidth(Function function) {
        return new PropertyValue<>("line-width", function);
    }

    public static PropertyValue<Float> lineGapWidth(Float value) {
        return new PropertyValue<>("line-gap-width", value);
    }

    public static PropertyValue<Function> lineGapWidth(Function function) {
        return new PropertyValue<>("line-gap-width", function);
    }

    /**
     * This stub drops the colour's alpha byte and gives #RRGGBB, while the SDK's own
     * lineColor(int) turns the int into an rgba(...) string that keeps alpha.
     */
    public static PropertyValue<String> lineColor(int color) {
        return new PropertyValue<>("line-color", String.format("#%06X", color & 0xFFFFFF));
    }

    public static PropertyValue<Function> lineColor(Function function) {
        return new PropertyValue<>("line-color", function);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }
}
