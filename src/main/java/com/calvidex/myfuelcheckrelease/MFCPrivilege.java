/*
 * Pairs a user string with a voucher string as a plain record; the no-argument constructor allows
 * reflective creation before the public fields are set.
 */
package com.calvidex.myfuelcheckrelease;

public class MFCPrivilege {
    public String user;
    public String voucher;

    public String getUser() {
        return user;
    }
    public String getVoucher() {
        return voucher;
    }

    public MFCPrivilege() {
    }

    public MFCPrivilege(String user, String voucher) {
        this.user = user;
        this.voucher = voucher;
    }

}
