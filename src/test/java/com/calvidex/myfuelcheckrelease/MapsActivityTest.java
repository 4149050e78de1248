/*
 * Checks MapsActivity against six stations written into the database around a fixed point.
 * Stations a to e lie within 0.002 degrees north or south of it, and z lies 0.08 degrees north,
 * about 9 km away. The open helper runs the looper only until the activity's onMapReady creates
 * its IconGenerator, then swaps in Icons. Icons records each icon's colour name and text, so
 * markers can list every marker as "key colour text". The tests cover colouring against the mean
 * and sample deviation, the fuel choice, the info window, the menu, the banner and connection
 * notices, and the static getMarkerColor and getTimeSince.
 */
package com.calvidex.myfuelcheckrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.ui.IconGenerator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private static final double LAT = -33.87;
    private static final double LNG = 151.21;
    /**
     * Names for getMarkerColor codes -1 to 3, read as COLOURS[code + 1].
     */
    private static final String[] COLOURS = {"blue", "green", "yellow", "orange", "red"};

    /**
     * Robolectric's LEGACY graphics draw nothing into the icon bitmaps (their pixels stay clear),
     * so the real IconGenerator is watched instead: each icon the app makes is noted with the
     * colour the app last set, named by its getMarkerColor code.
     */
    static class Icons extends IconGenerator {
        /**
         * Each bitmap made, mapped to its colour name and text, so a marker's icon can be looked
         * back up.
         */
        final Map<Bitmap, String> made = new HashMap<>();
        /**
         * The colour last passed to setColor. The app must set it before each makeIcon for the
         * recorded name to fit.
         */
        private int colour;

        Icons(Context context) {
            super(context);
        }

        @Override
        public void setColor(int colour) {
            this.colour = colour;
            super.setColor(colour);
        }

        @Override
        public Bitmap makeIcon(CharSequence text) {
            Bitmap icon = super.makeIcon(text);
            String name = "?";
            // Tries codes -1 to 3, and the name stays ? if none matches. Code 4 is left out: its
            // colour equals code -1's, as markerColourCodes shows, so both read as blue.
            for (int code = -1; code < 4; code++) {
                if (MapsActivity.getMarkerColor(code) == colour) {
                    name = COLOURS[code + 1];
                }
            }
            made.put(icon, name + " " + text);
            return icon;
        }
    }

    private Icons icons;
    private GoogleMap map;
    private ActivityController<MapsActivity> controller;
    /**
     * The time set in setUp; prices stamped with it count as fresh.
     */
    private long now;

    @Before
    public void setUp() {
        Host.reset();
        now = System.currentTimeMillis();
        // Eight days before now, used for a's diesel, which the info window then marks as old.
        long old = now - 8 * 86400000L;
        // FuelPrice takes regular, premium and diesel prices, each followed by its time. Here a
        // has premium 0, regular 100, and an eight-day-old diesel of 120.
        station("a", "Harbour Street Service Station and Car Wash", 0, new FuelPrice(100, now, 0, now, 120, old));
        station("b", "B", 0.001, new FuelPrice(110, now, 150, now, 110, now));
        station("c", "C", -0.001, new FuelPrice(120, now, 110, now, 100, now));
        station("d", "D", 0.002, new FuelPrice(130, now, 100, now, 130, now));
        // e has a place but no prices, so its marker is blue with ?.
        station("e", "E", -0.002, null);
        station("z", "Z", 0.08, new FuelPrice(90, now, 90, now, 90, now));
    }

    /** A station as the app writes one: its details, its prices and its place for GeoFire. */
    private static void station(String id, String name, double north, FuelPrice price) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference("locations/" + id).setValue(new FuelLocation(name, 0, null, id, new LatLng(LAT + north, LNG)));
        if (price != null) {
            db.getReference("current_prices/" + id).setValue(price);
        }
        // GeoFire indexes the station under geofire, where the map's radius query looks for it.
        new GeoFire(db.getReference("geofire")).setLocation(id, new GeoLocation(LAT + north, LNG));
    }

    /** Signs a user in and writes the user's record, neither boosted nor admin. */
    private static void signIn(int fuelType, boolean premium) {
        FirebaseAuth.getInstance().signIn("dee@example.com", "Dee");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(new MFCUser(uid, "dee@example.com", premium, false, false, false, 0L, fuelType, null, null));
    }

    /** Opens the map with location allowed, at the device's last place (none when located is false). */
    private MapsActivity open(boolean located) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (located) {
            Location here = new Location(LocationManager.PASSIVE_PROVIDER);
            here.setLatitude(LAT);
            here.setLongitude(LNG);
            // The map centres on the passive provider's last fix. With no fix, the map shows the
            // GPS_off notice.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        }
        // Only create runs at first, so the icon generator can be swapped before the later
        // lifecycle steps.
        controller = Robolectric.buildActivity(MapsActivity.class).create();
        MapsActivity maps = controller.get();
        ((MapFragment) maps.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Run up to the app's own onMapReady, then watch the IconGenerator it made.
        Field generator = MapsActivity.class.getDeclaredField("iconGenerator");
        generator.setAccessible(true);
        // Runs one main-looper task at a time and stops as soon as onMapReady has set
        // iconGenerator. Every icon made after that point is recorded by Icons.
        while (generator.get(maps) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        generator.set(maps, icons = new Icons(maps));
        // The remaining lifecycle steps; Host.idle then lets the station queries and icons settle.
        controller.start().postCreate(null).resume().visible();
        Host.idle();
        return maps;
    }

    /** Each marker on the map as "key colour text", in key order. */
    private String markers() {
        List<String> out = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Looks each icon up by its bitmap in Icons.made. An icon that was not recorded prints
            // as null.
            out.add(marker.getTag() + " " + icons.made.get(marker.getIcon().getBitmap()));
        }
        // Sorting by tag removes any dependence on the order markers were created.
        Collections.sort(out);
        return String.join(", ", out);
    }

    private Marker marker(String key) {
        for (Marker marker : map.getMarkers()) {
            if (key.equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void stationsInTheVisibleRadiusGetPricedColouredMarkers() throws Exception {
        open(true);
        // Centred on the last fix at zoom 15.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        // Regular 100, 110, 120, 130: mean 115, sample deviation 12.9; z lies 9 km away.
        assertEquals("a green 100.0, b yellow 110.0, c orange 120.0, d red 130.0, e blue ?", markers());

        // Moves the centre 0.08 degrees north onto z, so a to e fall outside the radius and their
        // markers go.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(LAT + 0.08, LNG)).zoom(15).build()));
        Host.idle();
        assertEquals("z green 90.0", markers());
        // the query left behind hears no more
        station("y", "Y", 0.0005, new FuelPrice(95, now, 95, now, 95, now));
        Host.idle();
        assertEquals("z green 90.0", markers());
    }

    @Test
    public void userDefaultAndRadioButtonsChooseTheFuelShown() throws Exception {
        // Fuel type 2 in the user's record selects diesel by default.
        signIn(2, false);
        MapsActivity maps = open(true);
        assertTrue(((RadioButton) maps.findViewById(R.id.fuelTypeDiesel)).isChecked());
        // Diesel prices 120, 110, 100 and 130 also have mean 115, so c is now the green one and a
        // is orange.
        assertEquals("a orange 120.0, b yellow 110.0, c green 100.0, d red 130.0, e blue ?", markers());

        // Premium prices are a 0, b 150, c 110 and d 100. Leaving out a's 0 gives mean 120 and
        // sample deviation 26.5, so 150 is red and 110 and 100 are yellow.
        maps.findViewById(R.id.fuelTypePetrolPremium).performClick();
        Host.idle();
        assertEquals("a blue ?, b red 150.0, c yellow 110.0, d yellow 100.0, e blue ?", markers());

        // a closed map no longer follows the user's record
        controller.pause().stop().destroy();
        signIn(0, false);
        Host.idle();
        assertTrue(((RadioButton) maps.findViewById(R.id.fuelTypePetrolPremium)).isChecked());
    }

    @Test
    public void infoWindowShowsPricesAndOpensPriceEdit() throws Exception {
        MapsActivity maps = open(true);
        marker("a").showInfoWindow();
        View window = map.getInfoWindowView();
        int highlight = maps.getColor(R.color.colorTextHighlight);
        // Titles are cut to 27 characters and followed by an ellipsis.
        assertEquals("Harbour Street Service Stat...", text(window, R.id.fuelLocationTitle));
        // Premium is missing and diesel is eight days old.
        assertEquals("100.0", text(window, R.id.petrolRegularValue));
        // A price of 0 reads ?, and an eight-day-old price gets ? appended.
        assertEquals("?", text(window, R.id.petrolPremiumValue));
        assertEquals("120.0?", text(window, R.id.dieselValue));
        assertFalse(highlight == ((TextView) window.findViewById(R.id.petrolRegularValue)).getCurrentTextColor());
        // The missing premium and the old diesel are highlighted, the fresh regular is not. For
        // diesel it is the label that takes the colour.
        assertEquals(highlight, ((TextView) window.findViewById(R.id.petrolPremiumValue)).getCurrentTextColor());
        assertEquals(highlight, ((TextView) window.findViewById(R.id.dieselLabel)).getCurrentTextColor());
        // a's newest price is stamped now, so its age reads in seconds.
        assertTrue(text(window, R.id.freshnessTextView).matches("last updated .*second.* ago"));

        // Tapping the window opens PriceEditActivity for the marker's key and closes the window.
        window.performClick();
        Intent edit = shadowOf(maps).getNextStartedActivity();
        assertEquals(PriceEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("a", edit.getStringExtra("locationID"));
        assertNull(map.getInfoWindowView());
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void menuOpensClosesAndStartsItsScreens() throws Exception {
        MapsActivity maps = open(true);
        View menu = maps.findViewById(R.id.menu_layout);
        View openButton = maps.findViewById(R.id.openMenuButton);
        openButton.performClick();
        // The open button hides itself while the menu shows, and the close button below reverses
        // both.
        assertTrue(menu.isShown());
        assertFalse(openButton.isShown());

        Intent started = Host.tapEach(maps,
                new int[] {R.id.capture_button, R.id.settings_button, R.id.help_button, R.id.credits_button},
                CaptureActivity.class, SettingsActivity.class, HelpActivity.class, CreditsActivity.class);
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, started).setup().get();
        // The credits text names GeoFire, which shows the credits layout renders.
        assertTrue(Host.screen(credits).contains("GeoFire"));

        maps.findViewById(R.id.closeMenuButton).performClick();
        assertFalse(menu.isShown());
        assertTrue(openButton.isShown());
    }

    @Test
    public void bannerConnectionAndLocationNotices() throws Exception {
        // A signed-in, non-premium user with no location fix.
        signIn(0, false);
        MapsActivity maps = open(false);
        assertEquals(maps.getString(R.string.GPS_off), ShadowToast.getTextOfLatestToast());
        // The banner is added for a user who is not premium.
        assertTrue(hasBanner(maps));

        // Turning premium on in the record removes the banner while the map is open.
        signIn(0, true);
        Host.idle();
        assertFalse(hasBanner(maps));

        // Losing and regaining the database connection each show their own toast.
        FirebaseDatabase.getInstance().setConnected(false);
        Host.idle();
        assertEquals(maps.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        FirebaseDatabase.getInstance().setConnected(true);
        Host.idle();
        assertEquals(maps.getString(R.string.network_regained), ShadowToast.getTextOfLatestToast());

        // no notice while another screen is in front; back in front, it hears again
        controller.pause();
        // Cleared so that finding no toast proves none was shown while paused.
        ShadowToast.reset();
        FirebaseDatabase.getInstance().setConnected(false);
        Host.idle();
        assertNull(ShadowToast.getLatestToast());
        controller.resume();
        Host.idle();
        // On resume, the connection that is still lost is announced again.
        assertEquals(maps.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The banner counts only as an AdView placed directly in maps_main_layout.
     */
    private static boolean hasBanner(MapsActivity maps) {
        ViewGroup layout = maps.findViewById(R.id.maps_main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void priceStatisticsUseTheSampleDeviationWithoutZerosAndStrictThresholds() throws Exception {
        open(true);
        // New regular prices while the map is open: 0, 130, 120, 110. Leaving the zero out, the
        // mean is 120 and the sample deviation 10, so 130 and 110 sit exactly one deviation out.
        float[] regular = {0, 130, 120, 110};
        // Writes keys a to d in turn with regular prices 0, 130, 120 and 110, and premium and
        // diesel set to 0.
        for (int i = 0; i < regular.length; i++) {
            FirebaseDatabase.getInstance().getReference("current_prices/" + "abcd".charAt(i))
                    .setValue(new FuelPrice(regular[i], now, 0, now, 0, now));
        }
        Host.idle();
        // 130 equals mean + deviation and stays orange; only prices above it turn red. 110 equals
        // mean - deviation and is green. a's 0 is left out and shows blue ?.
        assertEquals("a blue ?, b orange 130.0, c yellow 120.0, d green 110.0, e blue ?", markers());
    }

    @Test
    public void markerColourCodes() {
        // Codes -1 to 4. Code 4 falls back to the same blue as -1.
        int[] expected = {0xFF0099CC, 0xFF669900, 0xFFDFDF00, 0xFFDF6800, 0xFFCC0000, 0xFF0099CC};
        for (int code = -1; code < 5; code++) {
            assertEquals(expected[code + 1], MapsActivity.getMarkerColor(code));
        }
    }

    @Test
    public void timeSinceUsesTheLargestWholeUnitWithSingulars() {
        long t = System.currentTimeMillis();
        // Ages round down to whole units: 1.5 s is 1 second, 90 s is 1 minute, 5400000 ms is 1
        // hour, and 129600000 ms (36 h) is 1 day.
        assertEquals("less than a second ago", MapsActivity.getTimeSince(t - 500));
        assertEquals("1 second ago", MapsActivity.getTimeSince(t - 1500));
        assertEquals("59 seconds ago", MapsActivity.getTimeSince(t - 59500));
        assertEquals("1 minute ago", MapsActivity.getTimeSince(t - 90000));
        assertEquals("59 minutes ago", MapsActivity.getTimeSince(t - 3590000));
        assertEquals("1 hour ago", MapsActivity.getTimeSince(t - 5400000));
        assertEquals("23 hours ago", MapsActivity.getTimeSince(t - 84000000));
        assertEquals("1 day ago", MapsActivity.getTimeSince(t - 129600000));
        // 280000000 ms is about 3.24 days, shown as 3 days, with the plural.
        assertEquals("3 days ago", MapsActivity.getTimeSince(t - 280000000));
    }
}
