/*
 * Drives in-app billing through an `IabHelper` for Lua scripts: setup, inventory query, purchase,
 * purchase check and consume, with each outcome reported through the static `callLua*Callback`
 * methods of `IabInterface`. Setup must succeed first, because `queryIventory`, `purchase` and
 * `consume` do nothing unless `isInitialized` and `isSupport` are both true. The busy flags stop a
 * second call from starting while one is in flight, and `retry` is shared by the setup and query
 * retry loops. The cached `inventory` is filled by a successful query, added to by purchases,
 * trimmed by consumes, and read by `checkPurchase` and `consume`. `destroyRunnable` tears
 * everything down on `onDestroy` or after `delayDispose`, and `initialize` cancels any pending
 * delayed teardown.
 */
package com.selratra.payment.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabBean implements IBean {
	private static final String SIG = "IabBean";
	/**
	 * Passed to `launchPurchaseFlow`; the result comes back through `onActivityResult`, which
	 * hands it to `iabHelper.handleActivityResult`.
	 */
	private static final int REQUEST_CODE = 485451345;
	/**
	 * Becomes true once setup finishes, whether it succeeded or not, so later `initialize` calls
	 * answer from the cached `isSupport` instead of starting setup again.
	 */
	private boolean isInitialized = false;
	private boolean isSetuping = false;
	private boolean isSupport = false;
	private boolean isQueryingIventory = false;
	private boolean isDebug;
	private String base64EncodePublicKey;
	
	/**
	 * Set by `queryIventory`, reused by query retries, and decides which cached purchases are
	 * delivered to Lua after a query.
	 */
	private List<String> goodsList = null;
	private boolean isPurchasing = false;

	private IabHelper iabHelper;
	private Inventory inventory;
	
	/**
	 * Shared by setup and query; each reset to 4 allows up to four extra attempts before Lua is
	 * told of the failure.
	 */
	private int retry = 4;
	/**
	 * SKU of the purchase in flight, used to look up the already-owned purchase in the cache when
	 * the purchase fails with response 7.
	 */
	private String purchasingGoodsId = null;
	
	/**
	 * Resets every state flag and disposes and drops the helper; `inventory` and `goodsList` are
	 * kept. Removing its own callbacks cancels a pending `delayDispose` when it is run directly.
	 */
	private Runnable destroyRunnable = new Runnable() {
		@Override
		public void run() {
			IabBean.this.isInitialized = false;
			IabBean.this.isQueryingIventory = false;
			IabBean.this.isPurchasing = false;
			IabBean.this.isSetuping = false;
			IabBean.this.isSupport = false;
			if(iabHelper != null) {
				iabHelper.dispose();
			}
			iabHelper = null;
			Cocos2dxApp.getContext().getMainHandler().removeCallbacks(destroyRunnable);
		}
	};
	
	public IabBean(String base64EncodePublicKey, boolean isDebug) {
		this.base64EncodePublicKey = base64EncodePublicKey;
		this.isDebug = isDebug;
	}

	/**
	 * The delay is given in seconds and the handler needs milliseconds, so 30 becomes 30000 ms; a
	 * later `initialize` cancels it.
	 */
	public void delayDispose(int second) {
		Cocos2dxApp.getContext().getMainHandler().postDelayed(destroyRunnable, second * 1000);
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// Reusing an activity tears down the old helper and clears the flags, so `initialize` must
		// run setup again on the new helper.
		if(iabHelper != null) {
			destroyRunnable.run();
		}
		iabHelper = new IabHelper(activity, base64EncodePublicKey);
		iabHelper.enableDebugLogging(isDebug, "IabBean");
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onRestart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
		destroyRunnable.run();
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Lets the helper finish a purchase flow and call `iabPurchaseFinishedListener`; the
		// result is dropped when no helper exists.
		if(iabHelper != null) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
	}
	
	private IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			// A failure restarts setup with this same listener while `retry` lasts, so with
			// `retry` at 4 Lua hears `false` only after the fifth failure.
			if(!result.isSuccess()) {
				if(retry > 0) {
					retry--;
					iabHelper.startSetup(iabSetupFinishedListener);
				}
				else {
					IabBean.this.isInitialized = true;
					IabBean.this.isSetuping = false;
					IabBean.this.isSupport = false;
					IabInterface.callLuaSetupCallback(false);
				}
			}
			else {
				IabBean.this.isInitialized = true;
				IabBean.this.isSetuping = false;
				IabBean.this.isSupport = true;
				IabInterface.callLuaSetupCallback(true);
			}
		}
	};
	
	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// The helper may have been disposed while the query ran; the result is then ignored
			// and no callback is sent.
			if(iabHelper == null) {
				return;
			}
			
			if(result.isFailure()) {
				// A retry reuses the same `goodsList`; if it cannot even be started, the busy flag
				// is cleared and Lua gets "fail".
				if(retry > 0) {
					try {
						IabBean.this.iabHelper.queryInventoryAsync(true, IabBean.this.goodsList, IabBean.this.queryInventoryFinishedListener);
						retry--;
					}
					catch(Exception e) {
						Log.e(SIG, e.getMessage());
						e.printStackTrace();
						IabBean.this.isQueryingIventory = false;
						IabInterface.callLuaQueryIventoryCallback("fail");
					}
				}
				else {
					IabBean.this.isQueryingIventory = false;
					IabInterface.callLuaQueryIventoryCallback("fail");
				}
				Log.d(SIG, "result.isFailure()" + result.getMessage());
	        	return ;
			}
			IabBean.this.isQueryingIventory = false;
			IabBean.this.inventory = inv;
			JSONArray array = new JSONArray();
			// Each requested SKU that has a purchase in the new inventory is sent on its own
			// through the deliver callback, before the query callback fires.
			if(goodsList != null) {
				for(String goodsId : goodsList) {
					Purchase purchase = inv.getPurchase(goodsId);
					if(purchase != null) {
						// The same ten-field JSON layout is built in the purchase listener and in
						// `checkPurchase`; Lua reads these keys, so all copies must stay alike.
						JSONObject item = new JSONObject();
						try {
							item.put("purchaseTime", purchase.getPurchaseTime());
							item.put("developerPayload", purchase.getDeveloperPayload());
							item.put("itemType", purchase.getItemType());
							item.put("orderId", purchase.getOrderId());
							item.put("originalJson", purchase.getOriginalJson());
							item.put("packageName", purchase.getPackageName());
							item.put("signature", purchase.getSignature());
							item.put("sku", purchase.getSku());
							item.put("token", purchase.getToken());
							item.put("purchaseState", purchase.getPurchaseState());
						} catch(JSONException e) {
							Log.e(SIG, e.getMessage(), e);
						}
						IabInterface.callLuaDeliverCallback(item.toString());
					} 
				}
			}
			IabInterface.callLuaQueryIventoryCallback(array.toString());
		}
	};
	
	private IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Cleared before the disposed check, so a new purchase can start even if the helper
			// went away.
			IabBean.this.isPurchasing = false;
			Log.d(SIG, "iab finished");
			
			if(iabHelper == null) {
				return;
			}
			
			// keep the cached inventory in sync with the new purchase
			if(inventory != null && purchase != null) {
				// Only adds when the SKU is not already cached, so an existing cached entry is not
				// replaced.
				if(!inventory.hasPurchase(purchase.getSku())) {
					inventory.addPurchase(purchase);
				}
			}
			
			if(result.isFailure()) {
				Log.d(SIG, result.mMessage);
				// 7: item already owned
				if(result.mResponse == 7) {
					// check inventory
					
					if(purchasingGoodsId != null && inventory != null) {
						// The owned purchase is looked up in the cache by the pending SKU,
						// replacing the one passed in, and the SKU is then cleared.
						purchase = inventory.getPurchase(purchasingGoodsId);
						purchasingGoodsId = null;
					}
					
					if(purchase != null) {
						JSONObject item = new JSONObject();
						try {
							item.put("purchaseTime", purchase.getPurchaseTime());
							item.put("developerPayload", purchase.getDeveloperPayload());
							item.put("itemType", purchase.getItemType());
							item.put("orderId", purchase.getOrderId());
							item.put("originalJson", purchase.getOriginalJson());
							item.put("packageName", purchase.getPackageName());
							item.put("signature", purchase.getSignature());
							item.put("sku", purchase.getSku());
							item.put("token", purchase.getToken());
							item.put("purchaseState", purchase.getPurchaseState());
						} catch(JSONException e) {
							Log.e(SIG, e.getMessage(), e);
						}
						IabInterface.callLuaPurchaseCallback(item.toString());
					}
				}
				// Reached on every failure, including after an owned purchase was sent above.
				IabInterface.callLuaPurchaseCallback("fail");
			}
			else {
				// On success the purchase is serialised and sent through the purchase callback.
				JSONObject item = new JSONObject();
				try {
					item.put("purchaseTime", purchase.getPurchaseTime());
					item.put("developerPayload", purchase.getDeveloperPayload());
					item.put("itemType", purchase.getItemType());
					item.put("orderId", purchase.getOrderId());
					item.put("originalJson", purchase.getOriginalJson());
					item.put("packageName", purchase.getPackageName());
					item.put("signature", purchase.getSignature());
					item.put("sku", purchase.getSku());
					item.put("token", purchase.getToken());
					item.put("purchaseState", purchase.getPurchaseState());
				} catch(JSONException e) {
					Log.e(SIG, e.getMessage(), e);
				}
				IabInterface.callLuaPurchaseCallback(item.toString());
			}
		}
	};
	
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if(iabHelper == null) {
				return;
			}
			
			// Only a successful consume removes the SKU from the cache and answers Lua; a failed
			// result sends no consume callback.
			if(result.isSuccess()) {
				inventory.erasePurchase(purchase.getSku());
				IabInterface.callLuaConsumeCallback("success");
			}
		}
	};

	public boolean isInitialized() {
		return isInitialized;
	}

	public boolean isSupport() {
		return isSupport;
	}

	public void initialize() {
		// Cancels a pending delayed dispose first, so a scheduled teardown cannot kill the helper
		// during the new setup.
		Cocos2dxApp.getContext().getMainHandler().removeCallbacks(destroyRunnable);
		if(iabHelper != null) {
			if(!isInitialized) {
				// While a setup is already running, repeat calls are ignored and wait for its
				// callback.
				if(!isSetuping) {
					isSetuping = true;
					retry = 4;
					iabHelper.startSetup(iabSetupFinishedListener);
				}
			}
			else {
				// Already set up: Lua is answered at once with the cached support result.
				IabInterface.callLuaSetupCallback(isSupport);
			}
		}
		else {
			// The helper is already null here, so this only resets the flags to a known state.
			destroyRunnable.run();
			// No helper exists (disposed or never created): build one on the app context and start
			// setup, marked in flight so that a second call waits for it.
			iabHelper = new IabHelper(Cocos2dxApp.getContext(), base64EncodePublicKey);
			iabHelper.enableDebugLogging(isDebug, "GooglePlayPlugin");
			isSetuping = true;
			retry = 4;
			iabHelper.startSetup(iabSetupFinishedListener);
		}
	}
	
	public void queryIventory(String[] goodsId) {
		// When billing is not ready or a query is running, the call is ignored and no callback is
		// sent.
		if(iabHelper != null && isInitialized && isSupport && !isQueryingIventory) {
			isQueryingIventory = true;
			retry = 4;
			// `Arrays.asList` gives a fixed-size list view of the passed array.
			goodsList = Arrays.asList(goodsId);
			try {
				iabHelper.queryInventoryAsync(true, goodsList, queryInventoryFinishedListener);
			}
			catch(Exception e) {
				// The query did not start: clear the busy flag and answer so Lua is not left waiting.
				isQueryingIventory = false;
				IabInterface.callLuaQueryIventoryCallback("fail");
			}
		}
	}

	/**
	 * Answers only when the cached inventory holds the SKU, and it answers through the purchase
	 * callback, not the deliver callback; otherwise nothing is sent.
	 */
	public void checkPurchase(String goodsId) {
		if(inventory != null && inventory.hasPurchase(goodsId)) {
			Purchase purchase = inventory.getPurchase(goodsId);
			JSONObject item = new JSONObject();
			try {
				item.put("purchaseTime", purchase.getPurchaseTime());
				item.put("developerPayload", purchase.getDeveloperPayload());
				item.put("itemType", purchase.getItemType());
				item.put("orderId", purchase.getOrderId());
				item.put("originalJson", purchase.getOriginalJson());
				item.put("packageName", purchase.getPackageName());
				item.put("signature", purchase.getSignature());
				item.put("sku", purchase.getSku());
				item.put("token", purchase.getToken());
				item.put("purchaseState", purchase.getPurchaseState());
			} catch(JSONException e) {
				Log.e(SIG, e.getMessage(), e);
			}
			IabInterface.callLuaPurchaseCallback(item.toString());
		}
	}

	public void purchase(String gameOrderId, String paymentId, String goodsId, String gameUId, String channel) {
		if(iabHelper != null && isInitialized && isSupport && !isPurchasing) {
			// Encoded as the developer payload: uid "u1", paymentId "p1", sku "gem" and channel
			// "gp" become "uid=u1&paymentId=p1&sku=gem&channel=gp".
			List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
			extraParams.add(new BasicNameValuePair("uid", gameUId));
			extraParams.add(new BasicNameValuePair("paymentId", paymentId));
			extraParams.add(new BasicNameValuePair("sku", goodsId));
			extraParams.add(new BasicNameValuePair("channel", channel));
			try {
				// The flags are set before launching, so the catch block can undo them if the
				// launch throws.
				isPurchasing = true;
				purchasingGoodsId = goodsId;
				iabHelper.launchPurchaseFlow(Cocos2dxApp.getContext(), goodsId, REQUEST_CODE,
						iabPurchaseFinishedListener, URLEncodedUtils.format(extraParams, "UTF-8"));
			} catch (Exception e) {
				isPurchasing = false;
				Log.d(SIG, "Exception message" + e.getMessage());
				purchasingGoodsId = null;
				IabInterface.callLuaPurchaseCallback("fail");
			}
		}
	}

	public void consume(final String goodsId) {
		if(iabHelper != null && isInitialized && isSupport) {
			// A SKU missing from the cache counts as nothing to consume, and Lua is told
			// "success".
			if(inventory != null && inventory.hasPurchase(goodsId)) {
				Purchase purchase = inventory.getPurchase(goodsId);
				if(purchase != null) {
					try {
						iabHelper.consumeAsync(purchase, consumeFinishedListener);
					}
					catch(IllegalStateException e) {
						// While the helper is still alive and set up, the consume is retried on
						// the background handler after 64 ms, as often as the exception repeats;
						// otherwise no callback is sent.
						if(!iabHelper.isDisposed() && iabHelper.isSetupDone()) {
							Cocos2dxApp.getContext().getBackgroundHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									consume(goodsId);
								}}, 64);
						}
					}
				}
				else {
					IabInterface.callLuaConsumeCallback("fail");
				}
			}
			else {
				IabInterface.callLuaConsumeCallback("success");
			}
		}
	}

}
