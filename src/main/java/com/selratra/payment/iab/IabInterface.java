/*
 * Static bridge between Lua scripts and the app's `IabBean`. Each Lua-facing call fetches the bean
 * from the app context and posts the work to the main or background handler, doing nothing when no
 * bean exists. The bean answers through the `callLua*Callback` methods, which wait until the
 * activity is resumed and then call the registered Lua function on the GL thread with a string
 * argument. The five Lua function handles live in static ints, where -1 means none is registered.
 */
package com.selratra.payment.iab;

import android.util.Log;

import com.selratra.base.framework.Cocos2dxApp;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class IabInterface {	
	public static String SIG = "IabInterface";
	/**
	 * 初始化 IabBean.
	 */
	public static void initIabBean(String base64EncodePublicKey) {
		// Must come before the other calls, since each of them does nothing, or returns false,
		// while the app context has no bean.
		Cocos2dxApp.getContext().initIabBean(base64EncodePublicKey);
	}
	
	public static boolean isSupport() {
		IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			return bean.isSupport();
		}
		return false;
	}

	public static boolean isInitialized() {
		IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			return bean.isInitialized();
		}
		return false;
	}
	
	public static void initialize() {
		// Setup starts on the background handler after 50 ms, and the answer arrives through the
		// initialize callback.
		Log.d(SIG, "initialize");
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			Cocos2dxApp.getContext().getBackgroundHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					bean.initialize();
				}}, 50);
		}
	}

	public static void queryIventory(String json) {
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			Log.d(SIG, json);
			// The argument is split on commas, not parsed as JSON, so "gem,coin" becomes the SKUs
			// "gem" and "coin".
			final String[] skus = json.split(",");
			Cocos2dxApp.getContext().getBackgroundHandler().post(new Runnable() {

				@Override
				public void run() {
					bean.queryIventory(skus);
				}
			});
		}
	}

	public static void checkPurchase(final String sku) {
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			// Runs on the main handler after 64 ms and answers through the purchase callback.
			Cocos2dxApp.getContext().getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					bean.checkPurchase(sku);
				}}, 64);
		}
	}

	public static void purchase(final String gameOrderId, final String paymentId,
			final String sku, final String gameUId, final String channel) {
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			// Launched from the main handler after 64 ms; the result arrives through the purchase
			// callback.
			Cocos2dxApp.getContext().getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					bean.purchase(gameOrderId, paymentId, sku, gameUId, channel);
				}}, 64);
		}
	}
	
	public static void consume(final String sku) {
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			Cocos2dxApp.getContext().getBackgroundHandler().post(new Runnable() {

				@Override
				public void run() {
					bean.consume(sku);
				}
			});
		}
	}
	
	public static void delayDispose(final int seconds) {
		final IabBean bean = Cocos2dxApp.getContext().getIabBean();
		if(bean != null) {
			// Scheduling goes through the main handler, which is also where `destroyRunnable`
			// later runs.
			Cocos2dxApp.getContext().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					bean.delayDispose(seconds);
				}
			});
		}
	}

	///////////////回调
	public static void setInitializeCallback(int handler) {
		// The previous handle is released before a new one is stored; passing -1 only releases and
		// clears it.
		if(initializeCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(initializeCallback);
			initializeCallback = -1;
		}
		if(handler != -1) {
			initializeCallback = handler;
		}
	}
	
	public static void setQueryIventoryCallback(int handler) {
		if(queryIventoryCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(queryIventoryCallback);
			queryIventoryCallback = -1;
		}
		if(handler != -1) {
			queryIventoryCallback = handler;
		}
	}
	
	public static void setPurchaseCallback(int handler) {
		if(purchaseCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCallback);
			purchaseCallback = -1;
		}
		if(handler != -1) {
			purchaseCallback = handler;
		}
	}
	
	public static void setDeliverCallback(int handler) {
		if(deliverCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(deliverCallback);
			deliverCallback = -1;
		}
		if(handler != -1) {
			deliverCallback = handler;
		}
	}
	
	public static void setConsumeCallback(int handler) {
		if(consumeCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(consumeCallback);
			consumeCallback = -1;
		}
		if(handler != -1) {
			consumeCallback = handler;
		}
	}
	
	/**
	 * While a handle is -1, the matching `callLua*` method only logs, or does nothing at all.
	 */
	private static int initializeCallback = -1;
	
	private static int queryIventoryCallback = -1;

	private static int purchaseCallback = -1;
	
	private static int deliverCallback = -1;
	
	private static int consumeCallback = -1;
	
	public static void callLuaDeliverCallback(final String result) {
		// The handle is read when the GL-thread runnable runs, not when it is queued, so a setter
		// call in between changes which Lua function receives the result, or releases it.
		if(deliverCallback != -1) {
			Cocos2dxApp.getContext().runOnResume(new Runnable() {

				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deliverCallback, result);
						}});
				}});
		}
	}

	public static void callLuaSetupCallback(final boolean isSupport) {
		Log.d(SIG, "callLuaSetupCallback " + isSupport);
		if(initializeCallback != -1) {
			Cocos2dxApp.getContext().runOnResume(new Runnable() {
				
				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							// The boolean reaches Lua as the string "true" or "false".
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(initializeCallback, String.valueOf(isSupport));
						}});
				}});
		}
	}

	public static void callLuaQueryIventoryCallback(final String products) {
		Log.d(SIG, "callLuaqueryIventoryCallback " + products);
		// `products` is either the JSON array text or "fail".
		if(queryIventoryCallback != -1) {
			Cocos2dxApp.getContext().runOnResume(new Runnable() {
				
				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(queryIventoryCallback, products);
						}});
				}});
		}
	}
	
	public static void callLuaPurchaseCallback(final String result) {
		Log.d(SIG, "callLuaPurchaseCallback " + result);
		// `result` is either one purchase's JSON text or "fail".
		if(purchaseCallback != -1) {
			Cocos2dxApp.getContext().runOnResume(new Runnable() {
				
				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(purchaseCallback, result);
						}});
				}});
		}
	}
	
	public static void callLuaConsumeCallback(final String result) {
		Log.d(SIG, "callLuaConsumeCallback " + result);
		// `result` is either "success" or "fail".
		if(consumeCallback != -1) {
			Cocos2dxApp.getContext().runOnResume(new Runnable() {
				
				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(consumeCallback, result);
						}});
				}});
		}
	}
}
