/*
 * Shows an edit screen for the fuel prices of one location, whose key arrives as the "locationID"
 * intent extra, and writes the user's changes to the Firebase Realtime Database. onCreate loads
 * the location record and then its current prices, filling three price fields and checking a
 * toggle for each price stamped within the last seven days. Submitting re-reads the current
 * prices, appends a history record under "prices", overwrites the current-price and location
 * records, then runs a short progress task. If the connection listener still reports a connection,
 * applyBoost rewards the user with premium days; otherwise a retry is offered. fuelLocation must
 * be loaded before a submission can proceed, and stillConnected is shared between the connection
 * listener and the progress task.
 */
package com.calvidex.myfuelcheckrelease;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * Activity that serves as its own click, toggle and Google API failure listener, so one switch on
 * the view id routes each button and toggle.
 */
public class PriceEditActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.OnConnectionFailedListener {

    static {
        // Runs once when the class is initialised, before any instance exists; if the native
        // library cannot be found, the JVM throws UnsatisfiedLinkError at that point.
        System.loadLibrary("opencv_java3");
    }

    private FirebaseDatabase firedatabase;
    private DatabaseReference locationsRef;
    private DatabaseReference pricesRef;
    DatabaseReference currentPricesRef;
    private GeoFire geoFire;
    private ProgressDialog dialog;
    private FirebaseUser currentUser;
    DatabaseReference userRef;
    MFCUser userdata;

    private ToggleButton petRegToggle, petPreToggle, dieselToggle;

    private EditText petRegEdit, petPreEdit, dieselEdit;

    /**
     * Key taken from the intent and used as the child name under both "locations" and
     * "current_prices" while loading.
     */
    String priceLocationID = null;
    /**
     * Stays null until the location read returns, and stays null if that record does not exist;
     * submitPriceUpdate refuses to submit while it is null.
     */
    FuelLocation fuelLocation = null;

    /**
     * Set to a new empty FuelPrice when the location has no current-price record, so after loading
     * it is never null.
     */
    FuelPrice currentPrice = null;

    private DatabaseReference connectionRef;

