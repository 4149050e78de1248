/*
 * Runs the account settings screen: it shows the signed-in user's Firebase record, lets them pick
 * a default fuel type, and offers premium purchase, voucher redemption, boost, admin access and
 * logout. A live listener on users/<uid> fills userdata and redraws the account status each time
 * the record changes, including after this screen's own writes. The voucher, spinner and purchase
 * handlers change that same userdata object and write it back, so they need the record to have
 * loaded first. The Play billing service is bound in onCreate, and a purchase started from the
 * upgrade dialog comes back through onActivityResult with request code 7. onDestroy releases the
 * binding and the listener.
 */
package com.calvidex.myfuelcheckrelease;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Non-cancellable, so the screen stays blocked until the first snapshot arrives or the read is
     * cancelled.
     */
    ProgressDialog progressDialog;

    FirebaseDatabase firedatabase;
    /**
     * Points at users/<uid>; it stays null when nobody is signed in, which is why onDestroy checks
     * it before removing the listener.
     */
    DatabaseReference userRef;
    /**
     * Kept so onDestroy can remove this exact listener instance from userRef.
     */
    private ValueEventListener userListener;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;

    //UI components
    ImageView profileImage;
    private TextView username;
    private TextView accountType;
    private TextView boostedTimeLabel;
    private Button upgradeButton;
    private Button boostButton;
    private Button adminButton;
    private Button logoutButton;
    private Spinner fuelTypeDefault;

    /**
     * Latest record delivered by the listener. It is null until the first non-null snapshot, so
     * the upgrade click and spinner handler check for null before using it.
     */
    MFCUser userdata;

    /**
     * Null until onServiceConnected runs, because binding is asynchronous, and set back to null if
     * the service disconnects.
     */
    IInAppBillingService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.toolbar);

        // Binds by the billing action and limits the intent to the Play Store package, so only
        // that app's service can answer.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        profileImage = findViewById(R.id.profileImage);
        username = findViewById(R.id.username);
        accountType = findViewById(R.id.accountType);
        boostedTimeLabel = findViewById(R.id.boostedTimeLeft);
        fuelTypeDefault = findViewById(R.id.fuelTypeDefaultSpinner);
        // The spinner may report a selection before data arrives; onItemSelected ignores it while
        // userdata is still null.
        fuelTypeDefault.setOnItemSelectedListener(this);
        upgradeButton = findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(this);
        boostButton = findViewById(R.id.boostButton);
        boostButton.setOnClickListener(this);
        adminButton = findViewById(R.id.adminButton);
        logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();

        // Without a signed-in user, logoutCurrentUser's auth listener sees no user and finishes
        // the activity.
        if(currentUser != null) {
            firedatabase = FirebaseDatabase.getInstance();

            userRef = firedatabase.getReference("users/" + currentUser.getUid());

            // Loads <uid>.jpg from internal storage off the UI thread, falling back to the default
            // picture.
            new GetCachedUserImageTask().execute(currentUser.getUid());

            username.setText(currentUser.getDisplayName());

            // Firebase calls this once with the current value and again after every change, so the
            // writes made elsewhere in this class redraw the screen as well.
            userRef.addValueEventListener(userListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    MFCUser user = snapshot.getValue(MFCUser.class);
                    if(user != null) {
                        userdata = user;
                        // The stored default fuel type is used directly as the spinner position.
                        fuelTypeDefault.setSelection(user.defaultFuelType);

                        // The three status checks run in order. A premium user skips the first
                        // two, because both need !premium, and gets the premium text. A boosted,
                        // non-premium user gets the boosted text and a day count.
                        if (!user.getPremium() && !user.getBoosted()) {
                            accountType.setText(R.string.account_status_normal);
                            boostedTimeLabel.setVisibility(View.GONE);

                        }

                        if (!user.getPremium() && user.getBoosted()) {
                            accountType.setText(R.string.account_status_boosted);
                            // A negative result hides the label rather than showing a negative
                            // count.
                            int daysleft = user.daysLeft();
                            if (daysleft >= 0) {
                                // For example, 1 gives "1 day left" and 3 gives "3 days left".
                                String label = String.valueOf(daysleft) + ((daysleft == 1) ? " day left" : " days left");
                                boostedTimeLabel.setText(label);
                                boostedTimeLabel.setVisibility(View.VISIBLE);
                            } else {
                                boostedTimeLabel.setVisibility(View.GONE);
                            }
                        }

                        if (user.getPremium()) {
                            accountType.setText(R.string.account_status_premium);
                            boostedTimeLabel.setVisibility(View.GONE);
                            boostButton.setEnabled(false);
                            boostButton.setBackground(new ColorDrawable(Color.LTGRAY));
                        } else {
                            // Buttons are re-enabled only when they were disabled, i.e. the record
                            // went from premium back to non-premium, which restores the accent
                            // colour on both buttons.
                            if(!boostButton.isEnabled()) {
                                boostButton.setEnabled(true);
                                boostButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                                upgradeButton.setEnabled(true);
                                upgradeButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                            }
                        }

                        if (user.getBoosted()) {
                            // An expired boost is cleared and written back; that write fires this
                            // listener again, which then shows the normal status.
                            if (user.getBoostEndTimestamp() < System.currentTimeMillis()) {
                                user.boosted = false;
                                userRef.setValue(user);
                            }
                        }

                        // Only admins get a visible, wired admin button; INVISIBLE keeps its space
                        // in the layout.
                        if(user.getAdmin()) {
                            adminButton.setVisibility(View.VISIBLE);
                            adminButton.setOnClickListener(SettingsActivity.this);
                        } else {
                            adminButton.setVisibility(View.INVISIBLE);
                            adminButton.setOnClickListener(null);
                        }

                    }
                    // Runs even when the snapshot holds no user, so the dialog never stays up
                    // after a successful read.
                    progressDialog.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Could not load your account: " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            logoutCurrentUser();
        }
    }

    /**
     * The listener is registered before signing out. Firebase calls it on registration with the
     * current state and again after signOut; once no user remains, it removes itself and finishes
     * the activity. This also closes the screen when onCreate found nobody signed in.
     */
    private void logoutCurrentUser() {
        FirebaseAuth.AuthStateListener mAuthListener;
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                if(firebaseAuth.getCurrentUser() == null) {
                    firebaseAuth.removeAuthStateListener(this);
                    SettingsActivity.this.finish();
                }

            }
        };

        //Log out the current user, if one is logged in
        auth.addAuthStateListener(mAuthListener);
        if(currentUser != null) {
            auth.signOut();

            //Delete the cached image for the user
            File f = getFilesDir();
            // Uses the same <uid>.jpg name that GetCachedUserImageTask reads, so the next user
            // won't see this user's picture.
            File delfile = new File(f,currentUser.getUid()+".jpg");
            delfile.delete();
        }
    }

    /**
     * Decodes the cached profile picture on a background thread and returns null if the file is
     * missing or unreadable. onPostExecute runs on the UI thread and shows either the bitmap or
     * the default profile drawable.
     */
    final class GetCachedUserImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... param) {
            String user_uid = param[0];
            try {
                FileInputStream in = openFileInput(user_uid+".jpg");
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                return bmp;
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        @Override
        protected void onPostExecute(Bitmap bmp) {
            if(bmp != null)
                profileImage.setImageBitmap(bmp);
            else
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.default_profile));
        }
    }

    /**
     * Starts the admin screen without finishing this one, so back returns here.
     */
    public void openAdmin() {
        Intent intent = new Intent(this, AdminActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The admin button only reaches here while the listener has wired
        // it for an admin.
        switch(v.getId()) {
            case R.id.upgradeButton:
                // Nothing to upgrade until the user's record has loaded
                if(userdata == null)
                    break;
                LayoutInflater inflater = LayoutInflater.from(this);
                View optionsDialog = inflater.inflate(R.layout.upgrade_options_dialog, null, false);
                // Final so the nested button listeners can dismiss the options dialog before
                // starting their own flow.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                // This looks up the premium button inside the dialog layout, a different view from
                // the activity's upgradeButton.
                Button menuPremiumButton = optionsDialog.findViewById(R.id.upgradeButton);
                if(userdata.getPremium()) {
                    menuPremiumButton.setEnabled(false);
                    menuPremiumButton.setBackground(new ColorDrawable(Color.LTGRAY));
                } else {
                    menuPremiumButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // A random UUID goes with the purchase as its payload; it comes back
                            // in the purchase data and is stored as purchasePayload in
                            // onActivityResult.
                            UUID devPayload = UUID.randomUUID();
                            try {
                                // Requests a buy intent for the premium SKU from the bound billing
                                // service (API version 3, one-time in-app item).
                                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), getString(R.string.premiumSKU), "inapp", devPayload.toString());
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                if(pendingIntent != null) {
                                    // Request code 7 is the value onActivityResult checks to
                                    // recognise this purchase flow.
                                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                                            7, new Intent(),
                                            Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0));
                                }
                            } catch (RemoteException | IntentSender.SendIntentException e) {
                            }

                        }
                    });
                }

                // The voucher path replaces the options dialog with a code entry dialog and looks
                // up the code in the database.
                Button voucherCodeButton = optionsDialog.findViewById(R.id.voucherButton);
                voucherCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
                        View codeentry = inflater.inflate(R.layout.voucher_code_entry_dialog, null, false);
                        final AlertDialog voucherDialog = new AlertDialog.Builder(SettingsActivity.this).create();
                        Button submitButton = codeentry.findViewById(R.id.submitButton);
                        final EditText text = codeentry.findViewById(R.id.voucherEdit);
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Upper-casing makes codes case-insensitive: typing "ab12" looks
                                // up vouchers/AB12.
                                String code = text.getText().toString().toUpperCase();
                                // A code must name one voucher: not empty, and none of the characters a database path forbids
                                if(code.isEmpty() || code.matches(".*[./#$\\[\\]].*")) {
                                    Toast.makeText(getApplicationContext(), "Invalid voucher code!", Toast.LENGTH_LONG).show();
                                    voucherDialog.dismiss();
                                    return;
                                }
                                // The code becomes the key of the voucher record.
                                final DatabaseReference ref = firedatabase.getReference("vouchers/"+code);
                                // A single read: the listener fires once and is then removed
                                // automatically.
                                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snap) {
                                        if(!snap.exists()) {
                                            Toast toast = Toast.makeText(getApplicationContext(), "Invalid voucher code!", Toast.LENGTH_LONG);
                                            toast.show();
                                            return;
                                        } else {
                                            //Valid voucher found
                                            MFCVoucher foundVoucher = snap.getValue(MFCVoucher.class);
                                            // The voucher must exist, deserialize, and not be
                                            // marked applied; any other case shows the
                                            // already-redeemed message.
                                            if((foundVoucher != null) && (!foundVoucher.getApplied())) {
                                                // An admin voucher grants admin and any other
                                                // voucher grants editor. If the user already holds
                                                // that role, nothing is written and the voucher
                                                // stays unused.
                                                if(((foundVoucher.getAdmin() && userdata.admin) || (!foundVoucher.getAdmin() && userdata.editor)) ) {
                                                    Toast toast = Toast.makeText(getApplicationContext(), "You already have " + (foundVoucher.getAdmin() ? "Admin" : "Editor") + " status!", Toast.LENGTH_LONG);
                                                    toast.show();
                                                } else {
                                                    //Valid voucher and it hasn't been used yet
                                                    foundVoucher.applied = true;
                                                    foundVoucher.user = userdata.getUid();
                                                    MFCPrivilege newPriv = new MFCPrivilege(userdata.getUid(), foundVoucher.getUid());
                                                    //Set the voucher applied to the user
                                                    ref.setValue(foundVoucher);
                                                    //Add relevant account info to the current authenticated user account
                                                    if(foundVoucher.getAdmin()) {
                                                        // The privilege record links this user to the
                                                        // voucher that granted it.
                                                        firedatabase.getReference("admins/" + userdata.getUid()).setValue(newPriv);
                                                        userdata.admin = true;
                                                        Toast toast = Toast.makeText(getApplicationContext(), "Admin status activated!", Toast.LENGTH_LONG);
                                                        toast.show();
                                                    } else {
                                                        firedatabase.getReference("editors/" + userdata.getUid()).setValue(newPriv);
                                                        userdata.editor = true;
                                                        Toast toast = Toast.makeText(getApplicationContext(), "Editor status activated!", Toast.LENGTH_LONG);
                                                        toast.show();
                                                    }
                                                    // Saving the user record fires the record listener,
                                                    // which then shows the admin button if admin was
                                                    // just granted.
                                                    userRef.setValue(userdata);
                                                }
                                            } else {
                                                //Invalid or redeemed voucher
                                                Toast toast = Toast.makeText(getApplicationContext(), "Voucher has already been redeemed!", Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                // Closes the entry dialog as soon as the lookup starts; the result
                                // later appears only as a toast.
                                voucherDialog.dismiss();
                            }
                        });

                        voucherDialog.setView(codeentry);
                        voucherDialog.show();
                    }
                });

                alertDialog.setView(optionsDialog);
                alertDialog.show();
                break;
            case R.id.boostButton:
                // Boosting opens the capture screen and finishes this one, so a fresh record load
                // happens when the user comes back.
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.adminButton:
                openAdmin();
                break;
            case R.id.logoutButton:
                logoutCurrentUser();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(userdata != null) {
            userdata.defaultFuelType = position;
            userRef.setValue(userdata);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 7) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if(resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final MFCPurchase purchase = new MFCPurchase();
                    // Dots are replaced because '.' cannot appear in a database key; an order id
                    // "A.B.C" becomes key "A B C".
                    final String orderId = jo.getString("orderId").replace('.',' ');
                    // getString accepts a JSON number as well as a string, so the time parses
                    // either way.
                    purchase.purchaseTime = Long.valueOf(jo.getString("purchaseTime"));
                    purchase.purchasePayload = jo.getString("developerPayload");
                    purchase.userId = userdata.getUid();
                    final DatabaseReference purchaseRef = firedatabase.getReference("purchases/"+orderId);
                    // The purchase is recorded and the user made premium only when no record
                    // exists yet under this order id, so a repeated result for the same order
                    // changes nothing.
                    purchaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            MFCPurchase p = snapshot.getValue(MFCPurchase.class);
                            if(p == null) {
                                purchaseRef.setValue(purchase);
                                userdata.purchaseID = orderId;
                                userdata.premium = true;
                                userRef.setValue(userdata);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when a connection was made, since mService is set only by
        // onServiceConnected.
        if(mService != null) {
            unbindService(mServiceConn);
        }
        if(userRef != null) {
            // Removing the listener stops record callbacks from touching this activity's views
            // after it is destroyed.
            userRef.removeEventListener(userListener);
        }
    }
}
