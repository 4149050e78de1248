/*
 * Drives InitialActivity under Robolectric with the database, auth and Play Store that Host resets
 * before each test. launch shows flipper child 0 and records a sign-in request with code 16.
 * openSignIn builds the sign-in screen from that request, type fills it in, and answer feeds its
 * result back through receiveResult. Success flips the start screen to child 1, the menu. The
 * fields controller, app and asked carry state between these helpers, so launch, openSignIn and
 * answer must run in that order.
 */
package com.calvidex.myfuelcheckrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.firebase.ui.auth.SignInStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {

    /**
     * The Play Store registered by Host.reset; a test adds purchases to it before a start screen
     * launches.
     */
    private PlayStoreBillingStandIn store;
    private ActivityController<InitialActivity> controller;
    private InitialActivity app;
    /**
     * The sign-in intent exactly as InitialActivity asked for it, kept so receiveResult can match
     * it.
     */
    private Intent asked;

    @Before
    public void setUp() {
        store = Host.reset();
    }

    @Test
    public void newUserSignsInAndSeesMenu() {
        launch();
        SignInStandInActivity screen = openSignIn();
        type(screen, "ann@example.com", "Ann");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Both privilege entries are written after sign-in but before the result reaches the app.
        // The user record built afterwards therefore gets both the admin and editor flags.
        FirebaseDatabase.getInstance().getReference("admins/" + uid).setValue(new MFCPrivilege(uid, "A1"));
        FirebaseDatabase.getInstance().getReference("editors/" + uid).setValue(new MFCPrivilege(uid, "E1"));
        answer(screen);
        // Loading the user and flipping to the menu happens asynchronously, so the looper is
        // pumped until child 1 shows.
        Host.waitFor(() -> menuShown(app));

        assertEquals("Logged in as Ann", ShadowToast.getTextOfLatestToast());
        MFCUser user = Host.read("users/" + uid).getValue(MFCUser.class);
        assertEquals(uid, user.uid);
        assertEquals("ann@example.com", user.email);
        // A new record has no profile image and is neither premium nor boosted.
        assertNull(user.profileImageURL);
        assertEquals(false, user.premium);
        assertEquals(false, user.boosted);
        assertEquals(true, user.admin);
        assertEquals(true, user.editor);
    }

    @Test
    public void cancelledSignInOffersTryAgain() {
        launch();
        SignInStandInActivity screen = openSignIn();
        // Backing out finishes the sign-in screen with a cancel result, which the app answers with
        // the Login failed dialog.
        screen.onBackPressed();
        answer(screen);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Login failed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The positive button asks for sign-in again; openSignIn below checks that a new request
        // with code 16 was made.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        openSignIn();
    }

    @Test
    public void menuButtonsOpenTheScreens() {
        signedIn();
        // Each tap must start its own screen, in order. The last intent, Help's, is kept to build
        // that screen.
        Intent started = Host.tapEach(app,
                new int[] {R.id.maps_button, R.id.capture_button, R.id.settings_button, R.id.help_button},
                MapsActivity.class, CaptureActivity.class, SettingsActivity.class, HelpActivity.class);
        Activity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        // A phrase from the help text proves the layout really renders.
        assertTrue(Host.screen(help).contains("Premium days"));
    }

    @Test
    public void signingOutInSettingsAsksForSignInAgain() {
        signedIn();
        app.findViewById(R.id.settings_button).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.idle();
        settings.findViewById(R.id.logoutButton).performClick();
        Host.idle();

        assertTrue(settings.isFinishing());
        // Signing out flips the start screen back to its sign-in page, and a new sign-in request
        // follows.
        assertEquals(0, ((ViewFlipper) app.findViewById(R.id.initial_flipper)).getDisplayedChild());
        openSignIn();
    }

    @Test
    public void aClosedStartScreenLetsGoOfSignInAndRecord() {
        String uid = signedIn();
        // Once the start screen is destroyed, later changes must not reach it. The boosted flag
        // written here has to survive the sign-out, and no new sign-in may be started.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(new MFCUser(uid, "bob@example.com", false, true, false, false, 1L, 0, null, null));
        FirebaseAuth.getInstance().signOut();
        Host.idle();
        assertEquals(true, Host.read("users/" + uid + "/boosted").getValue());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void purchaseIsFoundAtNextStart() {
        String uid = signedIn();
        // The order id contains a dot, which a Firebase database key cannot hold.
        store.addPurchase("premium",
                "{\"orderId\":\"GPA.1234-5678\",\"purchaseTime\":\"1500000000000\",\"developerPayload\":\"p1\"}");
        InitialActivity next = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Host.waitFor(() -> menuShown(next));

        // The stored key has a space where the order id had its dot. The purchase time is stored
        // as a long, though it arrived as text.
        MFCPurchase purchase = Host.read("purchases/GPA 1234-5678").getValue(MFCPurchase.class);
        assertEquals(uid, purchase.userId);
        assertEquals(1500000000000L, (long) purchase.purchaseTime);
        assertEquals("p1", purchase.purchasePayload);
        MFCUser user = Host.read("users/" + uid).getValue(MFCUser.class);
        assertEquals(true, user.premium);
        assertEquals("GPA 1234-5678", user.purchaseID);
    }

    private void launch() {
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(InitialActivity.class).setup();
        app = controller.get();
        Host.idle();
        // Child 0 is the sign-in page, shown until a user is loaded.
        assertEquals(0, ((ViewFlipper) app.findViewById(R.id.initial_flipper)).getDisplayedChild());
    }

    private SignInStandInActivity openSignIn() {
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        // 16 is the request code the start screen uses for sign-in.
        assertEquals(16, next.requestCode);
        asked = next.intent;
        // a copy: Robolectric sets the component on the intent it builds from, and receiveResult
        // matches the intent as it was asked for
        return Robolectric.buildActivity(SignInStandInActivity.class, new Intent(asked)).setup().get();
    }

    private static void type(SignInStandInActivity screen, String email, String name) {
        screen.getEmailField().setText(email);
        screen.getNameField().setText(name);
        screen.getSignInButton().performClick();
        Host.idle();
    }

    private void answer(SignInStandInActivity screen) {
        // The sign-in screen must have finished before its result is passed back.
        assertTrue(screen.isFinishing());
        // Passes the sign-in screen's result code to the start screen, with no data.
        shadowOf(app).receiveResult(asked, shadowOf(screen).getResultCode(), null);
        Host.idle();
    }

    private String signedIn() {
        launch();
        SignInStandInActivity screen = openSignIn();
        type(screen, "bob@example.com", "Bob");
        answer(screen);
        Host.waitFor(() -> menuShown(app));
        // The signed-in user's uid, which keys their records under users/.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static boolean menuShown(InitialActivity activity) {
        // Child 1 of the flipper is the menu.
        return ((ViewFlipper) activity.findViewById(R.id.initial_flipper)).getDisplayedChild() == 1;
    }

}
