/*
 * A Robolectric test of LocationProvider as a location engine: GPS fixes fed through AppHost.fix
 * should reach a registered listener with the provider name "SelsaTecBlackBox". The first fix
 * yields nothing, and a (0,0) fix is dropped without affecting the ones after it.
 */
package com.selsatec.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.selsatec.app.AppHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    /** GPS fixes fed to LocationManager reach the listeners through LOST and the blackbox from the second on; (0,0) is dropped. */
    @Test
    public void deliversFixesFromTheSecondAndDropsZeroFix() throws Exception {
        AppHost.start();
        final LocationProvider provider = new LocationProvider(RuntimeEnvironment.getApplication());
        final List<Location> got = new ArrayList<>();
        provider.addLocationEngineListener(new LocationEngineListener() {
            @Override
            public void onConnected() {
                // Updates are requested only once the engine reports that it is connected.
                provider.requestLocationUpdates();
            }

            @Override
            public void onLocationChanged(Location location) {
                got.add(location);
            }
        });
        // Zero intervals let every fix through with no throttling.
        provider.setInterval(0);
        provider.setFastestInterval(0);
        provider.activate();
        // Idling the main looper lets activate finish connecting, so onConnected has run before
        // isConnected is checked.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(provider.isConnected());

            AppHost.fix(43.65, -79.38);
            assertTrue(got.isEmpty());
            AppHost.fix(43.66, -79.39);
            assertEquals(1, got.size());
            assertEquals("SelsaTecBlackBox", got.get(0).getProvider());
            assertEquals(43.66, got.get(0).getLatitude(), 1e-5);
            assertEquals(-79.39, got.get(0).getLongitude(), 1e-5);

            AppHost.fix(0, 0);
            AppHost.fix(43.67, -79.40);
            AppHost.fix(43.68, -79.41);
            // Three deliveries are expected: the earlier one plus the two after (0,0), with the
            // zero fix itself skipped.
            assertEquals(3, got.size());
            assertEquals(43.67, got.get(1).getLatitude(), 1e-5);
            assertEquals(43.68, got.get(2).getLatitude(), 1e-5);
        } finally {
            // Deactivating in finally stops updates even when an assertion fails.
            provider.deactivate();
        }
    }
}
