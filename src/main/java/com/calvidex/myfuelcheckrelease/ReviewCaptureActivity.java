/*
 * Lets a user check fuel prices read from a captured price-board photo and submit them for a
 * nearby station. onCreate loads the saved capture image and starts ProcessCaptureTask, which runs
 * OCR off the main thread. It also starts the location lookup. The OCR results are filled into the
 * three fuel fields, with averages of the prices already known near the user passed as hints.
 * Nearby stations come from a GeoFire radius query and the Places current-place guess; both feed
 * locationList and the three lookup maps behind the spinner. On submit, the chosen station's price
 * records are written to Firebase, then a short progress task checks the connection and may reward
 * the user with premium days.
 */
package com.calvidex.myfuelcheckrelease;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Registers itself as the handler for location fixes, button clicks, spinner selection, toggle
 * changes, Places connection failures and the current-place result, so most UI and callback entry
 * points are methods of this class.
 */
public class ReviewCaptureActivity extends AppCompatActivity implements LocationListener, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, GoogleApiClient.OnConnectionFailedListener, ResultCallback<PlaceLikelihoodBuffer> {
    static {
        // Loads the OpenCV native library when the class is first loaded, which has to happen
        // before processCapture creates any Mat or calls Imgproc.
        System.loadLibrary("opencv_java3");
    }

    /**
     * The decoded capture photo; OCR works on a mutable copy of it, so the displayed bitmap keeps
     * its original pixels.
     */
    private Bitmap srcImage;
    private ImageView imageView;

    /**
     * Pixel heights the hero image animates between; setHeroImage computes them,
     * toggleHeroFullSize consumes them, and heroFullSize tells which one is current.
     */
    private int heroFullHeight;
    private int heroCollapsedHeight;
    private boolean heroFullSize = true;

    /**
     * Request code passed to startActivityForResult for the place picker and matched again in
     * onActivityResult.
     */
    private int PLACE_PICKER_REQUEST = 1;

    /**
     * Colour and text reflect FuelLocation.isEligible of the spinner selection, set in
     * onItemSelected.
     */
    private TextView eligibleText;
    /**
     * Read-only displays of the recognised prices for non-editors; editors see the EditText fields
     * below instead, and submission reads whichever set editingEnabled selects.
     */
    private TextView petRegText;
    private TextView petPreText;
    private TextView dieselText;

    private ImageButton expandHeroButton;

    private EditText petRegEdit;
    private EditText petPreEdit;
    private EditText dieselEdit;

    /**
     * A checked toggle marks that fuel as excluded: its fields are struck through and
     * finishSubmittingPriceUpdate skips it.
     */
    private ToggleButton petRegToggle;
    private ToggleButton petPreToggle;
    private ToggleButton dieselToggle;

    private Spinner locationSpinner;
    /**
     * locationMap maps a spinner position to a station id and invertedLocationMap maps the id back
     * to its position; these must stay in step with locationList. Entries are never removed, so a
     * position stays valid once assigned.
     */
    private HashMap<Integer, String> locationMap;
    private HashMap<String, Integer> invertedLocationMap;
    /**
     * Spinner rows as name and status pairs; the upsert paths set the status to 1 or -1, and
     * latestPriceUpdated later replaces it with isEligible().
     */
    private ArrayList<Pair<String, Integer>> locationList = new ArrayList<Pair<String, Integer>>();
    /**
     * Shown with a disabled spinner while locationList is empty; its row has no entry in
     * locationMap, so submitting with it selected finds no station.
     */
    private Pair<String, Integer>[] emptyList = new Pair[]{new Pair("No locations found nearby", 0)};

    private DatabaseReference locationsRef;
    private DatabaseReference pricesRef;
    private GeoFire geoFire;
    /**
     * Station id to its FuelLocation, and station id to its latest current price; the price map
     * supplies the per-fuel averages used when reading OCR results.
     */
    private HashMap<String, FuelLocation> locationKeyMap;
    private HashMap<String, FuelPrice> locationPriceMap;

    private GoogleApiClient googleApiClient;
    private LatLng locationLatLng;
    private LocationManager locationManager;

    private FirebaseUser currentUser;
    /**
     * userRef points at the signed-in user's record and is reused by applyBoost; userdata holds
     * the copy read in onCreate.
     */
    DatabaseReference userRef;
    MFCUser userdata;

    /**
     * Directory Tesseract is initialised with; its tessdata subfolder must hold the language data
     * file.
     */
    private String datapath;
    private TessBaseAPI tesseractAPI;
    private String language = "eng";

    /**
     * Set true when the user's record marks them as an editor; it switches the price fields from
     * TextView to EditText and decides which fields submission reads.
     */
    private boolean editingEnabled = false;
    private boolean locationFallenBack = false;
    /**
     * Cached result of the location permission request; getMapPermission asks again while it is
     * false.
     */
    private boolean locationPermission = false;

