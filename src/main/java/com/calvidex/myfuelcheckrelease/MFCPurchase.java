/*
 * Records one purchase as payload, user id, purchase time and product id, in public fields with
 * matching getters. purchaseTime is a boxed Long and can be null, and the no-argument constructor
 * leaves every field null.
 */
package com.calvidex.myfuelcheckrelease;

public class MFCPurchase {
    public String purchasePayload;
    public String userId;
    public Long purchaseTime;
    public String productId;

    public MFCPurchase() {
    }

    public MFCPurchase(String payload, String user, Long time, String product) {
        purchasePayload = payload;
        userId = user;
        purchaseTime = time;
        productId = product;
    }

    public String getPurchasePayload() {
        return purchasePayload;
    }
    public String getUserId() {
        return userId;
    }
    public Long getPurchaseTime() {
        return purchaseTime;
    }
    public String getProductId() {return productId;}
}
