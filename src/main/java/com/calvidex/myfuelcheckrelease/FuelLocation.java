/*
 * Holds a fuel station record in public fields with getters for Firebase database mapping, plus a
 * local eligibility flag that has no mapped getter. setEligibility derives the flag from a
 * FuelPrice's age, and isEligible reports it as a three-way code.
 */
package com.calvidex.myfuelcheckrelease;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;

public class FuelLocation {
    public String name;
    public double latitude;
    public double longitude;
    public int brand;
    public String latest_price;
    public String googleId;
    private boolean eligible = false;

    public FuelLocation() {

    }

    public FuelLocation(String name, int brand, final String latest_price, final String googleId, final LatLng ll) {
        this.name = name;
        this.brand = brand;
        this.latest_price = latest_price;
        this.googleId = googleId;
        this.latitude = ll.latitude;
        this.longitude = ll.longitude;
    }

    public String getName() {
        return name;
    }

    public int getBrand() {
        return brand;
    }

    public String getLatest_price() {
        return latest_price;
    }

    public String getGoogleId() {
        return googleId;
    }

    /**
     * Excluded from mapping. Returns 0 when there is no latest price, otherwise 1 when eligible
     * and -1 when not.
     */
    @Exclude
    public int isEligible() {
        return latest_price == null ? 0 : (eligible ? 1 : -1);
    }

    /**
     * Returns true only when the flag changed. For example, a timestamp 25 hours old gives a gap
     * of 90000000 ms, which is above 86400000, so eligible becomes true.
     */
    public boolean setEligibility(FuelPrice fp) {
        boolean output = false;
        // eligible once the latest price is more than a day old
        boolean new_eligibility = System.currentTimeMillis() - fp.timestamp > 86400000L;
        if (new_eligibility != eligible) {
            eligible = new_eligibility;
            output = true;
        }
        return output;
    }
}
