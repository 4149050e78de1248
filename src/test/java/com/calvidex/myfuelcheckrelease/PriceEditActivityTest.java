/*
 * Drives PriceEditActivity, the form for the one station named by the locationID extra, through
 * loading, submitting, failure and cancel, and checks MFCUser's boost arithmetic. setUp signs in,
 * then stores a boosted editor whose boost ends in eight days, the station, and its current
 * prices: regular a day old, premium eight days old and diesel 0. A checked toggle keeps a price
 * out of the submitted entry. Tests therefore type into unchecked fields, press submit, and wait
 * out the progress task with afterProgress. They then inspect the dialog that follows and the
 * database nodes it wrote.
 */
package com.calvidex.myfuelcheckrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PriceEditActivityTest {

    private static final String ID = "ChIJ-station-1";
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private String uid;
    /**
     * Boost end written in setUp; rewards are checked as exact extensions of it.
     */
    private long boostEnd;

    @Before
    public void setUp() {
        Host.reset();
        FirebaseAuth.getInstance().signIn("ann@example.com", "Ann");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        long now = System.currentTimeMillis();
        boostEnd = now + 8 * DAY;
        writeUser(true, true, boostEnd);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference("locations/" + ID).setValue(new FuelLocation("Shell Town", 1, null, ID, new LatLng(-33.87, 151.21)));
        // Each price is paired with its timestamp, in regular, premium, diesel order; diesel 0
        // with time 0 stands for no price.
        db.getReference("current_prices/" + ID).setValue(new FuelPrice(150.9f, now - DAY, 160.5f, now - 8 * DAY, 0f, 0L));
    }

    private void writeUser(boolean editor, Boolean boosted, Long end) {
        // Positional MFCUser arguments after the email: premium, boosted, admin, editor, then the
        // boost end, matching how the settings tests' put and signIn fill them.
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(new MFCUser(uid, "ann@example.com", false, boosted, false, editor, end, 0, null, null));
    }

    private static PriceEditActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriceEditActivity.class).putExtra("locationID", ID);
        PriceEditActivity a = Robolectric.buildActivity(PriceEditActivity.class, intent).setup().get();
        // The fields are filled from current_prices, so the caller reads them only after
        // Host.idle.
        Host.idle();
        return a;
    }

    private static EditText edit(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static boolean on(Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private static AlertDialog dialog(String title) {
        Host.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view is looked up by the appcompat alertTitle id because the dialog is the
        // support AlertDialog.
        assertEquals(title, ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return d;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Host.idle();
    }

    /** Waits out the 3-second progress task (a real background thread), then takes the dialog that follows. */
    private static AlertDialog afterProgress(String title) throws InterruptedException {
        // A ten-second cap fails the test instead of letting it spin if the progress dialog never
        // goes away.
        long limit = System.currentTimeMillis() + 10000;
        Host.idle();
        while (ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
            assertTrue(System.currentTimeMillis() < limit);
            Thread.sleep(50);
            Host.idle();
        }
        return dialog(title);
    }

    private static Map<?, ?> prices() {
        return (Map<?, ?>) Host.read("prices").getValue();
    }

    @Test
    public void loadsCurrentPricesWithWeekOldOnesUnchecked() {
        PriceEditActivity a = open();
        // The day-old regular price loads checked, the eight-day-old premium loads unchecked, and
        // diesel, never priced, stays empty and unchecked.
        assertEquals("150.9", edit(a, R.id.petRegEdit).getText().toString());
        assertEquals("160.5", edit(a, R.id.petPreEdit).getText().toString());
        assertEquals("", edit(a, R.id.dieselEdit).getText().toString());
        assertTrue(on(a, R.id.petRegToggle));
        assertFalse(on(a, R.id.petPreToggle));
        assertFalse(on(a, R.id.dieselToggle));
    }

    @Test
    public void submitWritesUncheckedPricesAndRewardsAnEditor() throws Exception {
        PriceEditActivity a = open();
        edit(a, R.id.petPreEdit).setText("158.9");
        edit(a, R.id.dieselEdit).setText("170.1");
        long start = System.currentTimeMillis();
        a.findViewById(R.id.submitButton).performClick();
        AlertDialog d = afterProgress("Thank you!");
        // An editor already boosted with eight days left earns two more days, added to the stored
        // end rather than to now.
        assertTrue(message(d).contains("additional 2 days"));
        assertEquals(boostEnd + 2 * DAY, (long) Host.read("users/" + uid).getValue(MFCUser.class).boostEndTimestamp);

        FuelPrice current = Host.read("current_prices/" + ID).getValue(FuelPrice.class);
        assertEquals(150.9f, current.petrol_regular, 0f);
        assertEquals(158.9f, current.petrol_premium, 0f);
        assertEquals(170.1f, current.diesel, 0f);
        assertTrue(current.diesel_ts >= start && current.timestamp >= start);
        Map<?, ?> entry = (Map<?, ?>) prices().values().iterator().next();
        assertEquals(1, prices().size());
        // Regular stayed checked, so the pushed entry carries 0 for it while current_prices keeps
        // 150.9.
        assertEquals(0f, ((Number) entry.get("petrol_regular")).floatValue(), 0f);
        assertEquals(158.9f, ((Number) entry.get("petrol_premium")).floatValue(), 0f);
        // The station now points at its current_prices record, and GeoFire's geohash child g
        // exists for it.
        assertEquals(ID, Host.read("locations/" + ID + "/latest_price").getValue());
        assertTrue(Host.read("geofire/" + ID + "/g").exists());

        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noValidPriceOffersCancel() {
        PriceEditActivity a = open();
        // Premium holds text that is not a number, diesel is empty and regular is still checked,
        // so nothing is left to submit; the negative button cancels and closes the form.
        edit(a, R.id.petPreEdit).setText("abc");
        a.findViewById(R.id.submitButton).performClick();
        click(dialog("No valid prices!"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, Host.read("prices").getValue());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lostConnectionOffersTryAgain() throws Exception {
        // A user who is neither editor nor boosted, with no boost end.
        writeUser(false, false, null);
        PriceEditActivity a = open();
        FirebaseDatabase.getInstance().setConnected(false);
        edit(a, R.id.dieselEdit).setText("170.1");
        a.findViewById(R.id.submitButton).performClick();
        AlertDialog failed = afterProgress("Submission failed");
        FirebaseDatabase.getInstance().setConnected(true);
        click(failed, DialogInterface.BUTTON_POSITIVE);
        long start = System.currentTimeMillis();
        assertTrue(message(afterProgress("Thank you!")).contains("additional 1 day"));
        // Two entries: the attempt made while offline left one, and the retry after reconnecting
        // added the second.
        assertEquals(2, prices().size());
        MFCUser user = Host.read("users/" + uid).getValue(MFCUser.class);
        // The user was not boosted before, so the one day runs from the moment of the reward; the
        // bounds bracket it between start and now.
        assertTrue(user.boosted && user.boostEndTimestamp >= start + DAY && user.boostEndTimestamp <= System.currentTimeMillis() + DAY);
    }

    @Test
    public void cancelGoesBackToTheMap() {
        PriceEditActivity a = open();
        a.findViewById(R.id.cancelButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void userDaysLeftAndAddDays() {
        long now = System.currentTimeMillis();
        MFCUser user = new MFCUser(uid, "ann@example.com", false, true, false, false, now + 36 * HOUR, 0, null, null);
        // 36 hours left counts as 2 days, since a part day rounds up.
        assertEquals(2, (int) user.daysLeft());
        user.boostEndTimestamp = now - 49 * HOUR;
        // Once the end has passed, daysLeft gives -1 however long ago that was.
        assertEquals(-1, (int) user.daysLeft());
        user.addDays(3);
        // The user is still marked boosted, so addDays adds to the stored end even though it has
        // passed: now - 49 h + 72 h = now + 23 h.
        assertEquals(now + 23 * HOUR, (long) user.boostEndTimestamp);
        user.premium = true;
        // A premium user gets -1 whatever the boost end.
        assertEquals(-1, (int) user.daysLeft());
        user.boosted = false;
        user.addDays(2);
        // Not boosted, so the two days run from now and boosted becomes true.
        assertTrue(user.boosted && user.boostEndTimestamp >= now + 2 * DAY && user.boostEndTimestamp <= System.currentTimeMillis() + 2 * DAY);
    }
}
