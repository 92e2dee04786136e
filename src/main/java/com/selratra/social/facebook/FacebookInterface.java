/*
 * Each entry point copies its arguments into final locals, posts a job to the UI thread, and
 * fetches the FacebookBean from the running Cocos2dxApp only once that job runs. The bean is
 * therefore looked up when the job runs, not when the call is made. Entry points that expect an
 * answer wrap the Lua function id in a LuaCallback. One class serves all six callback interfaces
 * because each declares the same call(String).
 */
package com.selratra.social.facebook;

import com.selratra.base.framework.Cocos2dxApp;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Static entry points called from Lua, which run the jobs of FacebookBean on the UI thread, and the
 * callbacks that FacebookBean answers; each gets the result as a string.
 */
public class FacebookInterface {
	public interface LoginCallback {
		void call(String result);
	}

	public interface GetUnauthorizedFriendsCallback {
		void call(String result);
	}

	public interface SendInvitesCallback {
		void call(String result);
	}

	public interface ShareFeedCallback {
		void call(String result);
	}

	public interface GetRequestIdCallback {
		void call(String result);
	}

	public interface ShowRewardVedioAdsCallback {
		void call(String result);
	}

	/**
	 * handler is the Lua function id that LuaCallback later passes to callLuaFunctionWithString;
	 * calls without one, such as logout, get no answer.
	 */
	public static void login(final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().login(new LuaCallback(handler));
			}});
	}

	public static void logout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().logout();
			}});
	}

	public static void getUnauthorizedFriends(final String limit, final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().getUnauthorizedFriends(limit, new LuaCallback(handler));
			}});
	}

	public static void sendInvites(final String data, final String toIds, final String title, final String message, final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().sendInvites(data, toIds, title, message, new LuaCallback(handler));
			}});
	}

	public static void shareFeed(final String params, final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().shareFeed(params, new LuaCallback(handler));
			}});
	}

	public static void getRequestId(final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().getRequestId(new LuaCallback(handler));
			}});
	}

	/**
	 * Fire-and-forget, like logout: no result reaches Lua.
	 */
	public static void deleteRequestId(final String requestId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().deleteRequestId(requestId);
			}});
	}

	public static void sendMessengerMsg(final String link) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().sendMessengerMsg(link);
			}});
	}

	public static void logPurchasedEvent(final int quantity, final String productType, final String productId, final String currencyCode, final int amount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().logPurchasedEvent(quantity, productType, productId, currencyCode, amount);
			}});
	}

	public static void showRewardVedio(final String placementID, final int handler) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().showRewardVedio(placementID, new LuaCallback(handler));
			}});
	}

	/**
	 * Carries no Lua handler, so Lua hears nothing back from a preload.
	 */
	public static void preloadRewardedVedio(final String placementID, final boolean isShowLoaded) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bean().preloadRewardedVedio(placementID, isShowLoaded);
			}});
	}

	private static FacebookBean bean() {
		return Cocos2dxApp.getContext().getFacebookBean();
	}

	private static void runOnUiThread(Runnable job) {
		Cocos2dxApp.getContext().runOnUiThread(job);
	}

	/**
	 * Hands each answer to the Lua function once the activity is resumed, on the GL thread, where
	 * the Lua calls are made.
	 */
	private static class LuaCallback implements LoginCallback, GetUnauthorizedFriendsCallback, SendInvitesCallback,
			ShareFeedCallback, GetRequestIdCallback, ShowRewardVedioAdsCallback {
		/**
		 * Each request gets its own LuaCallback, so each answer goes to the id given with that
		 * request.
		 */
		private final int handler;

		LuaCallback(int handler) {
			this.handler = handler;
		}

		@Override
		public void call(final String result) {
			// While the activity is not resumed the job waits and runs when the activity resumes;
			// when it is already resumed, the job runs at once.
			Cocos2dxApp.getContext().runOnResume(new Runnable() {

				@Override
				public void run() {
					Cocos2dxApp.getContext().runOnGLThread(new Runnable() {

						@Override
						public void run() {
							// The result string is handed over exactly as FacebookBean produced
							// it.
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, result);
						}});
				}});
		}
	}
}