    /**
     * Copies the bundled eng.traineddata asset into datapath/tessdata. The target directory must
     * already exist. An IOException is only printed, so the file may be missing afterwards. The
     * file name matches what processCapture looks for while language is eng.
     */
    private void copyFile() {
        try {
            String filepath = datapath + "tessdata/eng.traineddata";
            AssetManager assetManager = getAssets();

            InputStream instream = assetManager.open("eng.traineddata");
            OutputStream outstream = new FileOutputStream(filepath);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream. Each pass writes only the bytes actually read, so
            // the last short block is not padded out to 1024 bytes.
            while ((read = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, read);
            }

            outstream.flush();
            outstream.close();
            instream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared database handle. connectionRef watches the client's connection flag; onResume
     * attaches its listener and onPause detaches it.
     */
    FirebaseDatabase firedatabase;
    private DatabaseReference connectionRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_capture);

        firedatabase = FirebaseDatabase.getInstance();
        locationsRef = firedatabase.getReference("locations");
        pricesRef = firedatabase.getReference("prices");
        firedatabase.getReference("avg_prices");
        // GeoFire stores station coordinates under the geofire node; submitPriceUpdate writes to
        // it and loadKnownNearbyLocations queries it.
        geoFire = new GeoFire(firedatabase.getReference("geofire"));

        connectionRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        // Assumes a signed-in user, because the uid forms the user record path.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        userRef = firedatabase.getReference("users/"+currentUser.getUid());
        // The user record is read once. Its callback is delivered later on the main thread, after
        // onCreate has looked up the price views, so it can switch them to editable fields.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing user record, or a non-editor, leaves editingEnabled false and the
                // read-only fields showing.
                if (dataSnapshot.exists()) {
                    userdata = dataSnapshot.getValue(MFCUser.class);

                    if (userdata.getEditor()) {
                        editingEnabled = true;
                        petRegEdit.setVisibility(View.VISIBLE);
                        petPreEdit.setVisibility(View.VISIBLE);
                        dieselEdit.setVisibility(View.VISIBLE);
                        petRegText.setVisibility(View.GONE);
                        petPreText.setVisibility(View.GONE);
                        dieselText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The lookup maps are created before updateSpinner or any location callback can touch
        // them.
        locationMap = new HashMap();
        invertedLocationMap = new HashMap();
        locationKeyMap = new HashMap<>();
        locationPriceMap = new HashMap<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button recaptureButton = findViewById(R.id.button3);
        recaptureButton.setOnClickListener(this);

        Button submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        Button newLocationButton = findViewById(R.id.newLocationButton);
        newLocationButton.setOnClickListener(this);

        eligibleText = findViewById(R.id.eligibleLabel);

        petRegToggle = findViewById(R.id.petRegToggle);
        petRegToggle.setOnCheckedChangeListener(this);
        petPreToggle = findViewById(R.id.petPreToggle);
        petPreToggle.setOnCheckedChangeListener(this);
        dieselToggle = findViewById(R.id.dieselToggle);
        dieselToggle.setOnCheckedChangeListener(this);

        expandHeroButton = findViewById(R.id.expand_hero_button);
        expandHeroButton.setOnClickListener(this);

        locationList = new ArrayList<>();
        locationSpinner = findViewById(R.id.locationSpinner);
        locationSpinner.setOnItemSelectedListener(this);
        // locationList is still empty here, so the spinner starts disabled and shows the
        // placeholder row.
        updateSpinner();

        petRegText = findViewById(R.id.petRegText);
        petPreText = findViewById(R.id.petPreText);
        dieselText = findViewById(R.id.dieselText);
        petRegEdit = findViewById(R.id.petRegEdit);
        petPreEdit = findViewById(R.id.petPreEdit);
        dieselEdit = findViewById(R.id.dieselEdit);
        // The edit fields start hidden; the user-record callback reveals them for editors.
        petRegEdit.setVisibility(View.GONE);
        petPreEdit.setVisibility(View.GONE);
        dieselEdit.setVisibility(View.GONE);

        // Reading capture.img and then renaming it to cached.img means only a fresh capture
        // triggers OCR. If the activity is created again, the first open fails and the cached
        // image is shown without reprocessing.
        datapath = getFilesDir() + "/tesseract/";
        try {
            FileInputStream ins = openFileInput("capture.img");
            srcImage = BitmapFactory.decodeStream(ins);
            ins.close();

            File imgFile = getFileStreamPath("capture.img");
            imgFile.renameTo(getFileStreamPath("cached.img"));

            imageView = findViewById(R.id.imageView2);
            setHeroImage(srcImage);

            // OCR runs in the background; its onPostExecute fills the price fields and collapses
            // the hero image.
            ProcessCaptureTask processTask = new ProcessCaptureTask();
            processTask.execute();
        } catch (IOException e1) {
            try {
                FileInputStream ins = openFileInput("cached.img");
                srcImage = BitmapFactory.decodeStream(ins);
                ins.close();

                imageView = findViewById(R.id.imageView2);
                setHeroImage(srcImage);
            } catch (IOException e2) {
                // Don't know what to do
            }
        }

        // Starts the location lookup; if permission is not yet held, this requests it and the
        // permission callback calls back here.
        onLocationReady();
    }

    /**
     * Finds the user's position and starts both sources of nearby stations. With no cached fix, a
     * single GPS update is requested and onLocationChanged continues from there. With a fix, a
     * Places client asks for the current place, whose candidates arrive in onResult, and a GeoFire
     * query loads stations already in the database.
     */
    public void onLocationReady() {
        if (getMapPermission()) {
            //noinspection MissingPermission
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Providers are tried from GPS to network to passive; getLastKnownLocation returns
                // null when a provider has no cached fix.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if (location == null) {
                    //noinspection MissingPermission
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    locationFallenBack = false;
                } else {
                    locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // enableAutoManage ties connecting and disconnecting the client to this
                    // activity's lifecycle, and connection failures go to onConnectionFailed.
                    googleApiClient = new GoogleApiClient
                            .Builder(this)
                            .addApi(Places.PLACE_DETECTION_API)
                            .enableAutoManage(this, this)
                            .build();

                    //noinspection MissingPermission
                    PendingResult<PlaceLikelihoodBuffer> placeResult = Places.PlaceDetectionApi
                            .getCurrentPlace(googleApiClient, null);
                    placeResult.setResultCallback(this);
                    loadKnownNearbyLocations();
                }
            }
        }
    }

