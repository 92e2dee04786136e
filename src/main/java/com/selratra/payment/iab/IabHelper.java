/*
 * Setup must succeed before anything else: startSetup binds the service and sets mSetupDone, which
 * checkSetupDone demands before a query, a purchase or a consume. Queries and consumes run on
 * their own thread, against the service captured at call time, and post the outcome back through a
 * Handler. A purchase is split in two: launchPurchaseFlow stores the request code and listener,
 * which handleActivityResult later matches and clears. dispose unbinds the service and marks the
 * helper unusable, and setup or query results that arrive afterwards are dropped. Each call to the
 * service names API version 3 and the inapp item type.
 */
package com.selratra.payment.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for IabBean: binds it, queries the owned
 * in-app purchases, launches a purchase and consumes one. Every purchase's signature is verified
 * against the app's public key; a purchase that fails is refused.
 */
public class IabHelper {
	/**
	 * These non-negative codes are the service's own; the negative ones below are produced by this
	 * class for remote errors, unreadable data and failed signatures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Kept as the application context, so the helper does not hold the activity that created it.
	 */
	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener, this identifies the one purchase flow in progress; a second
	 * launch overwrites both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	/**
	 * Binds the billing service and asks whether it supports in-app items. The listener hears the
	 * outcome on the main thread; no service is a failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that completes after dispose is ignored, and the listener is not
				// called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only RESULT_OK counts as success. Any other code, including one from a
				// RemoteException, unbinds at once and clears mServiceConn so that dispose does
				// not unbind a second time.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				if (!mSetupDone) {
					mContext.unbindService(this);
					mServiceConn = null;
				}
				logDebug("setup finished: " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails outright, the listener is called synchronously, before startSetup
		// returns.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isDisposed() {
		return mDisposed;
	}

	public void dispose() {
		mSetupDone = false;
		// Unbinds only when a connection is held; mServiceConn is already null after a failed
		// setup.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes handleActivityResult return false for any late purchase
		// result.
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		// Throws IllegalStateException, so callers must wait for a successful setup and must stop
		// calling after dispose.
		if (!mSetupDone || mDisposed) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Queries the owned in-app purchases on a worker thread; the listener hears the inventory on the
	 * caller's thread, which must have a looper. SKU details are not queried.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		// Created on the calling thread, so the result is posted back to that thread.
		final Handler handler = new Handler();
		// Captured before the thread starts, so a dispose that nulls mService does not affect the
		// query in flight.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(service, packageName, inv);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory query finished.");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If the helper was disposed while the query ran, the result is dropped.
						if (!mDisposed) listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "IabHelper.queryInventory").start();
	}

	private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continueToken = null;
		// Pages through the owned purchases until the service sends no continuation token.
		do {
			Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			// A failing page returns its code at once; purchases from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Signatures pair with purchases by index.
			for (int i = 0; i < purchases.size(); i++) {
				if (verifyPurchase(purchases.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
				} else {
					logDebug("purchase signature verification failed: " + purchases.get(i));
					// A bad signature skips only that purchase. Example: three owned purchases
					// with one bad signature give an inventory of two and the result -1003, so the
					// listener sees a failure yet still gets the verified purchases.
					verificationFailed = true;
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Gets the buy intent for the SKU and starts it for result; handleActivityResult turns that
	 * result into a Purchase. A refused buy request goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
			throws RemoteException, IntentSender.SendIntentException {
		checkSetupDone("launchPurchaseFlow");
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		logDebug("buy intent for " + sku + ": " + response);
		// A refused buy intent is reported to the listener synchronously and leaves any stored
		// flow untouched.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		// Stored before the intent is started, so the activity result can be matched to this flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Returns false when the result is not that of the purchase flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the same result delivered twice is handled only
		// once.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// A cancel and a RESULT_OK without purchase data both report USER_CANCELED.
		if (resultCode != Activity.RESULT_OK || purchaseData == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
		} else {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data unreadable.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase on a worker thread; the listener hears the outcome on the caller's thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		final Handler handler = new Handler();
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// Consumption is keyed by the purchase token, not by the SKU.
					response = service.consumePurchase(3, packageName, purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume of " + purchase.getSku() + " finished.");
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper.consume").start();
	}

	/**
	 * True only when the signature is the app key's SHA1withRSA signature of the purchase data.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded from mSignatureBase64 on every call; a key that does not decode
			// makes every purchase fail verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Hashes the UTF-8 bytes of the received JSON, so the text must be verified exactly as
			// received, never after re-serializing.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(mDebugTag, "purchase signature not verified: " + e);
			return false;
		}
	}
}
