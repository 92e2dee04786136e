/*
 * Parses the purchase JSON once, in the constructor, and keeps the received text and signature
 * alongside the parsed fields, which are read only through getters.
 */
package com.selratra.payment.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON and signature that the billing service returns.
 */
public class Purchase {
	String mItemType;
	/**
	 * The exact text that was signed; IabHelper verifies this string, not the parsed fields.
	 */
	String mOriginalJson;
	String mSignature;
	String mOrderId;
	String mPackageName;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// The opt reads turn a missing field into an empty string or 0; only text that is not a
		// JSON object throws.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// The token is what consumeAsync sends to consume the purchase.
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
