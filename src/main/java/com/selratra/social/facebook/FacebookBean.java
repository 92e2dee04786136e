/*
 * Connects the Facebook SDK to this app's activity lifecycle bean, covering login, Graph API
 * queries for invitable friends and app requests, game request dialogs, link sharing, Messenger
 * links, purchase event logging and rewarded video ads. Each public entry point stores the
 * caller's callback and inputs in fields, sets requestType, then runs the matching process method.
 * That method answers through the stored callback with a JSON string, a token or "success" when it
 * succeeds, and with a fixed word such as "fail" when it does not. Dialog and login results arrive
 * through the shared callbackManager, so onCreate must run first and onActivityResult must keep
 * forwarding to it. Rewarded video keeps one ad instance and a show-when-loaded flag that the
 * public calls and the ad listener both read and write.
 */
package com.selratra.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookBean implements IBean
{
	/**
	 * Log tag for every log line in this class, the simple class name "FacebookBean".
	 */
	public static String SIG = FacebookBean.class.getSimpleName();
	
	/**
	 * Created once in onCreate and shared by login, game request and share dialogs, whose results
	 * reach their registered callbacks only through onActivityResult.
	 */
	private CallbackManager callbackManager;
	private LoginManager loginManager;
	
    /**
     * The fully qualified class name plus ".requestType" keeps this key distinct from keys that
     * other code puts in the same saved-instance bundle.
     */
    protected static final String REQUEST_TO_APPLY_KEY = FacebookBean.class.getName()+".requestType";
    
    /**
     * Pending operation, one of the RequestType constants; each public entry point overwrites it,
     * and request(boolean) reads it and resets it to NONE.
     */
    protected String requestType = RequestType.NONE;
    
    /**
     * Callbacks are held between a public call and its asynchronous reply; each is replaced by the
     * next call of the same kind, so only the latest caller is answered.
     */
    protected FacebookInterface.LoginCallback loginCallback;
    protected FacebookInterface.GetUnauthorizedFriendsCallback getUnauthorizedFriendsCallback;
    protected FacebookInterface.SendInvitesCallback sendInvitesCallback;
	protected FacebookInterface.ShareFeedCallback shareFeedCallback;
	protected FacebookInterface.GetRequestIdCallback getRequestIdCallback;
    
    /**
     * Invite inputs are kept in fields so processSendInvite can read them, both when sendInvites
     * runs it and when request(true) runs it later.
     */
    protected String inviteToIds;
    protected String inviteTitle;
    protected String inviteMessage;
    protected String inviteData;
    protected String feedParams;
    
    /**
     * Assigned in onCreate, so logPurchasedEvent depends on onCreate having run first.
     */
    protected AppEventsLogger logger;

    @Override
	public void onCreate(final Activity activity, Bundle savedInstanceState) 
	{
		// The SDK is initialized before app activation and logger creation, both of which use it.
		FacebookSdk.sdkInitialize(activity);
        AppEventsLogger.activateApp(activity.getApplication()); 
		logger = AppEventsLogger.newLogger(activity.getApplication());
		
		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
		
		// The isInitialized check skips a second Audience Network initialization when the activity
		// is recreated within the same process.
		if(!AudienceNetworkAds.isInitialized(activity))
		{
			AudienceNetworkAds.buildInitSettings(activity).initialize();
		}
		
		// The bundle is null on first launch; on recreation the pending request type comes back,
		// or null if onSaveInstanceState did not write one.
		if(savedInstanceState != null)
		{
			try
			{
				requestType = savedInstanceState.getString(REQUEST_TO_APPLY_KEY);
			}
			catch(Exception e)
			{
				Log.e(SIG, e.getMessage());
			}
		}
	}

	@Override
	public void onStart(Activity activity)
	{
		
	}

	@Override
	public void onResume(Activity activity) 
	{
		// Reactivates app event tracking on every resume, paired with deactivateApp in onPause.
		AppEventsLogger.activateApp(activity.getApplication());
	}

	@Override
	public void onPause(Activity activity) 
	{
		AppEventsLogger.deactivateApp(activity);
	}

	@Override
	public void onStop(Activity activity) 
	{

	}

	@Override
	public void onDestroy(Activity activity) 
	{


	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle savedInstanceState) 
	{
		// A null requestType is not written, so a bundle restored without the key gives null in
		// onCreate.
		if (savedInstanceState != null && requestType != null)
        {
			savedInstanceState.putString(REQUEST_TO_APPLY_KEY, requestType);
        }
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState)
	{
		
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
	{
		// Without this forwarding, the login, game request and share callbacks registered on
		// callbackManager never fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRestart(Activity activity) 
	{
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{

	}
	
	/**
	 * Copies the pending type and clears it before dispatching, so a new request set during
	 * dispatch is not wiped afterwards; for example, a pending SEND_INVITE with bGranted false
	 * reaches processSendInviteFail and the callback receives "fail".
	 */
	protected void request(boolean bGranted) 
	{
		String request = requestType;
		requestType = RequestType.NONE;
       
        if (bGranted) 
        {
        	if(request == RequestType.LOGIN)
        	{
        		processLogin();
        	}
        	else if(request == RequestType.GET_UNAUTHORIZED_FRIENDS)
        	{
        		// Requests that run after a grant always use the fixed limit "200".
        		processGetUnauthorizedFriends("200");
        	}
        	else if(request == RequestType.GET_REQUEST_ID)
        	{
        		processGetRequestId();
        	}
        	else if(request == RequestType.SEND_INVITE) 
        	{
				processSendInvite();
			}
        	else if(request == RequestType.SHARE_FEED) 
        	{
				processShareFeed();
			}
        } 
        else 
        {
			if(request == RequestType.LOGIN)
			{
				processLoginFail();
			}
			else if(request == RequestType.GET_UNAUTHORIZED_FRIENDS)
			{
				processGetUnauthorizedFriendsFail();
			}
			else if(request == RequestType.GET_REQUEST_ID)
			{
				processGetRequestIdFail();
			}
			else if(request == RequestType.SEND_INVITE)
			{
				processSendInviteFail();
			} 
			else if(request == RequestType.SHARE_FEED)
			{
				processShareFeedFail();
			}
			else if(request == RequestType.SHOW_REWARD_AD) 
			{
				// A reward ad has only a denial branch here, and it reports the word
				// "NoPermissionGranted" to the ad callback.
				processShowRewardVedioAdResult("NoPermissionGranted");
			}
        }
    }
	
	/**
	 * Only logs and drops the stored login callback without calling it; login results come from
	 * the listener that login registers.
	 */
	protected void processLogin() 
	{		
		Log.d(SIG, "processLogin");
		FacebookInterface.LoginCallback func = loginCallback;
		loginCallback = null;
    }
	
	/**
	 * Reports "fail" once, then drops the callback so a second failure finds nothing to call.
	 */
	protected void processLoginFail()
	{
		FacebookInterface.LoginCallback func = loginCallback;
		if(func != null)
		{
			func.call("fail");
		}
		
		loginCallback = null;
	}
	
	protected void processGetUnauthorizedFriends(String limit) 
	{	
		// A null or empty limit falls back to "200".
		if(limit == null || limit.isEmpty())
		{
			limit = "200";
		}
    	
		Bundle params = new Bundle();
    	params.putString("limit", limit);
		// Runs asynchronously with the current access token, and onCompleted handles both the
		// error and the data outcomes.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", params, HttpMethod.GET, new GraphRequest.Callback() 
		{

			@Override
			public void onCompleted(GraphResponse response) 
			{
				FacebookRequestError error = response.getError();
				if(error != null)
				{		
					Log.d(SIG, error.toString());
					processGetUnauthorizedFriendsFail();
				}
				else
				{
					String results = response.getRawResponse();
					try
					{
						// Reshapes each entry into id, name and url; for example
						// {"data":[{"id":"1","name":"A","picture":{"data":{"url":"u"}}}]} becomes
						// [{"id":"1","name":"A","url":"u"}].
						JSONObject resultJson = new JSONObject(results);
						JSONArray dataJson = resultJson.getJSONArray("data");
						int size = dataJson.length();
						JSONArray friendsJson = new JSONArray(); 
						
						for (int i = 0; i < size; i++)
						{
							JSONObject oneFriendJsonObject = dataJson.getJSONObject(i);
							// getJSONObject throws when "picture" is absent, so a single friend
							// without one sends the whole response to the catch and the fail path.
							JSONObject pictureJsonObject = oneFriendJsonObject.getJSONObject("picture");
							JSONObject oneFriendData = new JSONObject();
							oneFriendData.put("id", oneFriendJsonObject.optString("id"));
							oneFriendData.put("name", oneFriendJsonObject.optString("name"));

							if(pictureJsonObject != null)
							{
								JSONObject pictureData = pictureJsonObject.optJSONObject("data");
								if(pictureData != null)
								{
									oneFriendData.put("url", pictureData.optString("url"));
								}
							}
							
							friendsJson.put(oneFriendData);
						}
						
						// With no callback set, the built list is dropped silently.
						if(getUnauthorizedFriendsCallback != null)
						{
							getUnauthorizedFriendsCallback.call(friendsJson.toString());
						}
					}
					catch(Exception e)
					{
						Log.e(SIG, e.getMessage(), e);
						processGetUnauthorizedFriendsFail();
					}
				}
			}
			
		}).executeAsync();
	}
	
	/**
	 * Reports "fail" but, unlike processLoginFail, keeps the callback set.
	 */
	protected void processGetUnauthorizedFriendsFail() 
	{
		FacebookInterface.GetUnauthorizedFriendsCallback func = getUnauthorizedFriendsCallback;
        if(func != null)
        {
        	func.call("fail");
        }
	}
	
	protected void processSendInvite() 
	{
		Bundle params  = new Bundle();
		params.putString("message", inviteMessage);
		params.putString("title", inviteTitle);
		params.putString("to", inviteToIds);
		params.putString("data", inviteData);	
		Log.d(SIG, ">>>>>inviteToIds = " + inviteToIds);

		// The callback is registered on the shared callbackManager before show, so the dialog
		// result reaches it through onActivityResult.
		GameRequestDialog gameRequestDialog = new GameRequestDialog(Cocos2dxApp.getContext());
		gameRequestDialog.registerCallback(callbackManager,  new FacebookCallback<GameRequestDialog.Result>()
		{
			@Override
			public void onSuccess(GameRequestDialog.Result results) 
			{
				Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>invite Success");
				String id = results.getRequestId();
				// A result with a null request id calls no callback at all.
				if(id != null) 
				{
					Iterator<String> it = results.getRequestRecipients().iterator();
					StringBuilder stringBuilder = new StringBuilder();
					while (it.hasNext())
					{
						String rid = it.next();
						// Adds a comma only between recipients, so ["11","22"] becomes "11,22" and
						// the reply is {"requestId":id,"toIds":"11,22"}.
						if(stringBuilder.length() > 0)
						{
							stringBuilder.append(",");
						}
						stringBuilder.append(rid);
					}
					JSONObject result = new JSONObject();
					try
					{
						result.put("requestId", id);
						result.put("toIds", stringBuilder.toString());
					}
					catch(Exception e) 
					{
						Log.e(SIG, e.getMessage(), e);
					}

					if(sendInvitesCallback != null)
					{
						Log.d(SIG, "result = " + result.toString());
						sendInvitesCallback.call(result.toString());
					}
				}
			}

			@Override
			public void onCancel() 
			{
				Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>invite onCancel");
				// Cancel and error both report "fail".
				processSendInviteFail();
			}

			@Override
			public void onError(FacebookException e) 
			{
				Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>invite onError = " + e.getMessage());
				processSendInviteFail();
			}

		});

		// The content comes from the fields that sendInvites set before calling this method.
		GameRequestContent content = new GameRequestContent.Builder()
		.setMessage(inviteMessage)
		.setTitle(inviteTitle)
		.setData(inviteData)
		.setTo(inviteToIds)
		.build();
		
		gameRequestDialog.show(content);	
	}
	
	protected void processSendInviteFail() 
	{	
		FacebookInterface.SendInvitesCallback func = sendInvitesCallback;
       
		if(func != null)
        {
			func.call("fail");
        }
	}

	protected void processShareFeed() 
	{
		try
		{
			// Unparseable feedParams lands in the catch and is only logged, so the share callback
			// receives nothing.
			JSONObject paramsObj = new JSONObject(feedParams);

			Bundle postParams = new Bundle();
			postParams.putString("name", paramsObj.optString("name"));
			postParams.putString("caption", paramsObj.optString("caption"));
			postParams.putString("message", paramsObj.optString("message"));
			postParams.putString("link", paramsObj.optString("link"));
			postParams.putString("picture", paramsObj.optString("picture"));
			
			// Keys map as link to the content URL, name to the title, picture to the image URL and
			// message to the description; a missing key gives an empty string through optString.
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(paramsObj.optString("link")))
					.setContentTitle(paramsObj.optString("name"))
					.setImageUrl(Uri.parse(paramsObj.optString("picture")))
					.setContentDescription(paramsObj.optString("message"))
		            .build();

			// When the share dialog cannot show link content, nothing is displayed and no callback
			// is called.
			if(ShareDialog.canShow(ShareLinkContent.class))
			{
		        ShareDialog shareDialog = new ShareDialog(Cocos2dxApp.getContext());
		        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
		        {

					@Override
					public void onSuccess(Sharer.Result results) 
					{
						FacebookInterface.ShareFeedCallback func = shareFeedCallback;
						if(func != null)
						{
							// Success reports the literal "success", with no post details.
							func.call("success");
						}
					}

					@Override
					public void onError(FacebookException e) 
					{
						processShareFeedFail();
					}

					@Override
					public void onCancel() 
					{
						processShareFeedFail();
					}
		        	
		        });
		        shareDialog.show(content);
			}
		}
		catch(Exception e)
		{
			Log.e(SIG, e.getMessage(), e);
		}
	}
	
	/**
	 * This failure word is "failed", not the "fail" used by the other operations, so callers must
	 * compare against it exactly.
	 */
	protected void processShareFeedFail()
	{
		FacebookInterface.ShareFeedCallback func = shareFeedCallback;
		
		if(func != null)
		{
			func.call("failed");
		}
	}
	
	protected void processGetRequestId() 
	{
        // Fetches the user's app requests asynchronously with the current access token.
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", new GraphRequest.Callback()
        {
			@Override
            public void onCompleted(GraphResponse response) 
			{
				FacebookRequestError error = response.getError();
            	if(error != null)
            	{
            		Log.e(SIG, "Get apprequests error:" + error.toString());
            		processGetRequestIdFail();
            	}
            	else
            	{
            		String requestData = response.getRawResponse();
            		Log.d(SIG, "Get apprequests ret=" + requestData);
            		try
            		{
            			JSONObject requestJsonObj = new JSONObject(requestData);
            			// getJSONArray throws when "data" is missing, which leads to the catch and
            			// the fail path.
            			final JSONArray requestDataArrayObj = requestJsonObj.getJSONArray("data");
            			JSONObject requestDataObj = new JSONObject();
            			// Only the first request is returned, as
            			// {"requestId":id,"requestData":data}; an empty list gives "{}" rather
            			// than a failure.
            			if(requestDataArrayObj != null && requestDataArrayObj.length() > 0)
            			{
            				final JSONObject requestObj = requestDataArrayObj.getJSONObject(0);
            				String requestId = requestObj.optString("id");
            				String requestDataStr = requestObj.optString("data");
            				// optString never returns null, so putOpt always writes both keys when
            				// a request exists.
            				requestDataObj.putOpt("requestId", requestId);
            				requestDataObj.putOpt("requestData", requestDataStr);
            			}
            			
            			if(getRequestIdCallback != null)
            			{
	            			getRequestIdCallback.call(requestDataObj.toString());
            			}
            			
            		}
            		catch(Exception e)
            		{
            			Log.e(SIG, e.getMessage(), e);
            			processGetRequestIdFail();
            		}
            	}
            }
        }).executeAsync();
	}
    
    /**
     * Reports "fail" and leaves the callback set.
     */
    protected void processGetRequestIdFail()
    {
    	FacebookInterface.GetRequestIdCallback func = getRequestIdCallback;
        if(func != null)
            func.call("fail");
    }
    
    /**
     * Deletes the Graph object with the given id; the outcome is only logged and never reported to
     * a caller.
     */
    public void deleteRequestId(final String requestId)
    {
        GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), requestId, new GraphRequest.Callback()
        {
			@Override
            public void onCompleted(GraphResponse response)
            {
            	FacebookRequestError error  = response.getError();
            	if(error != null)
            	{
            		Log.e(SIG, "deleteRequestId error=" + error.toString());
            	}
            	else
            	{
            		String ret = response.getRawResponse();
            		Log.d(SIG, "deleteRequestId ret=" + ret);
            	}
            }
        }).executeAsync();
    }
    
	/**
	 * Reinitializes the SDK on the app context and marks LOGIN pending, and it calls the
	 * loginCallback parameter rather than the field.
	 */
	public void login(final FacebookInterface.LoginCallback loginCallback)
	{		
		FacebookSdk.sdkInitialize(Cocos2dxApp.getContext());
		
		requestType = RequestType.LOGIN;
		
        try 
		{
			// A cached token is returned at once, with no login UI and no listener registration.
			if (AccessToken.getCurrentAccessToken() != null) 
			{
				loginCallback.call(AccessToken.getCurrentAccessToken().getToken());
			} 
			else 
			{
				// The listener replies with the token, "cancel" or "fail", and it is registered
				// before the login starts so the result from onActivityResult finds it.
				loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
				{
					@Override
					public void onSuccess(LoginResult loginResult)
					{
						// Stores the new token as current, so later Graph requests in this class
						// use it.
						AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
						Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>login success");
						loginCallback.call(AccessToken.getCurrentAccessToken().getToken());
					}

					@Override
					public void onCancel()
					{
						Log.d(SIG, ">>>>>>>>>>>>>>>>>Facebook Login cancel");
						loginCallback.call("cancel");
					}

					@Override
					public void onError(FacebookException exception)
					{
						Log.d(SIG, ">>>>>>>>>>>>>>>>>Facebook Login error");
						Log.e(SIG, exception.getMessage(), exception);
						loginCallback.call("fail");
					}
				});
				// Asks for read permission to public_profile and email only.
				loginManager.logInWithReadPermissions(Cocos2dxApp.getContext(), Arrays.asList(
						"public_profile", "email"));
			}
		} 
		catch (FacebookException e) 
		{
			Log.e(SIG, e.getMessage(), e);
		}
	}
	
	/**
	 * Clears the SDK login only when a token exists; otherwise it just resets requestType, and
	 * neither branch reports back.
	 */
	public void logout() 
	{
		if (AccessToken.getCurrentAccessToken() != null)
		{
			loginManager.logOut();
		}
		else
		{
			requestType = RequestType.NONE;
		}
	}
	
	/**
	 * Stores the callback and runs the query immediately, without waiting for request(boolean).
	 */
	public void getUnauthorizedFriends(String limit, FacebookInterface.GetUnauthorizedFriendsCallback callback)
	{
		requestType = RequestType.GET_UNAUTHORIZED_FRIENDS;
		getUnauthorizedFriendsCallback = callback;
		processGetUnauthorizedFriends(limit);
	}
	
	/**
	 * Stores every input before processSendInvite runs, because that method reads them from
	 * fields.
	 */
	public void sendInvites(String data, String toIds, String title, String message, FacebookInterface.SendInvitesCallback callback)
	{
		sendInvitesCallback = callback;

		requestType = RequestType.SEND_INVITE;
		inviteMessage = message;
		inviteToIds = toIds;
		inviteTitle = title;
		inviteData =  data;
		
		processSendInvite();
	}
	
	/**
	 * The params string must be a JSON object, which processShareFeed parses.
	 */
	public void shareFeed(String params, FacebookInterface.ShareFeedCallback callback) 
	{
		shareFeedCallback = callback;
		
		requestType = RequestType.SHARE_FEED;
		feedParams = params;

		processShareFeed();
	}
	
	/**
	 * The callback must be set before the asynchronous request runs, because the reply reads the
	 * field.
	 */
	public void getRequestId(FacebookInterface.GetRequestIdCallback callback) 
	{
		getRequestIdCallback = callback;
		
		requestType = RequestType.GET_REQUEST_ID;
		processGetRequestId();
	}
	
	/**
	 * Opens the Messenger dialog for the link with no callback registered, so the outcome is never
	 * reported.
	 */
	public void sendMessengerMsg(final String link)
	{
	    Log.d(FacebookBean.SIG, "messengerShareLink link = " + link);
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(link))
				.build();
		
        MessageDialog.show(Cocos2dxApp.getContext(), content);

	}
	
	/**
	 * Currency.getInstance throws IllegalArgumentException for an unknown currency code.
	 */
	public void logPurchasedEvent(int quantity, String productType, String productId, String currencyCode, int amount) 
	{				
		Bundle parameters = new Bundle();
		
		parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, quantity);
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, productType);
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
		parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode);

		// amount is given in cents
		double price = amount / 100.0;
       // BigDecimal.valueOf goes through Double.toString, so 199 cents becomes 1.99 exactly rather
       // than a long binary fraction.
       logger.logPurchase(BigDecimal.valueOf(price),Currency.getInstance(currencyCode),parameters);
	}
	
	/**
	 * The single ad instance is replaced each time a fresh load starts.
	 */
	private RewardedVideoAd		rewardedVideoAd;
	/**
	 * When true, the ad is shown as soon as it finishes loading; onAdLoaded clears it once it
	 * shows the ad.
	 */
	boolean isShowLoaded = false;
	/**
	 * The ad counts as ready only when it exists, has loaded and has not been invalidated.
	 */
	protected Boolean isRewardedVideoReady()
	{
		if(rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated())
		{
			Log.d(SIG, "checkRewardedVideo is exist and validated");
			return true;
		}
		return false;
	}
	
	/**
	 * If an ad is ready it shows now; otherwise it loads one and shows it on load, and later
	 * events go to this callback.
	 */
	public void showRewardVedio(String placementID, FacebookInterface.ShowRewardVedioAdsCallback showRewardVedioAdsCallback)
	{
		Log.d(SIG,"showRewardVedio "+placementID);
		this.showRewardVedioAdsCallback = showRewardVedioAdsCallback;

		if(isRewardedVideoReady())
		{
			Log.d(SIG, "showRewardVedio rewardedVedioAd is exist and validated");
			rewardedVideoAd.show();
		}
		else
		{
			preloadRewardedVedio(placementID,true); 
		}
	}

	public void preloadRewardedVedio(final String placementID, boolean isShowLoaded)
	{
		// Set before the readiness check so the listener's onAdLoaded sees the latest request.
		this.isShowLoaded = isShowLoaded;
		Log.d(SIG, "preloadRewardedVedio "+placementID);
		if(isRewardedVideoReady())
		{
			Log.d(SIG, "preloadRewardedVedio rewardedVedioAd is exist and validated");
			if(!this.isShowLoaded)
				return;
			// The ready ad is shown; the next one is preloaded when it completes or closes.
			this.rewardedVideoAd.show();
			return;
		}
		try
		{
			final Cocos2dxApp context = Cocos2dxApp.getContext();
			// Each load uses a new ad object, and the listener below keeps placementID so it can
			// preload the next ad.
			rewardedVideoAd = new RewardedVideoAd(context, placementID);
			RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener()
			{
				@Override
				public void onError(Ad ad, AdError error)
				{
					// Any load error is reported as "noFill", whatever the SDK's reason.
					processShowRewardVedioAdResult("noFill");
					Log.e(SIG, "Rewarded video ad failed to load: " + ad + ", " + error.getErrorMessage());
				}

				@Override
				public void onAdLoaded(Ad ad)
				{
					Log.d(SIG, "Rewarded video ad is loaded and ready to be displayed! isShowLoaded:"+FacebookBean.this.isShowLoaded);
					// The flag is cleared before show so that the preloads started after
					// completion or close do not show automatically.
					if(FacebookBean.this.isShowLoaded)
					{
						FacebookBean.this.isShowLoaded = false;
						rewardedVideoAd.show();
					}
				}

				@Override
				public void onAdClicked(Ad ad)
				{
					Log.d(SIG, "Rewarded video ad clicked!");
				}

				@Override
				public void onLoggingImpression(Ad ad)
				{
					Log.d(SIG, "Rewarded video ad impression logged!");
				}

				@Override
				public void onRewardedVideoCompleted()
				{
					// Starts the next load without showing it, then reports "completed";
					// onRewardedVideoClosed does the same with "closed".
					preloadRewardedVedio(placementID,false);
					processShowRewardVedioAdResult("completed");
					Log.d(SIG, "Rewarded video completed!");
				}

				@Override
				public void onRewardedVideoClosed()
				{
					preloadRewardedVedio(placementID,false);
					processShowRewardVedioAdResult("closed");
					Log.d(SIG, "Rewarded video ad closed!");
				}
			};

			Log.d(SIG, "rewardedVideoAd.loadAd");
			rewardedVideoAd.loadAd(
					rewardedVideoAd.buildLoadAdConfig()
							.withAdListener(rewardedVideoAdListener)
							.build());
		}
		catch (Exception e)
		{
			Log.e(SIG, e.getMessage(), e);
		}

	}
	
	/**
	 * Forwards the result word ("completed", "closed", "noFill" or "NoPermissionGranted") and
	 * keeps the callback, so it also receives every later ad event.
	 */
	protected void processShowRewardVedioAdResult(String result)
	{
		Log.d(SIG,"processShowRewardVedioAdResult result = "+result);
		FacebookInterface.ShowRewardVedioAdsCallback func = showRewardVedioAdsCallback;
		if(func != null)
		{
			func.call(result);
		}
	}
	/**
	 * Only showRewardVedio sets this, so a preload-only call reports to whichever callback was
	 * stored last.
	 */
	protected FacebookInterface.ShowRewardVedioAdsCallback showRewardVedioAdsCallback;
}
