/*
 * Stand-in for Google Play's in-app billing interface (IInAppBillingService, API version 3), the
 * AIDL interface an app binds to with the action "com.android.vending.billing.InAppBillingService.BIND".
 * Only a service in the same process answers here (InAppBillingService is the stand-in's Play
 * Store side); a binder from another process gives null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/**
	 * Starts a purchase of sku ("inapp" or "subs"). The answer's RESPONSE_CODE is 0 (OK) or the
	 * billing error code; with 0 it carries BUY_INTENT, the PendingIntent of the purchase screen,
	 * whose result (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) comes back to the
	 * activity that starts it for a result.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** Uses up an owned "inapp" purchase so that it can be bought again; answers a response code. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
