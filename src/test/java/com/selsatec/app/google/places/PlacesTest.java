package com.selsatec.app.google.places;

import static org.junit.Assert.assertEquals;

import com.selsatec.app.navigation.NavigationController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ETA text of the place card and result rows. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /** The ETA text the place card and result rows show, whole minutes, hours and days. */
    @Test
    public void etaText() {
        assertEquals("0 min", NavigationController.getTimeString(59.9));
        assertEquals("2 min", NavigationController.getTimeString(179.9));
        assertEquals("1 h", NavigationController.getTimeString(3600));
        assertEquals("1 h 5 min", NavigationController.getTimeString(3900));
        assertEquals("1 d 1 h", NavigationController.getTimeString(90000));
    }
}
