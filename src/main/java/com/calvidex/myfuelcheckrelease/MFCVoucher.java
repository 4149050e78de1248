/*
 * Records a voucher: its code in uid, the user it belongs to, and applied and admin flags, as
 * public fields with getters.
 */
package com.calvidex.myfuelcheckrelease;

public class MFCVoucher {
    public String uid;
    public String user;
    public Boolean applied;
    public Boolean admin;

    public Boolean getApplied() {
        return applied;
    }

    public String getUid() {
        return uid;
    }

    public String getUser() {
        return user;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public MFCVoucher() {
    }

    /**
     * The voucher argument is stored as uid.
     */
    public MFCVoucher(String voucher, String userId, Boolean applied, Boolean admin) {
        this.uid = voucher;
        this.user = userId;
        this.applied = applied;
        this.admin = admin;
    }

}
