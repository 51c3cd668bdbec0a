/*
 * Drives EnterLocation by typing into its two fields and clicking submit, then checks the outcome.
 * A valid point is mocked on both providers and stored in mode 1; the activity finishes,
 * GpsService is stopped, and MapsActivity shows the point after resuming. Invalid input shows an
 * error string and empties both fields. The static LATITUDE and LONGITUDE fields are reset before
 * each test so no value from an earlier test carries over.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class EnterLocationTest {

    @Before
    public void setUp() {
        EnterLocation.LATITUDE = null;
        EnterLocation.LONGITUDE = null;
    }

    /**
     * Both fields are set before the click, so each submission sees exactly the given pair.
     */
    private static void submit(EnterLocation activity, String latitude, String longitude) {
        ((EditText) activity.findViewById(R.id.edit_text_latitude)).setText(latitude);
        ((EditText) activity.findViewById(R.id.edit_text_longitude)).setText(longitude);
        activity.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void submittedPointIsMockedStoredAndShownBackOnTheErrorScreen() throws Exception {
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        // MapsActivity is first allowed to settle on its error screen and is then paused, so that
        // resume() later refreshes its labels from the submitted point.
        Device.waitFor(() -> maps.get().findViewById(R.id.errorLinearLayout).isShown());
        maps.pause();

        EnterLocation activity = Robolectric.buildActivity(EnterLocation.class).setup().get();
        submit(activity, "-33.86", "151.21");
        Device.assertDeviceAt(-33.86, 151.21, 1e-9);
        // Stored floats get a looser 1e-5 tolerance than the 1e-9 used for the mocked doubles:
        // -33.86 held as a float differs from the double by up to about 2e-6.
        Device.assertStored(1, -33.86, 151.21, 1e-5);
        assertTrue(activity.isFinishing());
        // A valid point also issues a stopService for GpsService, which the shadow records as the
        // next stopped service.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        maps.resume();
        // The labels show the submitted values as typed.
        assertEquals("Latitude: -33.86", ((TextView) maps.get().findViewById(R.id.textlat)).getText().toString());
        assertEquals("Longitude: 151.21", ((TextView) maps.get().findViewById(R.id.textlang)).getText().toString());
    }

    @Test
    public void badInputShowsItsMessageAndClearsBothFields() {
        EnterLocation activity = Robolectric.buildActivity(EnterLocation.class).setup().get();
        // Each row holds a latitude, a longitude and the expected message: an empty field, a
        // non-number, a latitude above 90, and a longitude below -180.
        String[][] cases = {
                {"", "20", activity.getString(R.string.latitude_or_longitude_null)},
                {"north", "20", activity.getString(R.string.error_invalid_format)},
                {"90.5", "20", activity.getString(R.string.error_invalid_latitude)},
                {"10", "-180.5", activity.getString(R.string.error_invalid_longitude)},
        };
        for (String[] c : cases) {
            submit(activity, c[0], c[1]);
            // Every failure path must empty both fields; this is checked after each case on the
            // same activity.
            assertEquals(c[2], ((TextView) activity.findViewById(R.id.text_view_error_msg)).getText().toString());
            assertEquals("", ((EditText) activity.findViewById(R.id.edit_text_latitude)).getText().toString());
            assertEquals("", ((EditText) activity.findViewById(R.id.edit_text_longitude)).getText().toString());
        }
        // No case mocked a location, and the activity stays open for another try.
        assertNull(Device.location("gps"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsItemOfTheOptionsMenuIsHandled() {
        EnterLocation activity = Robolectric.buildActivity(EnterLocation.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);

        // Both calls return true: the menu is inflated and the settings item counts as handled.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
