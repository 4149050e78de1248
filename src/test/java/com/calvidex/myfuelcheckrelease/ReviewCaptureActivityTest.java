/*
 * Drives ReviewCaptureActivity, which reads prices from the photo stored as capture.img, offers
 * nearby stations and places in a spinner, and submits the chosen prices. setUp signs in a user
 * who is neither editor nor boosted, grants location permissions and fixes the device at LAT, LNG.
 * Each test seeds stations with station() and places through Places.PLACES_AROUND_DEVICE, then
 * opens the screen with open(), which waits for the OCR progress dialog to go. It then acts and
 * reads the dialogs by title and message, along with the database nodes written. A checked toggle
 * keeps its price out of the submission.
 */
package com.calvidex.myfuelcheckrelease;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ReviewCaptureActivityTest {

    private static final double LAT = -33.87, LNG = 151.21;
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseDatabase db = FirebaseDatabase.getInstance();
    private String uid;

    @Before
    public void setUp() {
        Host.reset();
        FirebaseAuth.getInstance().signIn("ann@example.com", "Ann");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user(false, false, null);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // Sets the last known GPS fix to LAT, LNG, the point that the offsets in station() and the
        // seeded places are measured from.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void readsThePricesFromThePhoto() throws Exception {
        // Here the user is an editor, and the assertions below expect the editable boxes shown and
        // the plain text views hidden, each holding the read value, with every toggle unchecked.
        user(true, false, null);
        ActivityController<ReviewCaptureActivity> screen = open(board());
        ReviewCaptureActivity a = screen.get();
        int[][] fields = {{R.id.petRegEdit, R.id.petRegText, R.id.petRegToggle},
                {R.id.petPreEdit, R.id.petPreText, R.id.petPreToggle}, {R.id.dieselEdit, R.id.dieselText, R.id.dieselToggle}};
        // The values expected from price_board.png, in regular, premium, diesel order.
        String[] read = {"145.9", "162.3", "139.9"};
        for (int i = 0; i < 3; i++) {
            TextView edit = a.findViewById(fields[i][0]), text = a.findViewById(fields[i][1]);
            assertEquals(read[i], edit.getText().toString());
            assertEquals(read[i], text.getText().toString());
            assertTrue(edit.isShown());
            assertFalse(text.isShown());
            assertFalse(((ToggleButton) a.findViewById(fields[i][2])).isChecked());
        }
        // a review screen created again keeps its photo
        screen.recreate();
        // After recreate the image view still has a drawable, so the photo survives recreation.
        assertNotNull(((ImageView) screen.get().findViewById(R.id.imageView2)).getDrawable());
    }

    @Test
    public void picksTheStation() throws Exception {
        // Three stations: fresh, 0.001 degrees north with prices an hour old; old, 0.001 south at
        // two days; far, 0.02 north at two days. Two places not yet stored as stations are added
        // as well.
        station("fresh", "Fresh Fuel", 0.001, 1);
        station("old", "Old Fuel", -0.001, 48);
        station("far", "Far Fuel", 0.02, 48);
        // Of the two place types, the place with 41 is expected in the spinner and the place with
        // 15 is not.
        Places.PLACES_AROUND_DEVICE.add(new Place("corner", "Corner Servo", new LatLng(LAT, LNG + 0.001), Arrays.asList(41)));
        Places.PLACES_AROUND_DEVICE.add(new Place("cafe", "Cafe", new LatLng(LAT, LNG), Arrays.asList(15)));
        ReviewCaptureActivity a = open(board()).get();
        Spinner spinner = a.findViewById(R.id.locationSpinner);
        TextView label = a.findViewById(R.id.eligibleLabel);
        Map<String, Integer> items = new TreeMap<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Pair<String, Integer> item = (Pair<String, Integer>) spinner.getItemAtPosition(i);
            items.put(item.first, item.second);
        }
        // The TreeMap sorts by name so spinner order does not matter: Far Fuel is not offered at
        // 0.02 degrees, the cafe is not offered, the unstored place counts as eligible, and Fresh
        // Fuel's hour-old prices make it -1.
        assertEquals("{Corner Servo=1, Fresh Fuel=-1, Old Fuel=1}", items.toString());
        // Corner Servo is the starting selection, and the label shows the eligible text.
        assertEquals("Corner Servo", selected(spinner));
        assertEquals(a.getString(R.string.locationEligibleLabel), label.getText().toString());

        for (int i = 0; i < spinner.getCount(); i++) {
            // Fresh Fuel is found by name because its spinner position is not fixed.
            if (spinner.getItemAtPosition(i).toString().contains("Fresh")) spinner.setSelection(i);
        }
        Host.idle();
        assertEquals(a.getString(R.string.locationIneligibleLabel), label.getText().toString());
        assertEquals(a.getResources().getColor(R.color.colorNegativeText), label.getCurrentTextColor());

        // Picking a place of type 79 asks for confirmation before it enters the spinner, whereas
        // the type 41 place in refusesASubmissionWithoutStationOrPrices is selected directly.
        pick(a, new Place("museum", "Museum", new LatLng(LAT, LNG), Arrays.asList(79)));
        assertEquals("Confirm new location", title());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Museum", selected(spinner));
    }

    @Test
    public void submitsThePricesAndRewards() throws Exception {
        Places.PLACES_AROUND_DEVICE.add(new Place("corner", "Corner Servo", new LatLng(LAT, LNG + 0.001), Arrays.asList(41)));
        ReviewCaptureActivity a = open(board()).get();
        // Checking the diesel toggle leaves diesel out, so both the pushed entry and
        // current_prices hold 0 for it.
        a.findViewById(R.id.dieselToggle).performClick();
        a.findViewById(R.id.submitButton).performClick();
        Host.waitFor(() -> "Thank you!".equals(title()));
        // A user who is not boosted earns seven days here.
        assertTrue(message().contains("additional 7 days"));

        Map<String, Object> prices = Host.read("prices").getValue(Map.class);
        assertEquals(1, prices.size());
        FuelPrice pushed = Host.read("prices/" + prices.keySet().iterator().next()).getValue(FuelPrice.class);
        FuelPrice current = Host.read("current_prices/corner").getValue(FuelPrice.class);
        for (FuelPrice price : new FuelPrice[]{pushed, current}) {
            assertEquals(145.9f, price.petrol_regular, 0.001);
            assertEquals(162.3f, price.petrol_premium, 0.001);
            assertEquals(0f, price.diesel, 0);
        }
        FuelLocation station = Host.read("locations/corner").getValue(FuelLocation.class);
        assertEquals("Corner Servo", station.name);
        // latest_price holds the station's own id, and GeoFire has stored the geohash child g.
        assertEquals("corner", station.latest_price);
        assertNotNull(Host.read("geofire/corner/g").getValue(String.class));
        MFCUser user = Host.read("users/" + uid).getValue(MFCUser.class);
        assertTrue(user.boosted);
        // The user was not boosted before, so the seven days run from now, checked to within a
        // minute.
        assertEquals(System.currentTimeMillis() + 7 * DAY, user.boostEndTimestamp, 60000);

        click(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button returns to MapsActivity.
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void givesTwoDaysWhenSevenAreLeftAndNothingForARecentStation() throws Exception {
        // Boosted with eight days left, which earns two days added to the stored end instead of
        // seven.
        long end = System.currentTimeMillis() + 8 * DAY;
        user(false, true, end);
        // A two-day-old station close by is the only candidate, and submit goes through without
        // the test choosing it.
        station("old", "Old Fuel", 0.001, 48);
        ReviewCaptureActivity a = open(board()).get();
        a.findViewById(R.id.submitButton).performClick();
        Host.waitFor(() -> "Thank you!".equals(title()));
        assertTrue(message().contains("additional 2 days"));
        assertEquals(end + 2 * DAY, (long) Host.read("users/" + uid).getValue(MFCUser.class).boostEndTimestamp);

        // the station's prices are now recent: no reward for a second update
        a.findViewById(R.id.submitButton).performClick();
        // The first submit made the station's prices recent, so the second is thanked without a
        // reward and the boost end stays put.
        Host.waitFor(() -> "Thank you for your submission!".equals(message()));
        assertEquals(end + 2 * DAY, (long) Host.read("users/" + uid).getValue(MFCUser.class).boostEndTimestamp);
    }

    @Test
    public void refusesASubmissionWithoutStationOrPrices() throws Exception {
        ReviewCaptureActivity a = open(board()).get();
        // Nothing is seeded near the device, so nothing is selected and submit is refused for the
        // missing station before prices are looked at.
        a.findViewById(R.id.submitButton).performClick();
        Host.idle();
        assertEquals("No location selected!", title());

        pick(a, new Place("corner", "Corner Servo", new LatLng(LAT, LNG), Arrays.asList(41)));
        assertEquals("Corner Servo", selected(a.findViewById(R.id.locationSpinner)));
        // Checking all three toggles leaves no price to send.
        for (int id : new int[]{R.id.petRegToggle, R.id.petPreToggle, R.id.dieselToggle}) {
            a.findViewById(id).performClick();
        }
        a.findViewById(R.id.submitButton).performClick();
        Host.idle();
        assertEquals("No valid prices!", title());
        // The refusal writes nothing under prices, and the negative button goes back to the map.
        assertNull(Host.read("prices").getValue(Map.class));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoWithoutPricesOffersToTryAgain() throws Exception {
        // A blank white 300 by 120 image gives the decoder nothing to read, so the screen offers a
        // retry, which reopens CaptureActivity and finishes this screen.
        int[] white = new int[300 * 120];
        Arrays.fill(white, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(white, 300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ReviewCaptureActivity a = open(png.toByteArray()).get();
        assertEquals("Price extraction failed!", title());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CaptureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private void user(boolean editor, boolean boosted, Long boostEnd) {
        db.getReference("users/" + uid).setValue(new MFCUser(uid, "ann@example.com", false, boosted, false, editor, boostEnd, 0, null, null));
    }

    /** A station as the app writes it, dLat degrees north of the device, its prices ageHours old. */
    private void station(String id, String name, double dLat, long ageHours) {
        LatLng at = new LatLng(LAT + dLat, LNG);
        // All three prices share one time, ageHours back.
        long time = System.currentTimeMillis() - ageHours * 3600000L;
        db.getReference("locations/" + id).setValue(new FuelLocation(name, 0, id, id, at));
        db.getReference("current_prices/" + id).setValue(new FuelPrice(150f, time, 170f, time, 140f, time));
        // The constructor takes only the per-fuel times, so the record-wide timestamp that
        // setEligibility reads (see OCRDecoderTest) is set here separately.
        db.getReference("current_prices/" + id + "/timestamp").setValue(time);
        // Indexes the station in GeoFire under geofire, so location queries around the device can
        // find it.
        new GeoFire(db.getReference("geofire")).setLocation(id, new GeoLocation(at.latitude, at.longitude));
    }

    private byte[] board() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/price_board.png")) {
            // The board image comes from the root of the test resources; readAllBytes needs Java 9
            // or later.
            return in.readAllBytes();
        }
    }

    /** The photo in capture.img, then the review screen, once its OCR task is done. */
    private ActivityController<ReviewCaptureActivity> open(byte[] photo) throws Exception {
        // The photo is written before the activity is built, since its OCR runs during setup; mode
        // 0 is MODE_PRIVATE.
        try (OutputStream out = app.openFileOutput("capture.img", 0)) {
            out.write(photo);
        }
        ActivityController<ReviewCaptureActivity> screen = Robolectric.buildActivity(ReviewCaptureActivity.class).setup();
        // Returns when the latest dialog is not a progress dialog or has been dismissed; with no
        // dialog at all, instanceof is false and the wait ends at once.
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void pick(Activity a, Place place) {
        a.findViewById(R.id.newLocationButton).performClick();
        // The new-location button starts the place picker for a result, which is then fed back as
        // if the user had chosen place.
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, PlacePicker.resultFor(place));
        Host.idle();
    }

    private static String selected(Spinner spinner) {
        return ((Pair<String, Integer>) spinner.getSelectedItem()).first;
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it lacks the view, which is why the waitFor lambdas put
        // the constant string on the left of equals.
        TextView view = d == null ? null : d.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String title() {
        return dialogText(R.id.alertTitle);
    }

    private static String message() {
        return dialogText(android.R.id.message);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }
}
