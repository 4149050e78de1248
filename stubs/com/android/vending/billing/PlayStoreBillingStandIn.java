// Stand-in for the Play Store's in-app billing service (the Play Store app can't run here).
// It answers unpaid: it owns no purchases and gives no buy intent, so nothing can be bought.
// The host's part: a test's own call to addPurchase gives it an owned in-app purchase; the start
// and the tests register an instance for the bind intent with Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final ArrayList<String> skus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    /**
     * The host's part: the user owns the in-app product sku. The purchase data is the JSON the
     * Play Store gives (orderId, purchaseTime, developerPayload, ...). It is not signed.
     */
    public synchronized void addPurchase(String sku, String purchaseDataJson) {
        skus.add(sku);
        purchaseData.add(purchaseDataJson);
        signatures.add("");
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        boolean inApp = "inapp".equals(type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inApp ? new ArrayList<>(skus) : new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                inApp ? new ArrayList<>(purchaseData) : new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                inApp ? new ArrayList<>(signatures) : new ArrayList<String>());
        return answer;
    }

    /** Nothing can be paid for here: no BUY_INTENT. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", skus.contains(sku)
                ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    }
}
