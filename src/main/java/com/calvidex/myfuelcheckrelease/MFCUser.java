/*
 * Holds a user profile record: identity, premium and boost status, role flags, a default fuel
 * type, a profile image link and a purchase id, in public fields with getters. Boost time is kept
 * as an end timestamp in milliseconds; daysLeft turns it into whole remaining days, and addDays
 * extends it.
 */
package com.calvidex.myfuelcheckrelease;

public class MFCUser {
    public String uid;
    public String email;
    public Boolean premium;
    public Boolean boosted;
    /**
     * Only admin and editor default to false; the other Boolean fields start as null.
     */
    public Boolean admin = false;
    public Boolean editor = false;
    public Long boostEndTimestamp;
    public Integer defaultFuelType;
    public String profileImageURL;
    public String purchaseID;

    public MFCUser() {
    }

    public MFCUser(final String userID,
                   final String email,
                   final Boolean premium,
                   final Boolean boosted,
                   final Boolean admin,
                   final Boolean editor,
                   final Long boostEndTimestamp,
                   final Integer defaultFuelType,
                   final String profileImageURL,
                   final String purchaseID) {
        this.uid = userID;
        this.email = email;
        this.premium = premium;
        this.boosted = boosted;
        this.admin = admin;
        this.editor = editor;
        this.boostEndTimestamp = boostEndTimestamp;
        this.defaultFuelType = defaultFuelType;
        this.profileImageURL = profileImageURL;
        this.purchaseID = purchaseID;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Boolean getBoosted() {
        return boosted;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public Boolean getEditor() {
        return editor;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Long getBoostEndTimestamp() {
        return boostEndTimestamp;
    }

    public Integer getDefaultFuelType() {
        return defaultFuelType;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public String getPurchaseID() {return purchaseID;}

    /**
     * Returns -1 unless the user is boosted and not premium. Both flags are unboxed, so a null
     * value throws NullPointerException. The truncated day count is raised by one: 36 hours left
     * gives 1, then 2, and 12 hours past the end gives 0, then 1. Only results below 0 become -1;
     * for example, 50 hours past gives -2, then -1.
     */
    public Integer daysLeft() {
        Integer daysleft = -1;
        if (!premium && boosted) {
            daysleft = (int) ((boostEndTimestamp - System.currentTimeMillis()) / 86400000L);
            daysleft++;
            if (daysleft < 0) daysleft = -1;
        }
        return daysleft;
    }

    /**
     * A user who is not boosted starts a boost ending ndays from now. A boosted user has ndays
     * added to the stored end, even if that end is already past.
     */
    public void addDays(int ndays) {
        if (!boosted) {
            boosted = true;
            boostEndTimestamp = System.currentTimeMillis() + (ndays * 86400000L);
        }
        else {
            boostEndTimestamp += ndays * 86400000L;
        }
    }
}
