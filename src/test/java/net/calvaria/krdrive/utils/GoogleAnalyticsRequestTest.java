/*
 * Building the belt screen must report it under the screen name Drive Belt.
 */
package net.calvaria.krdrive.utils;

import static org.junit.Assert.assertEquals;

import net.calvaria.krdrive.DriveHenshinBeltActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsRequestTest {
    @Test
    public void theBeltReportsItsScreen() {
        Robolectric.buildActivity(DriveHenshinBeltActivity.class).setup();
        // &cd is the parameter key under which setScreenName stores the name, read straight from
        // the package-private static tracker.
        assertEquals("Drive Belt", GoogleAnalyticsRequest.tracker.get("&cd"));
    }
}
