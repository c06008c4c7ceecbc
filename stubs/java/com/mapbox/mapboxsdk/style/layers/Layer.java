/* Stand-in for the Mapbox Maps SDK renderer: a style layer, its id, the source it reads and the properties set on it. */
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    /**
     * null for a custom layer.
     */
    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    public PropertyValue<?> getVisibility() {
        PropertyValue<?> value = properties.get("visibility");
        return value != null ? value : PropertyFactory.visibility("visible");
    }
}
