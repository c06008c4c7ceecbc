/* Stand-in for the Mapbox Navigation SDK 0.10 NavigationRoute: builds a Directions request with the
 * options navigation needs (steps, polyline6, congestion, banner and voice instructions) and sends
 * it through the real MapboxDirections client to the base URL set by "mapbox.base.url". */
package com.mapbox.services.android.navigation.v5.navigation;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;

import java.util.Locale;

import retrofit2.Callback;

public class NavigationRoute {

    /**
     * This stub reads the Directions base URL from the "mapbox.base.url" system property, falling
     * back to api.mapbox.com; the SDK's NavigationRoute reads no system property and uses the
     * API's default host unless a base URL is set on the builder.
     */
    private static final String BASE_URL = System.getProperty("mapbox.base.url", "https://api.mapbox.com");

    private final MapboxDirections mapboxDirections;

    private NavigationRoute(MapboxDirections mapboxDirections) {
        this.mapboxDirections = mapboxDirections;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        mapboxDirections.enqueueCall(callback);
    }

    public static final class Builder {

        private final MapboxDirections.Builder directionsBuilder = MapboxDirections.builder()
                .annotations(DirectionsCriteria.ANNOTATION_CONGESTION)
                .profile(DirectionsCriteria.PROFILE_DRIVING_TRAFFIC);

        public Builder origin(Point origin, Double angle, Double tolerance) {
            directionsBuilder.origin(origin).addBearing(angle, tolerance);
            return this;
        }

        public Builder destination(Point destination) {
            directionsBuilder.destination(destination);
            return this;
        }

        public Builder addWaypoint(Point waypoint) {
            directionsBuilder.addWaypoint(waypoint);
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            directionsBuilder.alternatives(alternatives);
            return this;
        }

        public Builder voiceUnits(String voiceUnits) {
            directionsBuilder.voiceUnits(voiceUnits);
            return this;
        }

        public Builder language(Locale language) {
            directionsBuilder.language(language);
            return this;
        }

        public Builder profile(String profile) {
            directionsBuilder.profile(profile);
            return this;
        }

        public Builder accessToken(String accessToken) {
            directionsBuilder.accessToken(accessToken);
            return this;
        }

        /** The Directions API takes one exclude class per request; the last call wins. */
        public Builder exclude(String exclude) {
            directionsBuilder.exclude(exclude);
            return this;
        }

        public NavigationRoute build() {
            directionsBuilder.geometries(DirectionsCriteria.GEOMETRY_POLYLINE6)
                    .overview(DirectionsCriteria.OVERVIEW_FULL)
                    .steps(true)
                    .continueStraight(true)
                    .voiceInstructions(true)
                    .bannerInstructions(true)
                    .roundaboutExits(true)
                    .baseUrl(BASE_URL);
            return new NavigationRoute(directionsBuilder.build());
        }
    }
}
