/*
 * Holds regular, premium and diesel prices, each with its own timestamp, plus an overall
 * timestamp, for Firebase database mapping. On writes, getTimestamp supplies the server timestamp
 * placeholder so the database fills in its own time; on reads, the long field receives the stored
 * value. The int-argument lookups pick a fuel's price or time by code and are excluded from
 * mapping.
 */
package com.calvidex.myfuelcheckrelease;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class FuelPrice {

    public long timestamp;

    public float petrol_regular;

    public long petrol_regular_ts;

    public float petrol_premium;
    public long petrol_premium_ts;

    public float diesel;
    public long diesel_ts;

    public Map getTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    public float getDiesel() {return diesel;}
    public float getPetrol_premium() {return petrol_premium;}
    public float getPetrol_regular() {return petrol_regular;}

    @Exclude
    public float getPrice(int fueltype) {
        float price = 0;
        switch(fueltype) {
            case 0:
                price = petrol_regular;
                break;
            case 1:
                price = petrol_premium;
                break;
            case 2:
                price = diesel;
                break;
        }
        return price;
    }

    @Exclude
    public long getTimestamp(int fueltype) {
        long pricets = timestamp;
        switch(fueltype) {
            case 0:
                pricets = petrol_regular_ts;
                break;
            case 1:
                pricets = petrol_premium_ts;
                break;
            case 2:
                pricets = diesel_ts;
                break;
        }
        return pricets;
    }

    public FuelPrice() {
    }

    /**
     * The overall timestamp field is left at 0.
     */
    public FuelPrice(float petreg, long petregts, float petprem, long petpremts, float diesel, long dieselts) {
        this.petrol_regular = petreg;
        this.petrol_regular_ts = petregts;
        this.petrol_premium = petprem;
        this.petrol_premium_ts = petpremts;
        this.diesel = diesel;
        this.diesel_ts = dieselts;
    }


}