    /**
     * Receives the single update requested in onLocationReady and runs the same Places and GeoFire
     * lookups with it. A null location asks once more through the network provider, which again
     * lands here. A SecurityException from the Places call is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            try {
                locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleApiClient = new GoogleApiClient
                        .Builder(this)
                        .addApi(Places.PLACE_DETECTION_API)
                        .enableAutoManage(this, this)
                        .build();

                PendingResult<PlaceLikelihoodBuffer> placeResult = Places.PlaceDetectionApi
                        .getCurrentPlace(googleApiClient, null);
                placeResult.setResultCallback(this);
                loadKnownNearbyLocations();

            } catch (SecurityException e) {
                // ignore
            }
        } else {
            // The braceless permission check is the body of the getMapPermission condition, so the
            // retry only runs when permission is already held.
            if (getMapPermission())
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //noinspection MissingPermission
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Asks for both location permissions, with request code 0, when fine location is missing.
     * Otherwise it records the grant and continues straight into onLocationReady.
     */
    public void requestMapPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            locationPermission = true;
            onLocationReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is fine location given the order of the
        // requested array. A denial leaves locationPermission false, so the next getMapPermission
        // call asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermission = true;
            onLocationReady();
        } else {
            locationPermission = false;
        }
    }

    /**
     * Returns the cached grant. When it is false, this starts a request and returns false, so
     * callers stop and rely on the permission callback to retry.
     */
    public boolean getMapPermission() {
        if (locationPermission) {
            return true;
        } else {
            requestMapPermission();
            return false;
        }
    }

    /**
     * Handles the Places current-place candidates: each one typed as a gas station is checked
     * against known stations, with brand 0. The buffer is released afterwards, as Places result
     * buffers hold resources until released.
     */
    @Override
    public void onResult(@NonNull PlaceLikelihoodBuffer placeLikelihoods) {
        for (PlaceLikelihood placeLikelihood : placeLikelihoods) {
            Place place = placeLikelihood.getPlace();

            List<Integer> placeTypes = place.getPlaceTypes();

            if (placeTypes.contains(Place.TYPE_GAS_STATION)) {
                String name = place.getName().toString();

                checkIfPlaceKnown(name, 0, place.getLatLng(), place.getId());
            }
        }
        placeLikelihoods.release();
    }

    /**
     * Shows eligibility for the chosen row. Rows without a locationMap entry, such as the
     * placeholder, leave the label unchanged. An isEligible of -1 shows the negative label; any
     * other value shows the positive one.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (locationMap.containsKey(i)) {
            FuelLocation location = locationKeyMap.get(locationMap.get(i));
            if (location.isEligible() == -1) {
                eligibleText.setTextColor(getResources().getColor(R.color.colorNegativeText));
                eligibleText.setText(R.string.locationIneligibleLabel);
            } else {
                eligibleText.setTextColor(getResources().getColor(R.color.colorPositiveText));
                eligibleText.setText(R.string.locationEligibleLabel);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Checking a toggle strikes through and greys both the text and edit field of that fuel to
     * mark it excluded. Unchecking clears the strike bit with a mask and sets the tertiary text
     * colour. Other paint flags are kept, because only the strike bit is OR-ed in or masked out.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.petRegToggle:
                if (b) {
                    petRegText.setPaintFlags(petRegText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petRegText.setTextColor(Color.LTGRAY);
                    petRegEdit.setPaintFlags(petRegEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petRegEdit.setTextColor(Color.LTGRAY);
                } else {
                    petRegText.setPaintFlags(petRegText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    petRegText.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                    petRegEdit.setPaintFlags(petRegEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    petRegEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
            case R.id.petPreToggle:
                if (b) {
                    petPreText.setPaintFlags(petPreText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petPreText.setTextColor(Color.LTGRAY);
                    petPreEdit.setPaintFlags(petPreEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    petPreEdit.setTextColor(Color.LTGRAY);
                } else {
                    petPreText.setPaintFlags(petPreText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    petPreText.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                    petPreEdit.setPaintFlags(petPreEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    petPreEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
            case R.id.dieselToggle:
                if (b) {
                    dieselText.setPaintFlags(dieselText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dieselText.setTextColor(Color.LTGRAY);
                    dieselEdit.setPaintFlags(dieselEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dieselEdit.setTextColor(Color.LTGRAY);
                } else {
                    dieselText.setPaintFlags(dieselText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    dieselText.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                    dieselEdit.setPaintFlags(dieselEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    dieselEdit.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
                }
                break;
        }
    }
    /**
     * Shows the image and computes the two hero heights from the screen metrics. Full height is
     * the image scaled to screen width, capped at screen height. Collapsed height is half the
     * screen width, capped at the image height. Example: a 1000x2000 image on a 1080x1920 screen
     * scales to 2160, is capped to 1920, and collapses to 540. The state flag is reset to full.
     */
    public void setHeroImage(Bitmap image) {
        imageView.setImageBitmap(image);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;

        heroFullHeight = Math.min((int) (image.getHeight() * (screenWidth / image.getWidth())), (int) screenHeight);
        heroCollapsedHeight = Math.min((int) (screenWidth * 0.5), image.getHeight());

        heroFullSize = true;
    }

    /**
     * Returns to the camera screen and finishes this one, so it is removed from the back stack.
     */
    public void backToCapture() {
        Intent i = new Intent(this, CaptureActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Returns to the map screen and finishes this activity.
     */
    public void backToMap() {
        Intent i = new Intent(this, MapsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Routes the four buttons: recapture, expand or collapse the photo, submit, and pick a new
     * location with the Places picker, whose result returns through onActivityResult. Play
     * services errors while building the picker are only printed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button3:
                backToCapture();
                break;
            case R.id.expand_hero_button:
                toggleHeroFullSize();
                break;
            case R.id.submitButton:
                submitPriceUpdate();
                break;
            case R.id.newLocationButton:
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Only a successful place-picker result is handled; a cancelled picker leaves the station list
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                onNewLocationResult(place);
            }
        }
    }

    /**
     * Accepts a place chosen in the picker. The place counts as a petrol station if any of its
     * types is the gas-station type. Otherwise the user must confirm it in a dialog before it is
     * added, and answering no drops it.
     */
    public void onNewLocationResult(Place place) {
        final String name = place.getName().toString();
        final LatLng latLng = place.getLatLng();
        final String gId = place.getId();

        boolean isPetrolStation = false;

        List<Integer> placeTypes = place.getPlaceTypes();
        for (Integer type : placeTypes) {
            // OR-ing across all types means one match is enough; the loop does not stop early.
            isPetrolStation |= type == Place.TYPE_GAS_STATION;
        }

        if (!isPetrolStation) {
            // This isn't a petrol station; check with the user to make sure they actually want to add it

            new AlertDialog.Builder(this)
                    .setTitle("Confirm new location")
                    .setMessage("Are you sure that '"+name+"' is the correct location?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkIfPlaceKnown(name, 0, latLng, gId);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancelled
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            checkIfPlaceKnown(name, 0, latLng, gId);
        }
    }

    /**
     * Adds or selects a station by its Places id. A station already in locationKeyMap is just
     * selected in the spinner. Otherwise a persistent listener on its database record is attached
     * and a local row is added through addNewPlace. The listener's callback arrives later, so the
     * row already exists when a stored record updates it through nearbyLocationUpdated. A missing
     * record yields null, which nearbyLocationUpdated ignores.
     */
    public void checkIfPlaceKnown(String name, int brandId, LatLng latLng, final String gId) {
        if (locationKeyMap.containsKey(gId)) {
            if (invertedLocationMap.containsKey(gId)) {
                int listIndex = invertedLocationMap.get(gId);

                locationSpinner.setSelection(listIndex);
            }
        } else {
            DatabaseReference locationRef = firedatabase.getReference("locations/"+gId);
            locationRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    nearbyLocationUpdated(dataSnapshot.getValue(FuelLocation.class));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            addNewPlace(name, brandId, latLng, gId);
        }
    }

    /**
     * Creates a FuelLocation for a place and puts it into the spinner data. A new id is appended
     * at position locationList.size() and recorded in both index maps; for example, with three
     * rows it gets index 3. A known id keeps its position and its row is replaced. The
     * FuelLocation is stored only if none exists for the id, so a record already loaded is not
     * overwritten. The row is then selected.
     */
    public void addNewPlace(String name, int brandId, LatLng latLng, String gId) {
        FuelLocation fuelLocation = new FuelLocation(name, brandId, null, gId, latLng);

        int listIndex = locationList.size();

        if (invertedLocationMap.containsKey(fuelLocation.getGoogleId())) {
            listIndex = invertedLocationMap.get(fuelLocation.getGoogleId());

            locationList.set(listIndex, new Pair<String, Integer>(fuelLocation.getName(), 1));
        } else {
            invertedLocationMap.put(fuelLocation.getGoogleId(), listIndex);
            locationMap.put(listIndex, fuelLocation.getGoogleId());

            locationList.add(new Pair(fuelLocation.getName(), 1));
        }

        if (!locationKeyMap.containsKey(gId)) {
            locationKeyMap.put(fuelLocation.getGoogleId(), fuelLocation);
        }

        updateSpinner();
        locationSpinner.setSelection(listIndex);
    }

    /**
     * Rebuilds the spinner adapter from the current data. An empty list shows the single
     * placeholder row with the spinner disabled; otherwise the real rows are shown and the spinner
     * is enabled. Each call replaces the adapter, so callers that need the selection set or
     * restore it afterwards.
     */
    private void updateSpinner() {
        if (locationList.size() == 0) {
            locationSpinner.setAdapter(new LocationAdapter(this, android.R.layout.simple_spinner_dropdown_item, emptyList));
            locationSpinner.setSelection(0);
            locationSpinner.setEnabled(false);
        }
        else {
            locationSpinner.setAdapter(new LocationAdapter(this, android.R.layout.simple_spinner_dropdown_item, locationList));
            locationSpinner.setEnabled(true);
        }
    }

    /**
     * Animates the hero between its two heights over 500 ms while rotating the expand button 180
     * degrees. On each frame the height animator writes the value into the image view's layout
     * height. setFillAfter keeps the button rotated after its animation ends. heroFullSize flips
     * as soon as the animations are started.
     */
    private void toggleHeroFullSize() {
        RotateAnimation rotation;
        ValueAnimator heightAnim;
        if (heroFullSize) {
            rotation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            heightAnim = ValueAnimator.ofInt(heroFullHeight, heroCollapsedHeight);
        }
        else {
            rotation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            heightAnim = ValueAnimator.ofInt(heroCollapsedHeight, heroFullHeight);
        }
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = value;
                imageView.setLayoutParams(params);
            }
        });
        heightAnim.setDuration(500);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        expandHeroButton.startAnimation(rotation);
        heightAnim.start();

        heroFullSize = !heroFullSize;
    }

    /**
     * Starts submission for the station selected in the spinner. A position with no locationMap
     * entry gives a null key and so a null station, which shows a dialog; an example is the
     * placeholder row at position 0 when no stations are loaded. Otherwise the station's
     * coordinates are written to GeoFire so later radius queries find it. Its current price record
     * is then read once before finishSubmittingPriceUpdate builds the update.
     */
    final void submitPriceUpdate() {
        final FuelLocation selectedLocation = locationKeyMap.get(locationMap.get(locationSpinner.getSelectedItemPosition()));

        if (selectedLocation == null) {
            final AlertDialog submissionFailedDialog = new AlertDialog.Builder(this).create();
            submissionFailedDialog.setTitle("No location selected!");
            submissionFailedDialog.setMessage("You must select a location before submitting");
            submissionFailedDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    submissionFailedDialog.dismiss();
                }
            });
            submissionFailedDialog.show();
        }
        else {
            geoFire.setLocation(selectedLocation.getGoogleId(), new GeoLocation(selectedLocation.latitude, selectedLocation.longitude));

            final DatabaseReference currentPriceRef = firedatabase.getReference("current_prices/"+selectedLocation.getGoogleId());
            currentPriceRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    FuelPrice currentPrice = dataSnapshot.getValue(FuelPrice.class);

                    finishSubmittingPriceUpdate(currentPrice, currentPriceRef, selectedLocation);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("Submit", "loadPost:onCancelled", databaseError.toException());
                }
            });
        }
    }

    /**
     * Builds and writes the price update. fuelPrice collects only the fuels submitted now, while
     * currentPrice merges them into the station's existing current record. A fuel is used when its
     * toggle is unchecked and its field parses to a value above zero. Example: an existing diesel
     * 150 plus a new regular 170 pushes a record holding only regular, and leaves the current
     * record with both.
     */
    public void finishSubmittingPriceUpdate(FuelPrice currentPrice, DatabaseReference currentPriceReference, FuelLocation selectedLocation) {
        FuelPrice fuelPrice;
        long timestamp = System.currentTimeMillis();
        float value;

        boolean emptyUpdate = true;

        fuelPrice = new FuelPrice();

        // With no existing record, the new record doubles as the current one, so both get the same
        // values, and the reference is rebuilt to the same current_prices path.
        if (currentPrice == null) {
            currentPrice = fuelPrice;
            currentPriceReference = firedatabase.getReference("current_prices").child(selectedLocation.getGoogleId());
        }

        try {
            // Editors' EditText fields are read, otherwise the TextViews. An empty or non-numeric
            // field throws NumberFormatException and that fuel is skipped. All three fuels share
            // one timestamp.
            value = editingEnabled ? Float.valueOf(petRegEdit.getText().toString()) : Float.valueOf(petRegText.getText().toString());

            if (!petRegToggle.isChecked() && value > 0) {
                emptyUpdate = false;
                fuelPrice.petrol_regular = value;
                fuelPrice.petrol_regular_ts = timestamp;
                currentPrice.petrol_regular = value;
                currentPrice.petrol_regular_ts = timestamp;
            }
        } catch (NumberFormatException e) {
            // Input field doesn't contain a valid float
        }

        try {
            value = editingEnabled ? Float.valueOf(petPreEdit.getText().toString()) : Float.valueOf(petPreText.getText().toString());

            if (!petPreToggle.isChecked() && value > 0) {
                emptyUpdate = false;
                fuelPrice.petrol_premium = value;
                fuelPrice.petrol_premium_ts = timestamp;
                currentPrice.petrol_premium = value;
                currentPrice.petrol_premium_ts = timestamp;
            }
        } catch (NumberFormatException e) {
            // Input field doesn't contain a valid float
        }

        try {
            value = editingEnabled ? Float.valueOf(dieselEdit.getText().toString()) : Float.valueOf(dieselText.getText().toString());

            if (!dieselToggle.isChecked() && value > 0) {
                emptyUpdate = false;
                fuelPrice.diesel = value;
                fuelPrice.diesel_ts = timestamp;
                currentPrice.diesel = value;
                currentPrice.diesel_ts = timestamp;
            }
        } catch (NumberFormatException e) {
            // Input field doesn't contain a valid float
        }

        // Captured here and handed to the progress task, which passes it to applyBoost to decide
        // the reward.
        int eligibility = selectedLocation.isEligible();

        if (!emptyUpdate) {
            // push creates a uniquely keyed entry under prices, so each submission keeps its own
            // record, while the station's current record is overwritten in place.
            DatabaseReference newPriceRef = pricesRef.push();
            newPriceRef.setValue(fuelPrice);
            currentPriceReference.setValue(currentPrice);

            // latest_price is set to the current record's key, which is the station id, and the
            // whole location is written back under that id.
            selectedLocation.latest_price = currentPriceReference.getKey();

            locationsRef.child(selectedLocation.getGoogleId()).setValue(selectedLocation);

            // The writes are issued without waiting for completion; the progress task waits
            // briefly and then checks the connection flag.
            new SubmitUpdateProgressTask(eligibility).execute();
        }
        else {
            // Price update is empty; give the user the option to cancel price update submission, or try again

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No valid prices!");
            alertDialog.setMessage("You need at least one valid price to submit a price update. Would you like to cancel your price update, or try again?");
            // Try again goes back to the camera and Cancel to the map; both finish this activity.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    backToCapture();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    backToMap();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Queries GeoFire for stored stations within 0.5 of the user's position; GeoFire radii are in
     * kilometres. Each station that enters the area gets a persistent listener on its location
     * record, which feeds nearbyLocationUpdated. Exits, moves, readiness and errors are only
     * logged. The updateSpinner call at the end runs before any query result arrives.
     */
    private void loadKnownNearbyLocations() {
        GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(locationLatLng.latitude, locationLatLng.longitude), 0.5);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                DatabaseReference newLocationRef = firedatabase.getReference("locations/"+key);
                newLocationRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        nearbyLocationUpdated(dataSnapshot.getValue(FuelLocation.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onKeyExited(String key) {
                System.out.println(String.format("Key %s is no longer in the search area", key));
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                System.out.println(String.format("Key %s moved within the search area to [%f,%f]", key, location.latitude, location.longitude));
            }

            @Override
            public void onGeoQueryReady() {
                System.out.println("All initial data has been loaded and events have been fired!");
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                System.err.println("There was an error with this query: " + error);
            }
        });
        updateSpinner();
    }

    /**
     * Merges a station record from the database into the spinner data. If the record already has a
     * current price, a persistent listener on current_prices feeds latestPriceUpdated, using the
     * snapshot key, which is the station id. An existing row keeps its position and is rewritten
     * with status 1. A new row is appended with status -1 and indexed in both maps. The record
     * replaces any FuelLocation held for the id, including one created by addNewPlace.
     */
    public void nearbyLocationUpdated(FuelLocation fuelLocation) {
        if (fuelLocation != null) {
            if (fuelLocation.latest_price != null) {
                DatabaseReference priceRef = firedatabase.getReference("current_prices/" + fuelLocation.getGoogleId());
                priceRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String gId = dataSnapshot.getKey();
                        latestPriceUpdated(gId, dataSnapshot.getValue(FuelPrice.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            int listIndex = locationList.size();

            if (invertedLocationMap.containsKey(fuelLocation.getGoogleId())) {
                listIndex = invertedLocationMap.get(fuelLocation.getGoogleId());

                locationList.set(listIndex, new Pair<String, Integer>(fuelLocation.getName(), 1));
            } else {
                invertedLocationMap.put(fuelLocation.getGoogleId(), listIndex);
                locationMap.put(listIndex, fuelLocation.getGoogleId());

                locationList.add(new Pair(fuelLocation.getName(), -1));
            }

            locationKeyMap.put(fuelLocation.getGoogleId(), fuelLocation);

            updateSpinner();
        }
    }

    /**
     * Stores a station's current price for the OCR averages and updates its eligibility. Null
     * prices and ids not in locationKeyMap are ignored. When setEligibility returns true, the
     * row's status becomes isEligible() and the spinner is rebuilt. The selection is saved
     * beforehand and restored afterwards, because the rebuild installs a new adapter.
     */
    public void latestPriceUpdated(String gId, FuelPrice price) {
        if (price != null && locationKeyMap.containsKey(gId)) {
            locationPriceMap.put(gId, price);

            FuelLocation location = locationKeyMap.get(gId);

            if (location.setEligibility(price)) {
                int listIndex = locationSpinner.getSelectedItemPosition();
                locationList.set(invertedLocationMap.get(gId), new Pair<>(location.getName(), location.isEligible()));
                updateSpinner();
                locationSpinner.setSelection(listIndex);
            }
        }
    }

    /**
     * Decides the reward after a submission. An eligibility of -1 gets a plain thank-you.
     * Otherwise the user record is read once. Premium users and a missing record also get the
     * thank-you. Other users get 2 more days if daysLeft is already 7 or more, else 7 more days,
     * and the record is written back. Example: 10 days left gives 2 days; 3 days left gives 7. If
     * the read is cancelled, no dialog appears.
     */
    public void applyBoost(int eligibility) {
        if (eligibility == -1) {
            // This isn't a priority update - the user isn't rewarded for submitting non-priority updates

            confirmSubmission("Thank you for your submission!");
        }
        else {
            // Reward a priority update submission by extending the user's premium status, unless they are already premium

            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    MFCUser user = dataSnapshot.getValue(MFCUser.class);

                    if (user != null) {
                        if (user.getPremium()) {
                            confirmSubmission("Thank you for your submission!");
                        }
                        else {
                            int boostedDaysLeft = user.daysLeft();

                            if (boostedDaysLeft >= 7) {
                                user.addDays(2);
                                userRef.setValue(user);
                                confirmSubmission("As a reward for your price update submission, your account has been given premium status for an additional 2 days!");
                            } else {
                                user.addDays(7);
                                userRef.setValue(user);
                                confirmSubmission("As a reward for your price update submission, your account has been given premium status for an additional 7 days!");
                            }
                        }
                    }
                    else {
                        confirmSubmission("Thank you for your submission!");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Tracks the database connection flag and shows a toast only on a transition: regained after a
     * loss, or lost after being connected. stillConnected starts true, so the first connected
     * event is silent. SubmitUpdateProgressTask reads the flag to choose between the reward and
     * the failure dialog.
     */
    private ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            boolean connected = dataSnapshot.getValue(Boolean.class);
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

    boolean stillConnected = true;

    /**
     * Detaching here and re-attaching in onResume keeps the connection listener registered only
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        if (connectionRef != null)
            connectionRef.removeEventListener(connectionListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (connectionRef != null)
            connectionRef.addValueEventListener(connectionListener);
        super.onResume();
    }

    /**
     * Shows a non-cancellable thank-you dialog whose single button dismisses it and returns to the
     * map.
     */
    private void confirmSubmission(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Thank you!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        backToMap();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs OCR on the capture image in the background and turns the result into price fields.
     * Progress messages go through publishProgress as one-element string arrays. The result maps
     * OCRDecoder fuel constants to decoded numbers, and onPostExecute treats an empty map as
     * failure.
     */
    final class ProcessCaptureTask extends AsyncTask<Void, String[], HashMap<Integer, OCRDecoder.Number>> {
        private ProgressDialog dialog;
        /**
         * Set by processCapture when recognition times out, is interrupted or throws; it stops the
         * iteration and skips ending the engine.
         */
        private boolean timeout;

        public ProcessCaptureTask() {
            dialog = new ProgressDialog(ReviewCaptureActivity.this);
            timeout = false;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user; onPostExecute dismisses it when OCR
            // completes.
            dialog.setCancelable(false);
            dialog.setMessage("Processing image...");
            dialog.show();
        }

        /**
         * Runs off the main thread, so no views are touched here; the engine is ended only after
         * processCapture has finished with the result iterator.
         */
        protected HashMap<Integer, OCRDecoder.Number> doInBackground(Void... unused) {
            HashMap<Integer, OCRDecoder.Number> prices = processCapture();
            // The engine is freed once read; after a timeout its recognition may still be running.
            if (!timeout) tesseractAPI.end();
            return prices;
        }

        @Override
        protected void onProgressUpdate(String[]... lines) {
            String[] message = lines[0];

            if (message[0] != null)
                dialog.setMessage(message[0]);
        }

        @Override
        protected void onPostExecute(HashMap<Integer, OCRDecoder.Number> numbers) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (numbers.size() == 0) {
                toggleHeroFullSize();

                AlertDialog dialog = new AlertDialog.Builder(ReviewCaptureActivity.this).create();
                dialog.setTitle("Price extraction failed!");
                dialog.setMessage("Sorry, we were unable to extract any prices from that image.\nMake sure the price board is well lit, aligned with the camera, and occupying the majority of the photo.\nWould you like to try again?");
                // Try again goes back to the camera and Cancel to the map.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backToCapture();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backToMap();
                    }
                });

                dialog.show();
            }
            else {
                float price;

                // Averages each fuel over the known nearby current prices, counting only values
                // above zero; with no sample, a fixed fallback is used. Example: nearby regular
                // prices of 170 and 180 average to 175. Each average is passed to guessNumber
                // together with that fuel's OCR result.
                float avgPetrolRegular = 0;
                int countPetrolRegular = 0;
                float avgPetrolPremium = 0;
                int countPetrolPremium = 0;
                float avgDiesel = 0;
                int countDiesel = 0;

                for (FuelPrice fuelPrice : locationPriceMap.values()) {
                    if (fuelPrice.getPetrol_regular() > 0) {
                        countPetrolRegular++;
                        avgPetrolRegular += fuelPrice.getPetrol_regular();
                    }

                    if (fuelPrice.getPetrol_premium() > 0) {
                        countPetrolPremium++;
                        avgPetrolPremium += fuelPrice.getPetrol_premium();
                    }

                    if (fuelPrice.getDiesel() > 0) {
                        countDiesel++;
                        avgDiesel += fuelPrice.getDiesel();
                    }
                }

                if (countPetrolRegular > 0)
                    avgPetrolRegular = avgPetrolRegular / countPetrolRegular;
                else
                    avgPetrolRegular = 175f;
                if (countPetrolPremium > 0)
                    avgPetrolPremium = avgPetrolPremium / countPetrolPremium;
                else
                    avgPetrolPremium = 190f;
                if (countDiesel > 0)
                    avgDiesel = avgDiesel / countDiesel;
                else
                    avgDiesel = 100f;

                // A fuel whose key is missing, or whose guess is not above zero, gets its toggle
                // checked. Through onCheckedChanged this strikes the fuel through and excludes it
                // from submission. Otherwise the price fills both the text and the edit field.
                if (numbers.containsKey(OCRDecoder.PETROL_REGULAR)) {
                    price = OCRDecoder.guessNumber(numbers.get(OCRDecoder.PETROL_REGULAR), avgPetrolRegular);
                    if (price > 0) {
                        petRegText.setText(String.valueOf(price));
                        petRegEdit.setText(String.valueOf(price));
                    }
                    else {
                        petRegToggle.setChecked(true);
                    }
                }
                else {
                    petRegToggle.setChecked(true);
                }
                if (numbers.containsKey(OCRDecoder.PETROL_PREMIUM)) {
                    price = OCRDecoder.guessNumber(numbers.get(OCRDecoder.PETROL_PREMIUM), avgPetrolPremium);
                    if (price > 0) {
                        petPreText.setText(String.valueOf(price));
                        petPreEdit.setText(String.valueOf(price));
                    }
                    else {
                        petPreToggle.setChecked(true);
                    }
                }
                else {
                    petPreToggle.setChecked(true);
                }
                if (numbers.containsKey(OCRDecoder.DIESEL)) {
                    price = OCRDecoder.guessNumber(numbers.get(OCRDecoder.DIESEL), avgDiesel);
                    if (price > 0) {
                        dieselText.setText(String.valueOf(price));
                        dieselEdit.setText(String.valueOf(price));
                    }
                    else {
                        dieselToggle.setChecked(true);
                    }
                }
                else {
                    dieselToggle.setChecked(true);
                }

                toggleHeroFullSize();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        /**
         * Prepares Tesseract, binarises the image and reads it line by line into OCRDecoder.
         * Recognition is limited to digits, the dot and Latin letters. Returns an empty map when
         * there is no image, when recognition timed out or failed, or when a line yields no text.
         */
        private HashMap<Integer, OCRDecoder.Number> processCapture() {
            File dir = new File(datapath + "tessdata");
            // The braceless ifs nest, so copyFile runs here only when the directory was missing
            // and mkdirs succeeded; the next check covers a directory that exists without the
            // file.
            if(!dir.exists())
                if (dir.mkdirs())
                    copyFile();
            if (dir.exists()) {
                String dataFilePath= datapath + "tessdata/" + language + ".traineddata";
                File dataFile = new File (dataFilePath);
                if (!dataFile.exists())
                    copyFile();
            }

            // Tesseract is initialised with the parent of the tessdata folder, not with tessdata
            // itself.
            tesseractAPI = new TessBaseAPI();
            tesseractAPI.init(datapath, language);
            tesseractAPI.setVariable("tessedit_char_whitelist", "0123456789.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

            if (srcImage != null) {
                // A mutable copy receives the binarised pixels, leaving srcImage as it is
                // displayed.
                Bitmap image = srcImage.copy(srcImage.getConfig(), true);

                Mat src = new Mat();
                Mat gray = new Mat();
                Mat dst = new Mat();
                Mat bin = new Mat();
                Utils.bitmapToMat(image, src);
                // Converts to gray, applies a 5x5 box blur, then Otsu thresholding to black and
                // white. With THRESH_OTSU, the threshold argument 0 is replaced by the computed
                // threshold.
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
                Imgproc.blur(gray, dst, new Size(5.0,5.0));
                Imgproc.threshold(dst, bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
                Utils.matToBitmap(bin, image);

                tesseractAPI.setImage(image);

                publishProgress(new String[]{"Extracting prices..."});

                // getUTF8Text runs on a separate thread so it can be bounded by the 20-second wait
                // below. Only its effect of running recognition is used; the returned text is
                // discarded.
                ExecutorService service = Executors.newCachedThreadPool();
                final Callable<String> task = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return tesseractAPI.getUTF8Text();
                    }
                };

                final Future<String> future = service.submit(task);

                try {
                    // A timeout, an interruption or an exception from the task sets timeout.
                    // cancel(true) in finally interrupts the worker if it is still running and has
                    // no effect once it has completed.
                    future.get(20, TimeUnit.SECONDS);
                } catch (TimeoutException |InterruptedException | ExecutionException ex) {
                    timeout = true;
                } finally {
                    future.cancel(true);
                }

                if (!timeout) {
                    // The iterator is walked at three levels, lines, words and symbols, over one
                    // shared position, so advancing at a lower level moves the position the higher
                    // levels continue from.
                    ResultIterator it = tesseractAPI.getResultIterator();
                    int level = TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE;
                    int subLevel = TessBaseAPI.PageIteratorLevel.RIL_WORD;
                    int subsubLevel = TessBaseAPI.PageIteratorLevel.RIL_SYMBOL;

                    OCRDecoder decoder = new OCRDecoder();

                    publishProgress(new String[]{"Analysing data..."});

                    it.begin();
                    while (true) {
                        // A null line text returns an empty map at once, discarding anything
                        // already decoded.
                        String line = it.getUTF8Text(level);
                        if (line == null)
                            // There was no detected text
                            return new HashMap<>();

                        while (true) {
                            String chunk = it.getUTF8Text(subLevel);
                            boolean rowComplete = true;

                            if (chunk != null) {
                                it.confidence(subLevel);

                                // The word is stripped from the front of the remaining line text
                                // to find where the row ends. Example: line "Diesel 1.759\n" with
                                // chunk "Diesel" leaves "1.759\n", so the row continues; the next
                                // chunk "1.759" leaves "\n", so rowComplete becomes true.
                                if (line.startsWith(chunk)) {
                                    line = line.substring(chunk.length());

                                    if (line.charAt(0) == ' ')
                                        line = line.substring(1);

                                    rowComplete = line.charAt(0) == '\n';

                                    int index = 0;
                                    while (true) {
                                        // Every candidate for the current symbol is passed to the
                                        // decoder with its confidence, using only the first
                                        // character of each candidate string.
                                        List<Pair<String, Double>> choices = it.getChoicesAndConfidence(subsubLevel);
                                        char[] symbols = new char[choices.size()];
                                        double[] probabilities = new double[choices.size()];
                                        int cIndex = 0;
                                        for (Pair<String, Double> choice : choices) {
                                            symbols[cIndex] = choice.first.charAt(0);
                                            probabilities[cIndex++] = choice.second;
                                        }

                                        decoder.newSymbol(symbols, probabilities);
                                        index++;

                                        // Stop once the chunk's symbols are consumed, before advancing the iterator
                                        if (!timeout && index < chunk.length() && it.next(subsubLevel)) {
                                            continue;
                                        }

                                        break;
                                    }
                                }

                                // endChunk runs after every non-null word, including one that did
                                // not match the front of the line, in which case no symbols were
                                // fed for it.
                                decoder.endChunk();
                            }

                            // A row ends when the word was the last on its line, there is no next
                            // word, or a timeout occurred; endLine closes it in the decoder before
                            // the next line is read.
                            if (timeout || rowComplete || !it.next(subLevel)) {
                                decoder.endLine();
                                break;
                            }
                        }
                        if (timeout || !it.next(level)) {
                            break;
                        }
                    }

                    // The decoded prices are keyed by fuel constants such as
                    // OCRDecoder.PETROL_REGULAR, which onPostExecute looks up.
                    return decoder.getPrices();
                }
            }

            return new HashMap<>();
        }
    }

    /**
     * After the writes are issued, shows a non-cancellable indeterminate dialog for three seconds.
     * It then rewards the user if the connection flag is still set, or offers to resubmit or
     * close.
     */
    final class SubmitUpdateProgressTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private int eligibility;

        public SubmitUpdateProgressTask(int eligibility) {
            this.eligibility = eligibility;

            dialog = new ProgressDialog(ReviewCaptureActivity.this);
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitle("Submitting...");
            dialog.setMessage("Please wait...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return pauseBriefly();
        }

        /**
         * Sleeps on the background thread; an interrupt cuts the wait short and is only printed.
         */
        private Void pauseBriefly() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void unused) {
            dialog.dismiss();

            // Try Again reruns submitPriceUpdate with the current spinner selection; Cancel
            // finishes the activity without opening the map.
            if (stillConnected) {
                applyBoost(eligibility);
            }
            else {
                final AlertDialog alertDialog = new AlertDialog.Builder(ReviewCaptureActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("Submission failed");
                alertDialog.setMessage("There was a problem submitting your price update. Would you like to try again?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        submitPriceUpdate();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        ReviewCaptureActivity.this.finish();
                    }
                });
                alertDialog.show();
            }
        }
    }
}
