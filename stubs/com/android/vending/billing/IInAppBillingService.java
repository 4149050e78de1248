// Stand-in for the Play Store's in-app billing contract (IInAppBillingService, the interface the
// app binds to with "com.android.vending.billing.InAppBillingService.BIND"), with the calls the
// app makes. The service itself is PlayStoreBillingStandIn, in the same process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** The service side. Services here are in process, so the binder is the service itself. */
    abstract class Stub extends Binder implements IInAppBillingService {

        /** The service behind a bound binder, or null if the binder is not one. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
