/*
 * Starts the app by signing the user in with the FirebaseUI sign-in screen, loading or creating
 * their record under users/<uid>, matching premium status against Play purchases, and then
 * revealing a menu of buttons that open the other activities. A Handler loop runs every half
 * second, animates a loading label on flipper child 0, and switches to child 1 once setupAds sets
 * done. Data flows from loginListener to CheckAccountStatusTask (first snapshot only), then to
 * addUserToDB, then to GetUserImageTask when the profile image isn't cached, then to finishLogin
 * and setupAds. The flags loggingIn, loggedIn, signedOut, newUser and stillConnected are shared
 * between the auth listener, the loading loop and the database callbacks.
 */
package com.calvidex.myfuelcheckrelease;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for whole app, which is used to log in the user and check their status by consulting
 * the Firebase DB. This activity also provides links to all other activities in app (if the user is
 * logged in), and shows an interstitial Ad before opening MapsActivity for non-premium users.
 */
public class InitialActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton mapButton;
    private ImageButton captureButton;
    private ImageButton settingsButton;
    private ImageButton helpButton;
    private ViewFlipper flipper;
    private TextView loadingLabel;
    /**
     * Billing service proxy, set when the binding connects and cleared when it drops; while it is
     * null, loadPurchases returns null and the purchase check falls back to a plain save.
     */
    IInAppBillingService mService;
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    //Firebase Objects
    FirebaseUser currentUser;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    FirebaseDatabase firedatabase;
    DatabaseReference userRef;
    /**
     * Local copy of the user's record. It is null until loginListener's first snapshot, and the
     * 8-second timeout in showLoadingScreen resets it to null.
     */
    MFCUser userdata = null;
    /**
     * True until the first snapshot after a sign-in runs the purchase check; later snapshots only
     * re-save the record. The auth listener sets it back to true on sign-out.
     */
    boolean newUser = true;

    //Activity transition objects
    boolean done = false;
    /**
     * Loading-label animation state: dots gains one dot while notDots loses one space, so the
     * label keeps a fixed width. Ticks produce "Loading.  ", "Loading.. ", "Loading...", then a
     * reset to "Loading   ".
     */
    private int numDots = 0;
    private String dots = "";
    private String notDots = "   ";
    /**
     * Kept in a field so the interstitial's onAdClosed callback knows which activity to open after
     * the ad.
     */
    Class destinationActivityClass = null;

    /**
     * Stays null for premium or boosted users, and onClick checks it for null before showing an
     * ad.
     */
    private InterstitialAd mainInterstitial;
    /**
     * Points at .info/connected. It is only attached when a user is already signed in during
     * onCreate.
     */
    private DatabaseReference connectionRef;

    /**
     * Mirrors the .info/connected value. The loading loop reads it once, at the 8-second mark, to
     * decide whether to restart sign-in.
     */
    boolean stillConnected = false;
    boolean loggedIn = false;
    boolean loggingIn = false;
    boolean signedOut = false;
    /**
     * Starts at -500 so the first tick, which is posted with no delay, brings it to 0. After that
     * it counts elapsed milliseconds in steps of 500.
     */
    int loadingTime = -500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        //Show loading screen
        flipper = findViewById(R.id.initial_flipper);
        loadingLabel = findViewById(R.id.loadingLabel);

        //Connect and initialize Buttons
        mapButton = findViewById(R.id.maps_button);
        mapButton.setOnClickListener(this);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);
        helpButton = findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);

        //Bind (& Connect) to Google Play service
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binding completes asynchronously in mServiceConn. Until then mService is null, so a
        // purchase check that runs first sees no purchases.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        //Log the user in and fire in the rotor
        auth = FirebaseAuth.getInstance();
        auth.addAuthStateListener(authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public final void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Reacts only to a sign-out that follows a successful login, and only once until
                // the loading loop clears signedOut. It resets the login state and shows the
                // sign-in and loading screens again.
                if (firebaseAuth.getCurrentUser() == null && loggedIn && !signedOut) {
                    signedOut = true;
                    newUser = true;
                    done = false;
                    attemptLogin();
                    showLoadingScreen();
                } else if (firebaseAuth.getCurrentUser() != null){
                    loggedIn = true;
                    currentUser = firebaseAuth.getCurrentUser();
                }
            }
        });
        currentUser = auth.getCurrentUser();

        //Connect to Firebase server
        firedatabase = FirebaseDatabase.getInstance();

        // A returning user skips the sign-in screen and goes straight to their record and the
        // connection listener. Everyone else goes through attemptLogin and onActivityResult, where
        // only the record listener is attached.
        if (currentUser != null) {
            //User is already signed in
            userRef = firedatabase.getReference("users/" + currentUser.getUid());
            userRef.addValueEventListener(loginListener);

            connectionRef = FirebaseDatabase.getInstance().getReference(".info/connected");
            connectionRef.addValueEventListener(connectionListener);
        } else {
            //User is not signed in
            attemptLogin();
        }
        // Runs on both paths, so the loading label shows while sign-in or the database read is
        // still pending.
        showLoadingScreen();
    }

    /**
     * Resets done and the timer, shows the loading child, then starts a self-reposting Runnable.
     * The Runnable runs until done is true, then either reveals the menu or signs out a user
     * without a display name.
     */
    private void showLoadingScreen() {
        done = false;
        loadingTime = -500;
        //set View to Loading Screen
        if (flipper.getDisplayedChild() != 0) {
            flipper.setDisplayedChild(0);
        }

        // Created on the main thread, so each tick runs on the UI thread and can touch the views
        // and the shared flags directly.
        final Handler handler = new Handler();

        //Handler waiting thread to check for user to give results
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The first run makes this 0. The 17th run makes it 8000, which is exactly 8
                // seconds.
                loadingTime += 500;
                //Runs every half second to check if the user has finished getting logged in
                numDots++;
                if (numDots > 3) {
                    numDots = 0;
                    dots = "";
                    notDots = "   ";
                } else {
                    dots = dots + ".";
                    notDots = notDots.substring(0, notDots.length() - 1);
                }

                // Update the loading label
                loadingLabel.setText("Loading" + dots + notDots);

                // Polling stops here because nothing reposts. Signing out a user without a display
                // name fires the auth listener, which restarts sign-in only if loggedIn is set,
                // since signedOut was just cleared.
                if (done) {
                    // if done, move on to next screen, otherwise continue polling
                    signedOut = false;
                    if (currentUser == null || currentUser.getDisplayName() == null) {
                        auth.signOut();
                    } else {
                        flipper.setDisplayedChild(1);
                    }
                } else {
                    // An equality test, so this fires on a single tick only, and only when no
                    // sign-in screen is pending. If the database is not known to be connected, it
                    // drops both listeners and the user state and then opens the sign-in screen.
                    if (loadingTime == 8000 && !loggingIn) {
                        if (!stillConnected) {
                            if (connectionRef != null) connectionRef.removeEventListener(connectionListener);
                            if (userRef != null) userRef.removeEventListener(loginListener);
                            userdata = null;
                            currentUser = null;
                            attemptLogin();
                        }
                    }
                    // Schedules the next tick 500 ms later. The timeout branch above still falls
                    // through to this line, so polling continues after a restarted sign-in.
                    handler.postDelayed(this, 500);
                }
            }
        }, 0);
    }

    /**
     * Sets loggingIn so the loading loop's timeout is skipped while the sign-in screen is open. It
     * offers email/password and Google providers with Smart Lock disabled, and the result arrives
     * in onActivityResult.
     */
    final void attemptLogin() {
        loggingIn = true;
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.Builder("password").build(),
                new AuthUI.IdpConfig.Builder("google.com").build()
        );

        Intent loginIntent = AuthUI.getInstance().createSignInIntentBuilder()
                .setProviders(providers)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.FuelCheckAuthTheme)
                .setLogo(R.drawable.fuel_check_logo)
                .build();

        // Display login screen
        startActivityForResult(loginIntent, 16);
    }

    /**
     * A persistent listener, so it fires on every change to users/<uid>, including writes made by
     * this activity. It needs currentUser to be non-null when it builds a fresh record.
     */
    private ValueEventListener loginListener = new ValueEventListener() {
        @Override
        public final void onDataChange(final DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue(MFCUser.class) != null) {
                //User is already in database, update any changed data
                userdata = dataSnapshot.getValue(MFCUser.class);
            } else {
                // No record exists yet, so a fresh one is built from the auth profile. The photo
                // URL is stored as a string, or null when the profile has none.
                userdata = new MFCUser(currentUser.getUid(), currentUser.getEmail(), false, false, false, false, 0L, 0, (currentUser.getPhotoUrl() == null ? null : currentUser.getPhotoUrl().toString()), null);
            }
            // Only the first snapshot runs the purchase check, which ends in finishLogin. Later
            // snapshots go through addUserToDB(false), which saves and then calls setupAds
            // instead.
            if (newUser) {
                new CheckAccountStatusTask().execute();
                newUser = false;
            } else {
                addUserToDB(false);
            }
        }

        @Override
        public final void onCancelled(final DatabaseError databaseError) {
        }
    };

    /**
     * Shorthand used by the purchase-check callbacks so that saving always continues into
     * finishLogin.
     */
    public void addUserToDB() {
        addUserToDB(true);
    }

    /**
     * Does nothing when userdata is null. Otherwise it expires the boost, writes the record, and
     * then continues the login chain either directly or after downloading the profile image.
     */
    public void addUserToDB(boolean andLogIn) {
        if (userdata != null) {
            // Clears an expired boost before saving. For example, an end timestamp 1000 ms in the
            // past sets boosted to false, so setupAds will then load ads.
            if (userdata.boosted && (userdata.getBoostEndTimestamp() < System.currentTimeMillis())) {
                userdata.boosted = false;
            }
            // Overwrites the whole node, which triggers loginListener again with the data just
            // written.
            userRef.setValue(userdata);
            try {
                // Only checks whether the profile image is already cached
                openFileInput(userdata.getUid() + ".jpg").close();
                if (andLogIn) {
                    finishLogin();
                } else {
                    setupAds();
                }
            } catch (IOException ioEx) {
                // Opening the file fails when no cached image exists, so the image is fetched in
                // the background. That task continues the same chain once it finishes.
                new GetUserImageTask(andLogIn).execute(userdata.getProfileImageURL());
            }
        }
    }

    /**
     * Downloads the profile image off the main thread, caches it as <uid>.jpg in app-private
     * storage, and then resumes the login chain whether or not the download worked.
     */
    final class GetUserImageTask extends AsyncTask<String, Void, Bitmap> {
        private boolean andLogIn = false;

        public GetUserImageTask(boolean andLogIn) {
            this.andLogIn = andLogIn;
        }

        @Override
        protected final Bitmap doInBackground(String... params) {
            // The URL may be null when the profile has no photo. In that case no request is made
            // and the result is null.
            String imageURL = params[0];
            Bitmap bitmap = null;
            if (imageURL != null) {
                try {
                    // Any network or decode failure leaves bitmap as null. Nothing is written
                    // then, but the login still proceeds.
                    bitmap = BitmapFactory.decodeStream((InputStream) new URL(imageURL).getContent());
                } catch (IOException ioEx) {
                }
            }
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    // Saved at full JPEG quality under the signed-in user's id, which is the name
                    // addUserToDB checks on its next run.
                    OutputStream imageOS = openFileOutput(currentUser.getUid() + ".jpg", Context.MODE_PRIVATE);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, imageOS);
                    imageOS.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
            // Runs even when the download or the write failed, so a missing image never blocks
            // login.
            if (andLogIn) {
                finishLogin();
            } else {
                setupAds();
            }
        }
    }

    /**
     * Queries Play for owned in-app items in the background, then reconciles the result with the
     * user's premium flag and the purchases/ node on the main thread. Every branch ends in a
     * database save that continues into finishLogin.
     */
    final class CheckAccountStatusTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected final Bundle doInBackground(Void... voids) {
            return loadPurchases();
        }

        @Override
        protected final void onPostExecute(Bundle ownedItems) {
            // A null bundle means the service was unbound or the remote call failed. Either way,
            // the record is just saved with no change to premium.
            if (ownedItems != null && userdata != null) {
                boolean haveLocalPurchase = userdata.getPremium();
                boolean havePlayPurchase = false;
                final MFCPurchase purchase = new MFCPurchase();
                String jsonPurchaseInfo = null;

                int response = ownedItems.getInt("RESPONSE_CODE");
                // Only a zero response code makes the item lists readable. Any other code is
                // treated as no Play purchase.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Any owned item counts as a Play purchase, and when there are several only
                    // the last item's purchase data is kept.
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        havePlayPurchase = true;
                        jsonPurchaseInfo = purchaseDataList.get(i);
                    }
                }
                // Server work happens only when Play and the local flag disagree. Otherwise the
                // record is saved unchanged.
                if (havePlayPurchase != haveLocalPurchase) {
                    if (havePlayPurchase) {
                        if (jsonPurchaseInfo != null) {
                            try {
                                JSONObject o = new JSONObject(jsonPurchaseInfo);
                                // Firebase keys cannot contain '.', so dots in the order id are
                                // replaced with spaces before it is used as the key under
                                // purchases/.
                                String purchaseID = o.getString("orderId").replace('.',' ');
                                purchase.purchaseTime = Long.valueOf(o.getString("purchaseTime"));
                                purchase.purchasePayload = o.getString("developerPayload");

                                //Check if this purchase has already been recorded on Server before the new User is immediately granted
                                // Premium status!
                                final DatabaseReference reference = firedatabase.getReference("purchases/" + purchaseID);
                                // Reads the purchase node once to see whether this order is
                                // already on record for some user.
                                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public final void onDataChange(final DataSnapshot dataSnapshot) {
                                        MFCPurchase remotePurchase = dataSnapshot.getValue(MFCPurchase.class);
                                        if (userdata != null) {
                                            // A new order is recorded with this user as its owner,
                                            // and the user is marked premium and saved.
                                            if (remotePurchase == null) {
                                                purchase.userId = userdata.getUid();
                                                reference.setValue(purchase);
                                                userdata.purchaseID = purchaseID;
                                                userdata.premium = true;
                                                userRef.setValue(userdata);
                                                addUserToDB();
                                            } else {// purchase already on record
                                                purchase.productId = remotePurchase.productId;
                                                purchase.purchaseTime = remotePurchase.purchaseTime;
                                                purchase.purchasePayload = remotePurchase.purchasePayload;
                                                purchase.userId = remotePurchase.userId;
                                                // Captures the previous owner's path now. Changing
                                                // purchase.userId just below therefore does not
                                                // alter which record gets premium removed.
                                                final DatabaseReference oldUserRef = firedatabase.getReference("users/" + purchase.userId);
                                                oldUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public final void onDataChange(DataSnapshot dataSnapshot) {
                                                        MFCUser oldUser = dataSnapshot.getValue(MFCUser.class);
                                                        if (oldUser != null) {
                                                            oldUser.premium = false;
                                                            oldUserRef.setValue(oldUser);
                                                        }
                                                        addUserToDB();
                                                    }

                                                    @Override
                                                    public final void onCancelled(DatabaseError databaseError) {
                                                        addUserToDB();
                                                    }
                                                });
                                                // Runs before the old-owner lookup returns, so the
                                                // purchase written below already names this user as
                                                // owner.
                                                purchase.userId = userdata.getUid();
                                                userdata.purchaseID = purchaseID;
                                                userdata.premium = true;
                                                userRef.setValue(userdata);
                                            }
                                            // Writes the purchase in both branches; in the
                                            // new-order branch this is a second write of the same
                                            // object.
                                            reference.setValue(purchase);
                                        }
                                    }

                                    // On a failed read, the login still continues with the record
                                    // as it was loaded.
                                    @Override
                                    public final void onCancelled(DatabaseError databaseError) {
                                        addUserToDB();
                                    }
                                });
                            } catch (JSONException e) {
                                addUserToDB();
                            }
                        } else {
                            addUserToDB();
                        }
                    } else { // revoke access
                        // Deletes the purchases/<orderId> entry when purchase data is at hand and
                        // the entry exists, then saves the user either way.
                        if (jsonPurchaseInfo != null) {
                            try {
                                JSONObject o = new JSONObject(jsonPurchaseInfo);
                                String purchaseID = o.getString("orderId").replace('.', ' ');
                                final DatabaseReference reference = firedatabase.getReference("purchases/" + purchaseID);
                                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public final void onDataChange(DataSnapshot dataSnapshot) {
                                        MFCPurchase oldPurchase = dataSnapshot.getValue(MFCPurchase.class);
                                        if (oldPurchase != null) {
                                            reference.setValue(null);
                                        }
                                        addUserToDB();
                                    }

                                    @Override
                                    public final void onCancelled(DatabaseError databaseError) {
                                        addUserToDB();
                                    }
                                });
                            } catch (JSONException e) {
                                addUserToDB();
                            }
                        } else {
                            addUserToDB();
                        }
                    }
                } else {
                    //Add User to DB as purchase has already been checked on Server
                    addUserToDB();
                }
            } else {
                addUserToDB();
            }
        }

        /**
         * Returns null when the service is not bound or the remote call throws. Callers treat null
         * as no purchase information.
         */
        private Bundle loadPurchases() {
            Bundle ownedItems = null;
            try {
                if (mService != null)  ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            } catch (RemoteException remoteEx) {
            }
            return ownedItems;
        }
    }

    /**
     * Handles every result regardless of request code. Success attaches loginListener, which
     * drives the rest of the login, and every other outcome shows a retry-or-quit dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Login successful
            //User is signed in
            currentUser = auth.getCurrentUser();
            // A RESULT_OK with no current user is still treated as a failed login.
            if (currentUser != null) {

                userRef = firedatabase.getReference("users/" + currentUser.getUid());
                userRef.addValueEventListener(loginListener);

            } else {
                loginFailed();
            }
        } else if (resultCode == RESULT_CANCELED) {
            loginFailed();
        } else if (resultCode == 10) {
            // No network connection available
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setTitle("No network connection");
            dialog.setMessage("There was a problem logging in, as there seems to be no network connection available. Would you like to try again?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    attemptLogin();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Quit", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    // Ends the whole process rather than just this activity.
                    System.exit(0);
                }
            });
            dialog.show();
        } else {
            loginFailed();
        }
    }

    /**
     * Shows the generic failure dialog. "Try Again" reopens the sign-in screen, and "Quit" exits
     * the process.
     */
    private void loginFailed() {
        // Show error screen
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setTitle("Login failed");
        dialog.setMessage("There was a problem logging in. Would you like to try again?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                attemptLogin();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Quit", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        dialog.show();
    }

    /**
     * Every button records its destination first. The maps button shows a loaded interstitial and
     * lets onAdClosed open the activity afterwards; otherwise it navigates at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.maps_button:
                destinationActivityClass = MapsActivity.class;
                if (mainInterstitial != null && mainInterstitial.isLoaded()) {
                    mainInterstitial.show();
                } else {
                    goToDestinationScreen(destinationActivityClass);
                }
                break;
            case R.id.capture_button:
                destinationActivityClass = CaptureActivity.class;
                goToDestinationScreen(destinationActivityClass);
                break;
            case R.id.settings_button:
                destinationActivityClass = SettingsActivity.class;
                goToDestinationScreen(destinationActivityClass);
                break;
            case R.id.help_button:
                destinationActivityClass = HelpActivity.class;
                goToDestinationScreen(destinationActivityClass);
                break;
        }
    }

    /**
     * Clears loggingIn and needs userdata to be non-null. Admin and editor lookups are started but
     * not awaited, so the toast and setupAds run right away and the role flags may arrive later.
     */
    private void finishLogin() {
        //Check if User is an admin or editor and add that status to DB that has not already been added
        loggingIn = false;
        // When there is no display name nothing else runs here. done stays false, and the loading
        // loop keeps polling.
        if (currentUser != null && currentUser.getDisplayName() != null) {
            // The editor check is nested inside the admin lookup, so a non-admin is checked for
            // both roles in sequence.
            if (!userdata.getAdmin()) {
                firedatabase.getReference("admins/" + currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            userdata.admin = true;
                            // Writes only the changed child, which still fires loginListener for
                            // the whole user node.
                            userRef.child("admin").setValue(true);
                        }
                        if (!userdata.getEditor()) {
                            firedatabase.getReference("editors/" + currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public final void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        userdata.editor = true;
                                        userRef.child("editor").setValue(true);
                                    }
                                }

                                @Override
                                public final void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }

                    @Override
                    public final void onCancelled(DatabaseError databaseError) {
                    }
                });
            } else if (!userdata.getEditor()) {
                // Already an admin, so only the editor role still needs to be looked up.
                firedatabase.getReference("editors/" + currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            userdata.editor = true;
                            userRef.child("editor").setValue(true);
                        }
                    }

                    @Override
                    public final void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            Toast.makeText(getApplicationContext(), "Logged in as " + currentUser.getDisplayName(), Toast.LENGTH_LONG).show();
            setupAds();

        }
    }

    /**
     * Loads interstitials only for a loaded user who is neither premium nor boosted. It drops an
     * existing ad object once the user becomes premium or boosted, and in every case sets done so
     * the loading loop reveals the menu.
     */
    private void setupAds() {
        //Set up AdMob ads
        if (userdata == null || userdata.premium || userdata.boosted) {
            if (mainInterstitial != null && userdata != null && (userdata.premium || userdata.boosted)) {
                //Destroy ad object if it's been added before.
                mainInterstitial = null;
            }
        } else {
            // Runs each time a non-premium user reaches this point, for example after later record
            // snapshots, and replaces the interstitial each time.
            MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
            mainInterstitial = new InterstitialAd(this);
            mainInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            // After each ad closes, the next ad is requested and the activity chosen in onClick is
            // opened.
            mainInterstitial.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    requestNewInterstitial();
                    goToDestinationScreen(destinationActivityClass);
                }
            });

            requestNewInterstitial();
        }

        //Let flipper know that we're done and ready to display the main screen
        done = true;
    }

    /**
     * Needs mainInterstitial to be non-null. It is only called where setupAds has just created the
     * ad or from that ad's own listener.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mainInterstitial.loadAd(adRequest);
    }

    /**
     * A null class is ignored, so closing an ad before any button was pressed opens nothing.
     */
    private void goToDestinationScreen(Class destinationClass) {
        if (destinationClass != null) {
            Intent destinationIntent = new Intent(this, destinationClass);
            startActivity(destinationIntent);
        }
    }

    /**
     * Unbinds only while the service is connected and removes every listener attached in onCreate
     * and onActivityResult, so callbacks stop reaching a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
        auth.removeAuthStateListener(authListener);
        if (connectionRef != null) connectionRef.removeEventListener(connectionListener);
        if (userRef != null) userRef.removeEventListener(loginListener);
    }

    /**
     * Tracks the client's live connection to the database through .info/connected, which feeds the
     * loading loop's 8-second timeout check.
     */
    private ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public final void onDataChange(DataSnapshot snapshot) {
            // The snapshot value is unboxed here, so this line relies on it being a Boolean.
            boolean connected = snapshot.getValue(Boolean.class);
            if (connected) {
                stillConnected = true;
            } else {
                stillConnected = false;
            }
        }

        @Override
        public final void onCancelled(DatabaseError error) {
            System.err.println("Listener was cancelled");
        }
    };
}
