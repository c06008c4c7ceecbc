/*
 * Static geographic helpers: a latitude/longitude box test that handles boxes crossing the 180th
 * meridian, and an angle difference.
 */
package com.selsatec.app.util;

public class GeoUtils {

    public static boolean isBounded(double N, double W, double S, double E, double lat, double lng, boolean truth) {
        // When W > E the box wraps the antimeridian, so a longitude matches on either side; with
        // W=170, E=-170 and lng=175 the test passes because 170 <= 175. All edges are inclusive.
        return N >= lat && lat >= S && ((W <= E && W <= lng && lng <= E) || (W > E && (W <= lng || lng <= E)));
    }

    public static boolean isBoundedNorthAmerica(double lat, double lng, boolean truth) {
        double N =  54.68653423453, W = -124.77722167969, S =  24.487148563173, E = -66.879272460938;
        return isBounded(N, W, S, E, lat, lng, truth);
    }

    // Smallest difference between two angles in degrees, from 0 to 180.
    public static double shortestAngle(double from, double to) {
        // For example, from=-10 becomes 350; with to=20, |20-350| = 330, so 360-330 = 30 is
        // returned.
        if (to < 0) to += 360;
        if (from < 0) from += 360;
        double phi = Math.abs(to - from) % 360;
        return phi > 180.0 ? 360.0 - phi : phi;
    }

}
