package com.calvidex.myfuelcheckrelease;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * Map screen that shows nearby fuel locations as markers coloured by relative price. Firebase
 * callbacks, location callbacks and map callbacks all update the shared caches below.
 */
public class MapsActivity extends AppCompatActivity implements LocationListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    FirebaseDatabase firedatabase;
    private GoogleMap map;
    private MapFragment mapFrag;
    private GeoFire geoFire;
    private GeoQuery geoQuery;
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    private DatabaseReference connectionRef;

    private IconGenerator iconGenerator;
    private RadioGroup fuelTypeGroup;
    private RadioButton fuelTypePetrolRegular;
    private RadioButton fuelTypePetrolPremium;
    private RadioButton fuelTypeDiesel;

    private Button openMenuButton;
    private ImageButton closeMenuButton;
    private LinearLayout menu;

    private RelativeLayout mainLayout;

    // Manage permission to access user location
    private boolean locationPermission = false;

    // Manage which fuel type is currently to be displayed (0 regular, 1 premium, 2 diesel)
    private int fuelType = 0;

    // Data storage structures
    HashMap<String,Boolean> newLocations = new HashMap<>();
    /**
     * Keyed by the location's Google ID. Each location maps to its details.
     */
    HashMap<String,FuelLocation> locationDictionary = new HashMap<>();
    HashMap<String,FuelPrice> priceDictionary = new HashMap<>();
    private HashMap<String,DatabaseReference> locationReferenceDictionary = new HashMap<>();
    HashMap<String,DatabaseReference> priceReferenceDictionary = new HashMap<>();
    /**
     * Keyed by Google ID. Any key here without cached location data is skipped when markers are
     * recoloured.
     */
    HashMap<String,Marker> markerDictionary = new HashMap<>();

    // Internal control flags
    int newLocationQueueSize = 0;
    boolean newLocationsReady = false;
    boolean newLocationsAdded = false;
    boolean pricesAreFresh = true;
    private double priceMean = 0.0;
    private double priceDev = 0.0;
    private LocationManager locationManager;
    private String lastRequestedLocationProvider = null;
    boolean stillConnected = true;

    // For showing advertisement
    private AdView adView = null;
    private MFCUser userdata;

    // Temporarily holds the selected location marker during price editing
    Marker selectedMarker = null;

    /**
     * Bind markers to locations on the map.
     *
     * Checks marker and creation status.
     * Recalculates the price tier colour of the markers when prices change.
     * Bind a listener to price changes, so markers can be notified of updated prices.
     */
    public ValueEventListener priceUpdateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Get key
            String key = snapshot.getKey();
            // Read in the data
            FuelPrice nextPrice = snapshot.getValue(FuelPrice.class);
            if (nextPrice != null) {
                // Update the data in the cache
                priceDictionary.put(key, nextPrice);
                pricesAreFresh = false;
            }
            // If the marker preparation isn't done
            if (!markerDictionary.containsKey(key)) {
                // A new price has been retrieved
                newLocationQueueSize--;
                addLocationToMap(key, locationDictionary.get(key));
            }

            // If the locations are all retrieved
            if (newLocationQueueSize == 0 && newLocationsReady) {
                addNewLocations();
            }

            // Process and display values
            if (!pricesAreFresh) {
                calculatePriceStatistics();
                updateMarkerColours();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Bind prices to location markers.
     *
     * Retrieve price data associated with a location
     * Bind a listener to this price so it can be updated if required
     */
    public ValueEventListener locationUpdateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            FuelLocation nextLocation = snapshot.getValue(FuelLocation.class);
            String key = snapshot.getKey();

            if (nextLocation != null) {
                // This map is keyed by Google ID, while the price references and addLocationToMap
                // use the database key. Lookups only line up when the two are equal.
                locationDictionary.put(nextLocation.getGoogleId(), nextLocation);

                // If this is the first we've seen of this location
                if (!priceReferenceDictionary.containsKey(key)) {
                    // Attach a listener to get its prices
                    DatabaseReference priceRef = firedatabase.getReference("current_prices/" + key);
                    priceReferenceDictionary.put(key, priceRef);
                    // The same listener instance serves every location. The snapshot key tells it
                    // which location changed.
                    priceRef.addValueEventListener(priceUpdateListener);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Set up the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Get reference to main layout for displaying ads
        mainLayout = findViewById(R.id.maps_main_layout);

        // Connect to the database
        firedatabase = FirebaseDatabase.getInstance();
        geoFire = new GeoFire(firedatabase.getReference("geofire"));
        // ".info/connected" is Firebase's built-in path that reports whether this client currently
        // has a connection to the database. onResume attaches the listener.
        connectionRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        // Bind to the fuel type radio buttons
        fuelTypeGroup = findViewById(R.id.fuelTypeRadioGroup);
        // The listener is attached before the default button is checked, so the initial selection
        // also runs onCheckedChanged.
        fuelTypeGroup.setOnCheckedChangeListener(this);
        fuelTypePetrolRegular = findViewById(R.id.fuelTypePetrolRegular);
        fuelTypePetrolPremium = findViewById(R.id.fuelTypePetrolPremium);
        fuelTypeDiesel = findViewById(R.id.fuelTypeDiesel);
        // Set initial fuel type display
        fuelTypePetrolRegular.setChecked(true);

        mapFrag = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
        mapFrag.getMapAsync(this);

        // Bind menu buttons
        ImageButton capture_button = findViewById(R.id.capture_button);
        capture_button.setOnClickListener(this);

        ImageButton settings_button = findViewById(R.id.settings_button);
        settings_button.setOnClickListener(this);

        openMenuButton = findViewById(R.id.openMenuButton);
        openMenuButton.setOnClickListener(this);

        closeMenuButton = findViewById(R.id.closeMenuButton);
        closeMenuButton.setOnClickListener(this);

        ImageButton credits_button = findViewById(R.id.credits_button);
        credits_button.setOnClickListener(this);

        ImageButton help_button = findViewById(R.id.help_button);
        help_button.setOnClickListener(this);

        menu = findViewById(R.id.menu_layout);

        // Load the user data
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            userRef = firedatabase.getReference("users/" + currentUser.getUid());

            userRef.addValueEventListener(userListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    MFCUser user = snapshot.getValue(MFCUser.class);
                    if (user != null) {
                        userdata = user;
                        // Checking a button fires onCheckedChanged, which sets fuelType and
                        // recolours the markers. Codes outside 0 to 2 leave the current choice in
                        // place.
                        switch (userdata.defaultFuelType) {
                            case 0:
                                fuelTypePetrolRegular.setChecked(true);
                                break;
                            case 1:
                                fuelTypePetrolPremium.setChecked(true);
                                break;
                            case 2:
                                fuelTypeDiesel.setChecked(true);
                                break;
                            default:
                                break;
                        }
                        setupAds();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Switch to the price capture activity.
     */
    public void switchToCapture() {
        Intent capture = new Intent(this, CaptureActivity.class);
        startActivity(capture);
        // Stop listening for connection changes and pause ads
        onPause();
    }

    /**
     * Switch to the settings screen.
     */
    public void openSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Switch to the credits screen.
     */
    public void openCredits() {
        Intent credits = new Intent(this, CreditsActivity.class);
        startActivity(credits);
    }

    /**
     * Switch to the help screen.
     */
    public void openHelp() {
        Intent help = new Intent(this, HelpActivity.class);
        startActivity(help);
    }

    /**
     * Switch UI from standby mode to showing the menu.
     */
    public void openMenu() {
        openMenuButton.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
    }

    /**
     * Switch UI from showing the menu to standby mode.
     */
    public void closeMenu() {
        openMenuButton.setVisibility(View.VISIBLE);
        menu.setVisibility(View.GONE);
    }

    /**
     * Opens the price edit mode.
     * @param locationID Google ID string for the location to update
     */
    public void openPriceEdit(String locationID) {

        // Close the info window
        if (selectedMarker != null) {
            // The window is hidden before leaving, so it isn't still open on this marker when the
            // user returns.
            selectedMarker.hideInfoWindow();
        }
        // Start edit activity
        Intent priceEdit = new Intent(this, PriceEditActivity.class);
        // The location ID is sent under this extra name.
        priceEdit.putExtra("locationID", locationID);
        startActivity(priceEdit);
    }

    /**
     * Handle user interaction with the UI.
     * @param view The UI element interacted with.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.capture_button:
                switchToCapture();
                break;
            case R.id.settings_button:
                openSettings();
                break;
            case R.id.help_button:
                openHelp();
                break;
            case R.id.openMenuButton:
                openMenu();
                break;
            case R.id.closeMenuButton:
                closeMenu();
                break;
            case R.id.credits_button:
                openCredits();
                break;
            default:
        }
    }

    /**
     * Initialise map UI.
     * @param gMap The Google Maps instance associated with the activity's UI
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        // Setup the map
        map = gMap;
        map.setInfoWindowAdapter(new FuelPriceInfoWindowAdapter());
        map.setOnInfoWindowClickListener(this);

        // Template for creating a map icon with text
        iconGenerator = new IconGenerator(this);
        iconGenerator.setTextAppearance(R.style.mapMarkerText);
        setMapLocation();
    }

    /**
     * Handle the request to use the user's location.
     */
    public void requestMapPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            // Prompt the user for a permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        } else {
            // Record that we have permission and update map position
            locationPermission = true;
            setMapLocation();
        }
    }

    /**
     * Respond to user permission decision.
     * The result gets added to an int array.  If the option selected is "Allow",
     * the first element of the array contains value 0.
     * @param requestCode The request code.
     * @param permissions Complete list of permissions asked.
     * @param grantResults The granted permissions.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int grantResults[]) {
        // Only the first result, fine location, decides. An empty array means the request was
        // cancelled and is treated as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermission = true;
            setMapLocation();
        } else {
            locationPermission = false;
        }
    }

    /**
     * Check whether we have permission to see the user's location.
     * @return True if the map has permission from the user to show their location.
     */
    public boolean getMapPermission() {
        if (locationPermission) {
            return true;
        }
        // When permission is already granted, requestMapPermission sets the flag and re-enters
        // setMapLocation, which then passes this check. Otherwise setMapLocation runs again from
        // onRequestPermissionsResult once the user allows it.
        requestMapPermission();
        return false;
    }

    /**
     * Ensure that the map can show the user's location.
     */
    public void setMapLocation() {
        if (getMapPermission()) {
            // Check the user's permission
            if ((ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                // Display blue-dot
                map.setMyLocationEnabled(true);
                // Make button jump to user's location
                map.setOnMyLocationButtonClickListener(this);

                // Get user's location manager
                // The listener will be triggered using onLocationChanged call-back
                locationManager = (LocationManager) getSystemService(
                        Context.LOCATION_SERVICE);

                // Try to get the user's location
                if (locationManager != null) {
                    lastRequestedLocationProvider = LocationManager.GPS_PROVIDER;
                    // Get one update
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    // Feeds the last passive fix in straight away so the camera moves without
                    // waiting for GPS. A null fix here starts the network fallback in
                    // onLocationChanged.
                    onLocationChanged(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                }

                // Set it so when the user moves the map, the markers update
                map.setOnCameraIdleListener(this);
            }
        }
    }

    /**
     * Move camera to a user's new location.
     * @param location A GPS result with the user's location
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            LatLng userPos = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .bearing(0)
                            .target(userPos)
                            .zoom(15)
                            .build()
            );
            map.animateCamera(cam);

            // Add markers to the map
            getNearbyLocations(userPos);
        } else if (lastRequestedLocationProvider == LocationManager.GPS_PROVIDER) {
            // Force the request to use a different locations provider
            if (getMapPermission()) {
                // Check the user's permission
                if ((ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                        || (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    Location nextLocation = this.locationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                    );
                    if (nextLocation != null) {
                        lastRequestedLocationProvider = LocationManager.NETWORK_PROVIDER;
                        onLocationChanged(nextLocation);
                    } else {
                        // Display that GPS is unavailable
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.GPS_off), Toast.LENGTH_LONG);
                        toast.show();

                        // Get one update of location by other means
                        lastRequestedLocationProvider = LocationManager.NETWORK_PROVIDER;
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                    }
                }
            }
        } else {
            // Display that GPS is unavailable
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.GPS_off), Toast.LENGTH_LONG);
            toast.show();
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

    /**
     * Move the camera to current user location.
     *
     * @return True if map location set successful
     */
    @Override
    public boolean onMyLocationButtonClick() {
        try {
            if (this.locationManager != null) {
                lastRequestedLocationProvider = LocationManager.GPS_PROVIDER;
                onLocationChanged(this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            return true;

        } catch(SecurityException e) {
            return false;
        }
    }

    /**
     * Adds markers of nearby locations to the map.
     * Check if markers are shown again as map is moved.
     *
     * @param center current map location
     */
    private synchronized void getNearbyLocations(LatLng center) {
        VisibleRegion visibleAreaOfMap = map.getProjection().getVisibleRegion();
        double leftBound = visibleAreaOfMap.latLngBounds.southwest.longitude;
        double topBound = visibleAreaOfMap.latLngBounds.northeast.latitude;
        double rightBound = visibleAreaOfMap.latLngBounds.northeast.longitude;
        double bottomBound = visibleAreaOfMap.latLngBounds.southwest.latitude;

        // Set radius of elements to display in km
        Location center_loc = new Location("centre");
        center_loc.setLatitude(center.latitude);
        center_loc.setLongitude(center.longitude);
        Location edge_loc = new Location("edge");

        // The radius is the largest distance from the centre to the visible edges, measured along
        // the centre's latitude and longitude. Screen corners can lie beyond it.
        float radius = 0;
        edge_loc.setLatitude(center.latitude);
        edge_loc.setLongitude(leftBound);
        radius = Math.max(center_loc.distanceTo(edge_loc), radius);

        edge_loc.setLatitude(center.latitude);
        edge_loc.setLongitude(rightBound);
        radius = Math.max(center_loc.distanceTo(edge_loc), radius);

        edge_loc.setLatitude(topBound);
        edge_loc.setLongitude(center.longitude);
        radius = Math.max(center_loc.distanceTo(edge_loc), radius);

        edge_loc.setLatitude(bottomBound);
        edge_loc.setLongitude(center.longitude);
        radius = Math.max(center_loc.distanceTo(edge_loc), radius);

        // Radius needs to be converted from m to km
        radius = radius / 1000;

        // Collect points using GeoFire
        // Query the database to find points within the circle reaching the
        // farthest screen edge around the camera focus.
        // Each camera move runs a new query in place of the last. Keys entering the area feed the
        // retrieval queue above.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        geoQuery = geoFire.queryAtLocation(
                new GeoLocation(center.latitude, center.longitude), radius
        );
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                System.out.println(String.format("Key %s entered the search area at [%f,%f]", key, location.latitude, location.longitude));
                // A new key in the area re-arms addNewLocations for the batch that is now loading.
                newLocationsAdded = false;
                newLocationsReady = false;
                // Keys recorded here mark markers to keep. Any marker not seen since the last pass
                // is removed in addNewLocations.
                newLocations.put(key, true);
                // Retrieve the details of the location
                retrieveLocation(key);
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
                newLocationsReady = true;

                // If the locations are all retrieved
                if (newLocationQueueSize == 0) {
                    addNewLocations();
                }
                System.out.println("All initial data has been loaded and events have been fired!");
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                System.err.println("There was an error with this query: " + error);
            }
        });
    }

    /**
     * Add or update location markers.
     */
    private synchronized void addNewLocations() {
        // Cleared first so that price updates arriving later don't start another pass until the
        // next query is ready.
        newLocationsReady = false;
        // Don't repeat yourself
        if (!newLocationsAdded) {
            newLocationsAdded = true;
            LinkedList<String> removeList = new LinkedList<String>();

            // Check each marker to see if it is still near the user
            for (String key : markerDictionary.keySet()) {
                if (!newLocations.containsKey(key)) {
                    // Put it onto the to-remove list
                    removeList.add(key);
                }
            }

            // Remove the locations flagged for removal
            for (String key:
                    removeList) {
                // Remove the marker
                Marker marker = markerDictionary.get(key);
                marker.remove();
                markerDictionary.remove(key);

                // Remove the location and associated data
                locationDictionary.remove(key);
                priceDictionary.remove(key);

                // Remove the listeners
                DatabaseReference locRef = locationReferenceDictionary.remove(key);
                locRef.removeEventListener(locationUpdateListener);
                DatabaseReference priceRef = priceReferenceDictionary.remove(key);
                priceRef.removeEventListener(priceUpdateListener);
            }
            // Emptied so that the next query starts its keep-set from nothing.
            newLocations.clear();
            calculatePriceStatistics();
            updateMarkerColours();
        }
    }

    /**
     * Bind a location to a location marker if isn't already bound to a marker.
     * Add a listener to determine the location data.
     *
     * @param key Unique location identifier
     */
    private synchronized void retrieveLocation(String key) {
        // Counts keys still waiting for their first price callback. addNewLocations only runs once
        // this is back to zero and the query is ready.
        newLocationQueueSize++;
        // If this is the first we've seen of this location
        if (!locationReferenceDictionary.containsKey(key)) {
            // Attach a listener to get its details
            DatabaseReference locationReference = firedatabase.getReference("locations/" + key);
            locationReferenceDictionary.put(key, locationReference);
            locationReference.addValueEventListener(locationUpdateListener);
        } else {
            // A key that already has a location listener won't produce a new first-price callback,
            // so it must not hold the queue open.
            newLocationQueueSize--;
        }
    }

    /**
     * Add a marker for a location to the map, shown with an unknown price
     * until its colour is updated from the price data:
     * green = cheapest in area
     * yellow = cheaper than average
     * orange = above average
     * red = very expensive compared to area
     * blue = unknown price
     *
     * @param key The unique location ID
     * @param newLocation The location to show on the map
     */
    private synchronized void addLocationToMap(String key, FuelLocation newLocation) {
        if (newLocation != null && !markerDictionary.containsKey(newLocation.getGoogleId())) {
            // Default to unknown price
            iconGenerator.setColor(getMarkerColor(-1));

            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(
                                    newLocation.latitude,
                                    newLocation.longitude
                            ))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    iconGenerator.makeIcon("?")
                            ))
                            .title(newLocation.getName()));
            // The tag carries the database key. The info window and onInfoWindowClick look up data
            // and start editing by it.
            marker.setTag(key);
            // Store the new marker
            markerDictionary.put(newLocation.getGoogleId(), marker);
        }
    }

    /**
     * Calculate price statistics for the nearby prices.
     */
    public void calculatePriceStatistics() {
        double mean = 0;
        double mom2 = 0;
        double delta;
        double currVal;
        int count = 0;
        for(FuelPrice nextPrice:priceDictionary.values()) {
            currVal = nextPrice.getPrice(fuelType);
            // Zero or negative prices count as missing for this fuel type, so they don't pull the
            // mean down.
            if (currVal > 0) {
                count++;
                delta = currVal - mean;
                // This is Welford's running mean and variance, so it makes one pass with no stored
                // list. For prices 100, 110 and 120 the mean ends at 110, mom2 at 200, and
                // priceDev at sqrt(200 / 2) = 10.
                mean += delta / count;
                mom2 += delta * (currVal - mean);
            }
        }

        priceMean = mean;
        // This is the sample standard deviation, dividing by count - 1. When no price is positive,
        // count is 0 and the divisor is -1, so abs keeps the sqrt argument at zero and priceDev
        // ends at 0.
        priceDev = Math.sqrt(Math.abs(mom2 / (count-1)));
        pricesAreFresh = true;
    }

    /**
     * Update map location markers with up to date price data.
     */
    public void updateMarkerColours() {
        for(String key : markerDictionary.keySet()) {
            // Only markers whose location data is still cached are redrawn.
            if (locationDictionary.containsKey(key)) {
                // Default to unknown price
                int colorValue = -1;
                double currentPrice = -1;

                FuelPrice locationPrice = priceDictionary.get(key);
                if (locationPrice != null) {
                    currentPrice = locationPrice.getPrice(fuelType);
                    if (currentPrice > 0) {
                        // Default to known but very cheap in area
                        colorValue = 0;
                        // Only check if it's cheaper than average if it has a price
                        if (currentPrice - priceMean > -priceDev) {
                            // Get its relative position to the rest
                            colorValue++;
                        }
                        if (currentPrice - priceMean > 0) {
                            colorValue++;
                        }
                        if (currentPrice - priceMean > priceDev) {
                            colorValue++;
                        }
                    }
                }
                iconGenerator.setColor(getMarkerColor(colorValue));
                markerDictionary.get(key).setIcon(BitmapDescriptorFactory.fromBitmap(
                        iconGenerator.makeIcon(
                                (currentPrice > 0
                                        ? String.format("%.1f", currentPrice)
                                        : "?")
                        )
                ));
            }
        }
    }

    /**
     * Update markers after moving the camera.
     */
    @Override
    public void onCameraIdle() {
        if (map != null && map.getCameraPosition() != null && map.getCameraPosition().target != null) {
            // Every time the camera settles, markers are reloaded around the new centre.
            LatLng mapCenter = map.getCameraPosition().target;
            getNearbyLocations(mapCenter);
        }
    }

    /**
     * Listen to fuel type button for changes and recalculate prices.
     *
     * @param group Reference to the radio group
     * @param id selected radio button id
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        switch (id) {
            case R.id.fuelTypePetrolRegular:
                // These codes match the fuelType field: 0 regular, 1 premium, 2 diesel.
                fuelType = 0;
                break;
            case R.id.fuelTypePetrolPremium:
                fuelType = 1;
                break;
            case R.id.fuelTypeDiesel:
                fuelType = 2;
                break;
        }

        // Mean and deviation depend on the fuel type, so both are recomputed before the markers
        // are redrawn.
        calculatePriceStatistics();
        updateMarkerColours();
    }

    /**
     * Get the color for the markers that indicate whether the fuel price at a nearby location is better or worse then the average.
     *
     * Cheapest:green
     * Cheaper than average:yellow
     * Above average:orange
     * Expensive:red
     * Unknown:blue
     *
     * @param colourCode 0 for cheapest in area, up to 3 for most expensive; -1 for unknown
     * @return ARGB colour value
     */
    static public int getMarkerColor(int colourCode) {
        switch (colourCode) {
            // Cheapest in area
            case 0:
                // Colours are opaque ARGB values, with alpha 0xFF.
                return 0xFF669900; // Green
            // Cheaper than average in area
            case 1:
                return 0xFFDFDF00; // Yellow
            // More expensive than average in area
            case 2:
                return 0xFFDF6800; // Orange
            // Most expensive in area
            case 3:
                return 0xFFCC0000; // Red
            // Unknown price
            case -1:
            // Any code outside 0 to 3 also renders as unknown.
            default:
                return 0xFF0099CC; // Blue
        }
    }

    /**
     * Get a human readable string of the time before now in the largest available unit of time.
     *
     * @param timestampMillis A time in milliseconds since the epoch
     * @return A text string of the time from now to that snapshot in the largest complete units of time
     */
    static public String getTimeSince(long timestampMillis) {
        String retStr = "";
        long now = System.currentTimeMillis();
        long diff = now - timestampMillis;

        // If it's been less than a second
        if (diff < 1000) {
            retStr = "less than a second ago";
        }
        // If it's been less than a minute
        else if ((diff / 1000.0) < 60) {
            // Values are truncated, not rounded. For example, a diff of 90000 ms is 1.5 minutes
            // and reads "1 minute ago". A future timestamp gives a negative diff and reads "less
            // than a second ago".
            retStr = String.valueOf((int)(diff / 1000.0));
            if ((diff / 1000.0) < 2) {
                retStr += " second ago";
            } else {
                retStr += " seconds ago";
            }
        }
        // If it's been less than an hour
        else if ((diff / 60000.0) < 60) {
            retStr = String.valueOf((int)(diff / 60000.0));
            if ((diff / 60000.0) < 2) {
                retStr += " minute ago";
            } else {
                retStr += " minutes ago";
            }
        }
        // If it's been less than a day
        else if ((diff / 3600000.0) < 24) {
            // A diff of 7200000 ms is exactly 2 hours and reads "2 hours ago".
            retStr = String.valueOf((int)(diff / 3600000.0));
            if ((diff / 3600000.0) < 2) {
                retStr += " hour ago";
            } else {
                retStr += " hours ago";
            }
        }
        // If it's been more than a day
        else {
            // Anything from 24 hours up is shown in whole days, for example 172800000 ms reads "2
            // days ago".
            retStr = String.valueOf((int)(diff / 86400000.0));
            if ((diff / 86400000.0) < 2) {
                retStr += " day ago";
            } else {
                retStr += " days ago";
            }
        }

        return retStr;
    }

    /**
     * Show the price editing screen.
     *
     * @param marker The marker being edited
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        openPriceEdit(marker.getTag().toString());
    }

    /**
     * Tool for managing popup windows for fuel price markers
     */
    public class FuelPriceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        // Replace the whole InfoWindow with a custom view
        public View getInfoWindow(Marker marker) {
            // Record that this is the currently selected marker
            selectedMarker = marker;
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get the infoWindow elements
            View myContentsView = inflater.inflate(R.layout.fuel_price_info_window, null);
            final TextView petrolRegularTextView = myContentsView.findViewById(R.id.petrolRegularValue);
            final TextView petrolPremiumTextView = myContentsView.findViewById(R.id.petrolPremiumValue);
            final TextView dieselTextView = myContentsView.findViewById(R.id.dieselValue);
            final TextView regularPetrolLabel = myContentsView.findViewById(R.id.petrolRegularLabel);
            final TextView premiumLabel = myContentsView.findViewById(R.id.petrolPremiumLabel);
            final TextView dieselLabel = myContentsView.findViewById(R.id.dieselLabel);
            final Button editContentsButton = myContentsView.findViewById(R.id.infoEditButton);

            long now = System.currentTimeMillis();

            // Set the text on the display
            final FuelLocation location = locationDictionary.get(marker.getTag());
            String titleText = location.getName();
            final TextView title = myContentsView.findViewById(R.id.fuelLocationTitle);
            // Titles over 30 characters are cut to 27 characters plus "...".
            title.setText(StringUtils.abbreviate(titleText, 30));

            // Set up the fuel information page
            FuelPrice price = priceDictionary.get(marker.getTag());
            // If there is price information to display
            if (price != null) {
                petrolRegularTextView.setText(
                        price.getPetrol_regular() > 0
                                ? String.format("%.1f", price.getPetrol_regular())
                                : ""
                );
                petrolPremiumTextView.setText(
                        price.getPetrol_premium() > 0
                                ? String.format("%.1f", price.getPetrol_premium())
                                : ""
                );
                dieselTextView.setText(
                        price.getDiesel() > 0
                                ? String.format("%.1f", price.getDiesel())
                                : ""
                );

                // Insert '?' noting that the price is older than a week or missing
                if (now - price.getTimestamp(0) > 604800000
                        || price.getPetrol_regular() == 0) {
                    petrolRegularTextView.setText(petrolRegularTextView.getText().toString() + "?");
                    petrolRegularTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                    regularPetrolLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                }
                if (now - price.getTimestamp(1) > 604800000
                        || price.getPetrol_premium() == 0) {
                    petrolPremiumTextView.setText(petrolPremiumTextView.getText().toString() + "?");
                    petrolPremiumTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                    premiumLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                }
                if (now - price.getTimestamp(2) > 604800000
                        || price.getDiesel() == 0) {
                    dieselTextView.setText(dieselTextView.getText().toString() + "?");
                    dieselTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                    dieselLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                }

                // Calculate the time since the most recent update
                final TextView freshnessTextView = myContentsView.findViewById(R.id.freshnessTextView);
                // The freshness line uses the record's overall timestamp, not the per-fuel
                // timestamps above.
                freshnessTextView.setText(getString(R.string.map_last_updated_label, getTimeSince(price.timestamp)));
            } else {
                // Insert placeholders
                petrolRegularTextView.setText("?");
                petrolPremiumTextView.setText("?");
                dieselTextView.setText("?");
                petrolRegularTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                regularPetrolLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                petrolPremiumTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                premiumLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                dieselTextView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                dieselLabel.setTextColor(getResources().getColor(R.color.colorTextHighlight));

                // Enter a notice that there is no timestamp
                final TextView freshnessTextView = myContentsView.findViewById(R.id.freshnessTextView);
                freshnessTextView.setText(getString(R.string.map_price_update_unavailable));
            }

            // Apply underline to the edit button text
            editContentsButton.setPaintFlags(editContentsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The button is forced visible in every rendered window.
            editContentsButton.setVisibility(View.VISIBLE);

            return myContentsView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Never called while getInfoWindow returns a view.
            return null;
        }
    }

    /*
     * The signed-in user
     */
    private FirebaseUser currentUser;


    /**
     * Respond to changes in connection status.
     * Piggy-backed on the database connection.
     */
    private ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            boolean connected = snapshot.getValue(Boolean.class);
            if (connected) {
                // stillConnected starts true, so a toast only appears on a change of state. The
                // first "connected" event at startup stays silent.
                if (!stillConnected) {
                    stillConnected = true;
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_regained), Toast.LENGTH_LONG);
                    toast.show();

                    // Also try to display ads
                    setupAds();
                }
            } else {
                if (stillConnected) {
                    stillConnected = false;
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            System.err.println("Listener was cancelled");
        }
    };

    private void setupAds() {
        // A banner is built only once user data has loaded and the user is neither premium nor
        // boosted. The adView null check prevents a second banner.
        if (adView == null && userdata != null && !userdata.premium && !userdata.boosted) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The banner is pinned to the bottom of the main layout, full width.
            adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(adLayoutParams);
            mainLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else if (adView != null && userdata != null && (userdata.premium || userdata.boosted)) {
            adView.setVisibility(View.GONE);
            mainLayout.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }


    @Override
    protected void onDestroy() {
        // The user listener, the query and the ad are released before the activity is torn down.
        if (userRef != null) {
            userRef.removeEventListener(userListener);
        }
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Detached while another screen is in front, so connection toasts don't fire here.
        if (connectionRef != null) {
            connectionRef.removeEventListener(connectionListener);
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-attached when the screen returns. Ads resume alongside.
        if (connectionRef != null) {
            connectionRef.addValueEventListener(connectionListener);
        }
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
