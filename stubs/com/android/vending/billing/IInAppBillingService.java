// Stand-in for Google Play's in-app billing service (version 3), a host that is not on these
// machines: the calls IabHelper makes, and Stub, the service's binder, which a run or test hands to
// Robolectric for the billing intent. It supports in-app items, owns no purchase, and answers a buy
// request unpaid (the user cancelled). Only a test's own call (givePurchase) gives it a purchase,
// and that purchase is unsigned, since no key signs anything here.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/** The owned purchases' data, by SKU. */
		private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			// 7: already owned; 1: the user cancelled, as nobody pays here.
			bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 1);
			return bundle;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (JSONObject purchase : owned.values()) {
				data.add(purchase.toString());
				// Signatures are empty, where Google Play signs each purchase's data.
				signatures.add("");
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
				if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
					owned.remove(entry.getKey());
					return 0;
				}
			}
			return 8; // not owned
		}

		/** A test's own call: the service owns the SKU from now on. */
		public synchronized void givePurchase(String packageName, String sku) throws JSONException {
			owned.put(sku, new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", UUID.randomUUID().toString()));
		}
	}
}
