/*
 * Exercises SettingsActivity, and AdminActivity reached from it, against the users/<uid> record.
 * It covers the account type and boost time shown, the default fuel type saved, a delivered
 * purchase, voucher redemption, a missing or unreadable record, boost and logout. put overwrites
 * the record while a screen is open, so the tests see the screen follow database changes. open
 * waits until the profile image is set and the loading dialog is gone. redeem walks the upgrade
 * dialog to the voucher entry and returns the latest toast.
 */
package com.calvidex.myfuelcheckrelease;

import static com.calvidex.myfuelcheckrelease.Host.read;
import static com.calvidex.myfuelcheckrelease.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final long HOUR = 3600000L;
    /**
     * Set by signIn and replaced on each call, so after a second sign-in it names the newer user.
     */
    private String uid;

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void profileShowsAccountType() {
        signIn("ann@example.com", false);
        SettingsActivity s = open();
        assertEquals("Ann", text(s, R.id.username));
        // With no saved picture, the default_profile resource is shown.
        assertEquals(R.drawable.default_profile, shadowOf(s.profileImage.getDrawable()).getCreatedFromResId());
        assertEquals("Normal account", text(s, R.id.accountType));
        assertEquals(View.GONE, s.findViewById(R.id.boostedTimeLeft).getVisibility());
        // A normal account hides the time-left line entirely, and keeps the admin button's space
        // but leaves it invisible.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.adminButton).getVisibility());

        put(false, true, false, System.currentTimeMillis() + 12 * HOUR);
        assertEquals("Boosted account", text(s, R.id.accountType));
        // 12 hours left shows as 1 day and 60 hours as 3, since part days round up.
        assertEquals("1 day left", text(s, R.id.boostedTimeLeft));
        put(false, true, false, System.currentTimeMillis() + 60 * HOUR);
        assertEquals("3 days left", text(s, R.id.boostedTimeLeft));

        put(false, true, false, System.currentTimeMillis() - HOUR);
        // A boost end in the past makes the screen write boosted false back to the record.
        assertEquals(false, read("users/" + uid + "/boosted").getValue());
        assertEquals("Normal account", text(s, R.id.accountType));

        put(true, false, true, 0L);
        assertEquals("Premium account", text(s, R.id.accountType));
        // Premium disables boosting, and the admin flag shows the admin button.
        assertFalse(s.findViewById(R.id.boostButton).isEnabled());
        assertEquals(View.VISIBLE, s.findViewById(R.id.adminButton).getVisibility());
    }

    @Test
    public void choosingDefaultFuelTypeSavesIt() {
        signIn("ann@example.com", false);
        SettingsActivity s = open();
        ((Spinner) s.findViewById(R.id.fuelTypeDefaultSpinner)).setSelection(2);
        Host.idle();
        // The spinner position is saved as is, and reads back as a Long.
        assertEquals(2L, read("users/" + uid + "/defaultFuelType").getValue());
    }

    @Test
    public void upgradeBuysNothingButDeliveredPurchaseMakesPremium() {
        signIn("ann@example.com", false);
        SettingsActivity s = open();
        s.findViewById(R.id.upgradeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.upgradeButton).performClick();
        Host.idle();
        // The upgrade dialog's purchase button starts no activity here and premium stays false;
        // the only way to premium below is the activity result.
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertEquals(false, read("users/" + uid + "/premium").getValue());

        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"GPA.42\",\"purchaseTime\":\"1500000000000\",\"developerPayload\":\"p\"}");
        // Request code 7 carries the purchase JSON; the order id's dot becomes a space in both the
        // purchases key and purchaseID, as a Firebase key cannot contain a dot.
        shadowOf(s).callOnActivityResult(7, Activity.RESULT_OK, data);
        Host.idle();
        assertEquals(uid, read("purchases/GPA 42").getValue(MFCPurchase.class).userId);
        MFCUser user = read("users/" + uid).getValue(MFCUser.class);
        assertEquals(true, user.premium);
        assertEquals("GPA 42", user.purchaseID);
        assertEquals("Premium account", text(s, R.id.accountType));
    }

    @Test
    public void vouchersGrantStatusOnce() {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // MFCVoucher arguments: code, redeeming user, applied, admin; OLD has already been applied
        // by someone else.
        db.getReference("vouchers/ED1").setValue(new MFCVoucher("ED1", null, false, false));
        db.getReference("vouchers/ED2").setValue(new MFCVoucher("ED2", null, false, false));
        db.getReference("vouchers/AD1").setValue(new MFCVoucher("AD1", null, false, true));
        db.getReference("vouchers/OLD").setValue(new MFCVoucher("OLD", "someone", true, false));
        signIn("ann@example.com", false);
        SettingsActivity s = open();

        // Unknown, empty and dotted codes are all rejected as invalid.
        assertEquals("Invalid voucher code!", redeem(s, "nope"));
        assertEquals("Invalid voucher code!", redeem(s, ""));
        assertEquals("Invalid voucher code!", redeem(s, "ed1.x"));
        assertEquals("Voucher has already been redeemed!", redeem(s, "old"));
        // Lower-case codes match the upper-case keys.
        assertEquals("Editor status activated!", redeem(s, "ed1"));
        MFCVoucher used = read("vouchers/ED1").getValue(MFCVoucher.class);
        // Redeeming marks the voucher applied to this user and records an editors entry naming the
        // voucher.
        assertTrue(used.applied);
        assertEquals(uid, used.user);
        MFCPrivilege privilege = read("editors/" + uid).getValue(MFCPrivilege.class);
        assertEquals(uid, privilege.user);
        assertEquals("ED1", privilege.voucher);
        assertEquals(true, read("users/" + uid + "/editor").getValue());
        // A second editor voucher is refused and left unapplied, as the last check confirms; an
        // admin voucher still works for an editor.
        assertEquals("You already have Editor status!", redeem(s, "ED2"));

        assertEquals("Admin status activated!", redeem(s, "ad1"));
        assertEquals("AD1", read("admins/" + uid).getValue(MFCPrivilege.class).voucher);
        assertEquals(true, read("users/" + uid + "/admin").getValue());
        assertEquals(false, read("vouchers/ED2/applied").getValue());
    }

    @Test
    public void aMissingOrUnreadableRecordLeavesTheScreenUsable() {
        // Signed in with no user record written, so the upgrade button only brings up the progress
        // dialog.
        FirebaseAuth.getInstance().signIn("ann@example.com", "Ann");
        SettingsActivity s = open();
        s.findViewById(R.id.upgradeButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // With reads of users denied, a fresh screen hides its progress dialog and shows the error
        // as a toast instead of staying blocked.
        FirebaseDatabase.getInstance().denyReads("users");
        SettingsActivity denied = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        assertFalse(denied.progressDialog.isShowing());
        assertEquals("Could not load your account: Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boostOpensCaptureAndLogoutSignsOut() throws Exception {
        signIn("ann@example.com", false);
        Context app = RuntimeEnvironment.getApplication();
        // A 5 by 5 JPEG named after the uid in the files dir becomes the profile picture.
        try (OutputStream out = app.openFileOutput(uid + ".jpg", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SettingsActivity s = open();
        assertEquals(5, ((BitmapDrawable) s.profileImage.getDrawable()).getBitmap().getWidth());
        // Boost opens CaptureActivity and closes settings.
        s.findViewById(R.id.boostButton).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());

        SettingsActivity other = open();
        // Logout signs out, deletes the uid's picture and finishes.
        other.findViewById(R.id.logoutButton).performClick();
        Host.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(new File(app.getFilesDir(), uid + ".jpg").exists());
        assertTrue(other.isFinishing());
    }

    @Test
    public void adminCreatesEditorVoucherThatAnotherUserRedeems() {
        signIn("ada@example.com", true);
        SettingsActivity s = open();
        s.findViewById(R.id.adminButton).performClick();
        // The admin screen is built from the intent that the admin button started.
        Activity admin = Robolectric.buildActivity(AdminActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        admin.findViewById(R.id.editorVoucherButton).performClick();
        Host.idle();
        String code = text(admin, R.id.voucherCodeText);
        // Codes come out upper case and key their voucher, which starts unapplied and not admin.
        assertEquals(code.toUpperCase(), code);
        MFCVoucher voucher = read("vouchers/" + code).getValue(MFCVoucher.class);
        assertEquals(code, voucher.uid);
        assertEquals(false, voucher.applied);
        assertEquals(false, voucher.admin);

        // A different user signs in, replacing uid, and redeems the code.
        signIn("eve@example.com", false);
        assertEquals("Editor status activated!", redeem(open(), code));
        assertEquals(true, read("users/" + uid + "/editor").getValue());
    }

    /** Signs the user in, with the record that InitialActivity leaves for a normal user. */
    private void signIn(String email, boolean admin) {
        FirebaseAuth.getInstance().signIn(email, "Ann");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(new MFCUser(uid, email, false, false, admin, false, 0L, 0, null, null));
        Host.idle();
    }

    private void put(boolean premium, boolean boosted, boolean admin, long boostEnd) {
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(new MFCUser(uid, "ann@example.com", premium, boosted, admin, false, boostEnd, 0, null, null));
        Host.idle();
    }

    private static SettingsActivity open() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tests read the screen only after the profile image is set and the loading dialog is
        // hidden.
        waitFor(() -> s.profileImage.getDrawable() != null && !s.progressDialog.isShowing());
        return s;
    }

    private static String redeem(SettingsActivity s, String code) {
        s.findViewById(R.id.upgradeButton).performClick();
        // The voucher button in the upgrade dialog opens the code entry dialog, which becomes the
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.voucherButton).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.voucherEdit)).setText(code);
        entry.findViewById(R.id.submitButton).performClick();
        Host.idle();
        // The outcome is the latest toast's text, which the tests compare with the expected
        // message.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