    public PriceEditActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_prices);

        priceLocationID = getIntent().getStringExtra("locationID");
        Log.d("Edit", priceLocationID);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("Loading...");
        dialog.show();

        firedatabase = FirebaseDatabase.getInstance();
        locationsRef = firedatabase.getReference("locations");
        pricesRef = firedatabase.getReference("prices");
        currentPricesRef = firedatabase.getReference("current_prices");
        DatabaseReference geoFireRef = firedatabase.getReference("geofire");
        geoFire = new GeoFire(geoFireRef);

        // ".info/connected" is the database's built-in boolean that reports whether this client is
        // connected to the backend; connectionListener watches it.
        connectionRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // getCurrentUser returns null when nobody is signed in, so this screen requires a
        // signed-in user.
        userRef = firedatabase.getReference("users/" + currentUser.getUid());
        // Caches the user record in userdata for applyBoost's editor check; userdata stays null if
        // the record is missing or the read has not returned yet.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    userdata = dataSnapshot.getValue(MFCUser.class);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Button cancelBtn = findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(this);
        Button submitBtn = findViewById(R.id.submitButton);
        submitBtn.setOnClickListener(this);

        findViewById(R.id.eligibleLabel);
        petRegToggle = findViewById(R.id.petRegToggle);
        petRegToggle.setOnCheckedChangeListener(this);
        petPreToggle = findViewById(R.id.petPreToggle);
        petPreToggle.setOnCheckedChangeListener(this);
        dieselToggle = findViewById(R.id.dieselToggle);
        dieselToggle.setOnCheckedChangeListener(this);

        petRegEdit = findViewById(R.id.petRegEdit);
        petPreEdit = findViewById(R.id.petPreEdit);
        dieselEdit = findViewById(R.id.dieselEdit);
        petRegEdit.setVisibility(View.VISIBLE);
        petPreEdit.setVisibility(View.VISIBLE);
        dieselEdit.setVisibility(View.VISIBLE);

        // The isShowing guard lets this call and the dismiss calls in the callbacks below run in
        // any order without error.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Load the location, then its current prices
        locationsRef.child(priceLocationID).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue returns null for a missing node, and that leaves fuelLocation
                        // null.
                        fuelLocation = dataSnapshot.getValue(FuelLocation.class);

                        currentPricesRef.child(priceLocationID).addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot priceSnapshot) {
                                        if (priceSnapshot.exists()) {
                                            long currentTs = System.currentTimeMillis();
                                            currentPrice = priceSnapshot.getValue(FuelPrice.class);
                                            // Locale.ROOT always gives a dot decimal separator,
                                            // which Float.valueOf can parse back on submit; for
                                            // example 1.459 is shown as "1.5". A price of zero or
                                            // less leaves the field empty.
                                            petRegEdit.setText(currentPrice.getPetrol_regular() > 0f ? String.format(Locale.ROOT, "%.1f", currentPrice.getPetrol_regular()) : "");
                                            petPreEdit.setText(currentPrice.getPetrol_premium() > 0f ? String.format(Locale.ROOT, "%.1f", currentPrice.getPetrol_premium()) : "");
                                            dieselEdit.setText(currentPrice.getDiesel() > 0f ? String.format(Locale.ROOT, "%.1f", currentPrice.getDiesel()) : "");

                                            // 604800000 ms is 7 × 24 × 3600 × 1000, which is seven
                                            // days. Indexes 0, 1 and 2 match regular, premium and
                                            // diesel. A price stamped three days ago (259200000
                                            // ms) is recent, so its toggle is checked. Checking
                                            // fires onCheckedChanged, and a checked fuel is left
                                            // out of the submission.
                                            petRegToggle.setChecked((currentTs - currentPrice.getTimestamp(0)) < 604800000L);
                                            petPreToggle.setChecked((currentTs - currentPrice.getTimestamp(1)) < 604800000L);
                                            dieselToggle.setChecked((currentTs - currentPrice.getTimestamp(2)) < 604800000L);
                                        } else {
                                            currentPrice = new FuelPrice();
                                        }
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // A failed price read is handled the same way as a failed
                                        // location read: a toast is shown and the screen closes.
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }

                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_retrieving_location), Toast.LENGTH_LONG);
                                        toast.show();

                                        backToMap();
                                    }
                                }
                        );

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_retrieving_location), Toast.LENGTH_LONG);
                        toast.show();

                        backToMap();
                    }
                }
        );

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked toggle marks its fuel as not being updated, and the field is drawn struck
        // through in light grey. OR sets the strike-through flag and AND with its complement
        // clears it, so other paint flags are kept. finishSubmittingPriceUpdate skips every fuel
        // whose toggle is checked.
        switch (buttonView.getId()) {
            case R.id.petRegToggle:
                if (isChecked) {
                    petRegEdit.setPaintFlags(petRegEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petRegEdit.setTextColor(Color.LTGRAY);
                } else {
                    petRegEdit.setPaintFlags(petRegEdit.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    petRegEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
            case R.id.petPreToggle:
                if (isChecked) {
                    petPreEdit.setPaintFlags(petPreEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petPreEdit.setTextColor(Color.LTGRAY);
                } else {
                    petPreEdit.setPaintFlags(petPreEdit.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    petPreEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
            case R.id.dieselToggle:
                if (isChecked) {
                    dieselEdit.setPaintFlags(dieselEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dieselEdit.setTextColor(Color.LTGRAY);
                } else {
                    dieselEdit.setPaintFlags(dieselEdit.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    dieselEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
        }
    }

    /**
     * Required by the interface; connection failures are ignored here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Finishing the activity returns to whichever screen started it.
     */
    public void backToMap() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancelButton:
                backToMap();
                break;
            case R.id.submitButton:
                submitPriceUpdate();
                break;
        }
    }

    /**
     * Starts true, so a submission counts as connected until connectionListener reports a
     * disconnect. It is read by SubmitUpdateProgressTask after its wait.
     */
    boolean stillConnected = true;

    /**
     * Submits only once fuelLocation has loaded. The current price is re-read by the location's
     * Google id rather than by priceLocationID, and the snapshot is passed to
     * finishSubmittingPriceUpdate, which merges the new prices into it.
     */
    final void submitPriceUpdate() {
        if (fuelLocation == null) {
            final AlertDialog submissionFailedDialog = new AlertDialog.Builder(this).create();

            submissionFailedDialog.setTitle("No location selected!");
            submissionFailedDialog.setMessage("You must select a location before submitting");
            submissionFailedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int arg1) {
                    submissionFailedDialog.dismiss();
                }

            });
            submissionFailedDialog.show();

        } else {

            // Writes the coordinates under "geofire" so radius queries can find the location. This
            // happens before the prices are validated, so it also runs when the submission is
            // later rejected for having no valid prices.
            geoFire.setLocation(fuelLocation.getGoogleId(), new GeoLocation(fuelLocation.latitude, fuelLocation.longitude));

            final DatabaseReference currentPriceRef = firedatabase.getReference("current_prices/" + fuelLocation.getGoogleId());
            final PriceEditActivity activity = this;

            currentPriceRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue yields null when no current-price record exists, and
                    // finishSubmittingPriceUpdate handles that case.
                    activity.finishSubmittingPriceUpdate(dataSnapshot.getValue(FuelPrice.class), currentPriceRef, activity.fuelLocation);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read is only logged: no dialog appears and the submission stops
                    // there.
                    Log.w("Submit", "loadPost:onCancelled", databaseError.toException());
                }
            });
        }
    }


    /**
     * Builds two records. newPrice holds only the fuels changed now, each with the current time.
     * cp is the existing current record with those same fuels overwritten. A fuel counts only if
     * its text parses, its value is above zero and its toggle is unchecked. Example: regular "1.5"
     * unchecked, premium empty, diesel "1.6" checked gives newPrice with regular only, and cp
     * keeps its old premium and diesel values.
     */
    public void finishSubmittingPriceUpdate(FuelPrice cp, DatabaseReference currentPriceReference, FuelLocation selectedLocation) {
        // Write out values and all that
        long currentTimeStamp = System.currentTimeMillis();

        FuelPrice newPrice = new FuelPrice();
        boolean noUpdates = true;

        // With no existing record, cp becomes the same object as newPrice, so both writes carry
        // identical data, and the target switches to the priceLocationID child.
        if (cp == null) {
            cp = newPrice;
            currentPriceReference = currentPricesRef.child(priceLocationID);
        }

        try {
            // An empty or non-numeric field throws NumberFormatException, which skips that fuel.
            // "NaN" parses but fails the greater-than-zero test.
            float petrol_regular_price = Float.valueOf(petRegEdit.getText().toString());

            if (!petRegToggle.isChecked() && petrol_regular_price > 0f) {
                noUpdates = false;

                newPrice.petrol_regular = petrol_regular_price;
                newPrice.petrol_regular_ts = currentTimeStamp;

                cp.petrol_regular = petrol_regular_price;
                cp.petrol_regular_ts = currentTimeStamp;
            }
        } catch (NumberFormatException nfe) {
            // Unparseable price is skipped
        }

        try {
            float petrol_premium_price = Float.valueOf(petPreEdit.getText().toString());

            if (!petPreToggle.isChecked() && petrol_premium_price > 0f) {
                noUpdates = false;

                newPrice.petrol_premium = petrol_premium_price;
                newPrice.petrol_premium_ts = currentTimeStamp;

                cp.petrol_premium = petrol_premium_price;
                cp.petrol_premium_ts = currentTimeStamp;
            }
        } catch (NumberFormatException nfe) {
            // Unparseable price is skipped
        }

        try {
            float diesel_price = Float.valueOf(dieselEdit.getText().toString());

            if (!dieselToggle.isChecked() && diesel_price > 0f) {
                noUpdates = false;

                newPrice.diesel = diesel_price;
                newPrice.diesel_ts = currentTimeStamp;

                cp.diesel = diesel_price;
                cp.diesel_ts = currentTimeStamp;
            }
        } catch (NumberFormatException nfe) {
            // Unparseable price is skipped
        }

        // Computed before any write and carried through SubmitUpdateProgressTask to applyBoost.
        final int eligibility = selectedLocation.isEligible();

        // True only when no fuel passed its checks. "Try again" keeps the user's edits on screen,
        // and "Cancel" closes the activity without writing.
        if (noUpdates) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No valid prices!");
            alertDialog.setMessage("You need at least one valid price to submit a price update. Would you like to cancel your price update, or try again?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final PriceEditActivity activity = this;
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.backToMap();
                }
            });
            alertDialog.show();
        } else {
            // push creates a unique, time-ordered key, so each submission adds a new history
            // record instead of replacing one. None of these writes has a completion listener; the
            // only success check afterwards is stillConnected.
            DatabaseReference newPriceRef = pricesRef.push();
            newPriceRef.setValue(newPrice);

            currentPriceReference.setValue(cp);

            // The location points to its current-price record through that record's key, and the
            // whole location object is rewritten with it.
            selectedLocation.latest_price = currentPriceReference.getKey();
            locationsRef.child(selectedLocation.getGoogleId()).setValue(selectedLocation);
            new SubmitUpdateProgressTask(eligibility).execute();
        }
    }

    /**
     * Re-reads the user record rather than trusting the copy cached in onCreate. Premium users,
     * and users without a record, just get a thank-you. Non-premium users get 1 day, or, if
     * userdata marks them as an editor, 2 days when 7 or more days remain and 7 days otherwise.
     * For example, an editor with 3 days left gets 7. Every dialog's OK closes the screen.
     */
    public void applyBoost(final int eligibility) {
        final PriceEditActivity activity = this;
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MFCUser user = dataSnapshot.getValue(MFCUser.class);
                // addDays changes the local object, and setValue then writes the whole user record
                // back.
                if (user != null && !user.getPremium()) {
                    int daysLeft = user.daysLeft();

                    // Editor status comes from userdata, which was cached in onCreate, not from
                    // the user record just read.
                    if (userdata.getEditor()) {
                        // award based on remaining premium days
                        if (daysLeft >= 7) {
                            user.addDays(2);
                            userRef.setValue(user);
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    activity).create();
                            // A dialog that cannot be cancelled can only be left through OK, so
                            // backToMap always runs after the reward is shown.
                            alertDialog.setCancelable(false);
                            // Setting Dialog Title
                            alertDialog.setTitle("Thank you!");
                            // Setting Dialog Message
                            alertDialog.setMessage("As a reward for your price update submission, your account has been given premium status for an additional 2 days!");
                            // Setting OK Button
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.backToMap();
                                }
                            });
                            // Showing Alert Message
                            alertDialog.show();
                        } else {
                            user.addDays(7);
                            userRef.setValue(user);
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    activity).create();
                            alertDialog.setCancelable(false);
                            // Setting Dialog Title
                            alertDialog.setTitle("Thank you!");
                            // Setting Dialog Message
                            alertDialog.setMessage("As a reward for your price update submission, your account has been given premium status for an additional 7 days!");
                            // Setting OK Button
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.backToMap();
                                }
                            });
                            // Showing Alert Message
                            alertDialog.show();
                        }
                    } else {
                        user.addDays(1);
                        userRef.setValue(user);
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                activity).create();
                        alertDialog.setCancelable(false);
                        // Setting Dialog Title
                        alertDialog.setTitle("Thank you!");
                        // Setting Dialog Message
                        alertDialog.setMessage("As a reward for your price update submission, your account has been given premium status for an additional 1 day!");
                        // Setting OK Button
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.backToMap();
                            }
                        });
                        // Showing Alert Message
                        alertDialog.show();
                    }
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            activity).create();
                    alertDialog.setCancelable(false);
                    // Setting Dialog Title
                    alertDialog.setTitle("Thank you!");
                    // Setting Dialog Message
                    alertDialog.setMessage("Thank you for your submission!");
                    // Setting OK Button
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.backToMap();
                        }
                    });
                    // Showing Alert Message
                    alertDialog.show();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Shows a toast only when the state changes: a lost toast on true to false and a regained
     * toast on false to true. stillConnected records the latest state for the progress task.
     */
    private ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The value at ".info/connected" is a boolean, and it is unboxed here.
            boolean connected = snapshot.getValue(Boolean.class);
            if (connected) {
                if (!stillConnected) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network connection regained", Toast.LENGTH_LONG);
                    toast.show();
                }
                stillConnected = true;
            } else {
                if (stillConnected) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network connection lost", Toast.LENGTH_LONG);
                    toast.show();
                }
                stillConnected = false;
            }
        }
        @Override
        public void onCancelled(DatabaseError error) {
            System.err.println("Listener was cancelled");
        }
    };

    /**
     * The same listener instance must be passed in order to remove it, so connection toasts and
     * stillConnected updates happen only while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        if (connectionRef != null) {
            connectionRef.removeEventListener(connectionListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (connectionRef != null) {
            // Registering a value listener delivers the current state right away, then again on
            // each change.
            connectionRef.addValueEventListener(connectionListener);
        }
        super.onResume();
    }

    /**
     * Shows a progress dialog that cannot be cancelled, waits three seconds off the UI thread,
     * then decides on the UI thread between applying the reward and offering a retry, based on
     * stillConnected.
     */
    final class SubmitUpdateProgressTask extends AsyncTask<Void,Void,Void> {
        private ProgressDialog dialog = new ProgressDialog(PriceEditActivity.this);
        private int eligibility;

        public SubmitUpdateProgressTask(int e) {
            super();
            eligibility = e;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setTitle("Submitting...");
            this.dialog.setMessage("Please wait...");
            this.dialog.setIndeterminate(true);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }
        @Override
        protected Void doInBackground(final Void... args) {
            // Do nothing for 3 seconds
            try {
                // The sleep runs on the background thread, so the UI stays responsive while the
                // dialog is up.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // stillConnected reflects the last state reported while the activity was resumed, not
            // whether the writes above succeeded.
            if (stillConnected) {
                applyBoost(eligibility);
                return;
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(PriceEditActivity.this).create();
                dialog.setCancelable(false);
                // Setting Dialog Title
                dialog.setTitle("Submission failed");
                // Setting Dialog Message
                dialog.setMessage("There was a problem submitting your price update. Would you like to try again?");
                // Setting buttons
                dialog.setButton(Dialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dialog.dismiss();
                        // Retrying runs the whole submission again, including a fresh
                        // current-price read and another pushed history record.
                        submitPriceUpdate();
                        return;
                    }
                });

                dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dialog.dismiss();
                        finish();
                        return;
                    }
                });
                // Showing Alert Message
                dialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            super.onCancelled();
        }

    }
}
