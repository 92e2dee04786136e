/*
 * Drives FacebookInterface's static calls through the Facebook SDK and checks what each one starts
 * or answers. The result is a FacebookActivity started for a result, a log line under an SDK tag,
 * or a value handed to a Lua id. Dialogs are answered with receiveResult on the activity's shadow.
 * Graph and ad requests get no service here, so most answers are cancel, fail or noFill.
 */
package com.selratra.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.selratra.AppTest;
import com.selratra.base.framework.Cocos2dxApp;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class FacebookBeanTest extends AppTest {
	/** The dialogs need the INTERNET permission, which the manifest asks for and a device grants. */
	@Before
	public void grantInternet() {
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	private Intent startedFacebookActivity() {
		// The next activity started for a result must be the SDK's FacebookActivity. Its intent is
		// returned so the test can answer it.
		Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void loginAnswersTheCurrentTokenOrCancelAndLogoutClearsIt() throws Exception {
		FacebookInterface.login(1);
		// Cancelling the login dialog answers cancel.
		shadowOf(app).receiveResult(startedFacebookActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("cancel", awaitLua(1));

		// With a current token set, login answers the token string to Lua.
		AccessToken.setCurrentAccessToken(new AccessToken("tok", FacebookSdk.getApplicationId(), "42", null, null, null, null, null, null));
		FacebookInterface.login(2);
		assertEquals("tok", awaitLua(2));
		FacebookInterface.logout();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void graphRequestsAnswerFailWhenTheGraphFails() throws Exception {
		// All three requests go out together. The wait ends only when both Lua ids have an answer
		// and the delete has logged its error under FacebookBean.SIG.
		FacebookInterface.getUnauthorizedFriends("10", 3);
		FacebookInterface.getRequestId(4);
		FacebookInterface.deleteRequestId("123");
		await(new Callable<Boolean>() {
			public Boolean call() { return !lua(3).isEmpty() && !lua(4).isEmpty() && ShadowLog.getLogsForTag(FacebookBean.SIG).toString().contains("deleteRequestId error="); }
		});
		assertEquals("[fail] [fail]", lua(3) + " " + lua(4));
	}

	@Test
	public void sendInvitesStartsTheGameRequestDialogAndACancelAnswersFail() throws Exception {
		FacebookInterface.sendInvites("data", "11,22", "title", "message", 5);
		Intent started = startedFacebookActivity();
		// The started intent itself is passed back as the result data, with RESULT_CANCELED.
		shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, started);
		assertEquals("fail", awaitLua(5));
	}

	@Test
	public void shareFeedStartsTheShareDialog() {
		// The link from the feed JSON must appear in the share dialog's extras.
		FacebookInterface.shareFeed("{\"name\":\"n\",\"link\":\"https://example.com/\",\"picture\":\"https://example.com/p.png\",\"message\":\"m\"}", 6);
		String dialog = startedFacebookActivity().getExtras().toString();
		assertTrue(dialog, dialog.contains("https://example.com/"));
	}

	@Test
	public void messengerMessageAndPurchaseEventRunThroughTheSdk() {
		// Debug mode and APP_EVENTS logging make the SDK log app events under the tag read below.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookInterface.sendMessengerMsg("https://example.com/x");
		startedFacebookActivity();
		// The amount 199 is logged as _valueToSum 1.99, that is, divided by 100.
		FacebookInterface.logPurchasedEvent(2, "gem", "gem_1", "USD", 199);
		String events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString();
		assertTrue(events, events.contains("fb_mobile_purchase") && events.contains("\"_valueToSum\":1.99"));
	}

	@Test
	public void rewardedVideoLoadsAnAdAndAnswersNoFillWithoutAnAdService() throws Exception {
		FacebookInterface.showRewardVedio("placement", 8);
		// The first noFill comes from showing, and preloading then adds a second one.
		awaitLua(8);
		FacebookInterface.preloadRewardedVedio("placement", false);
		await(new Callable<Boolean>() { public Boolean call() { return lua(8).size() == 2; } });
		assertEquals("[noFill, noFill]", lua(8).toString());
	}

	@Test
	public void thePendingRequestTypeIsSavedAndRestored() {
		// Input that is not JSON still sets the pending request type. That type must survive
		// saveInstanceState and be restored into a new Cocos2dxApp's FacebookBean.
		FacebookInterface.shareFeed("not json", 9);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Cocos2dxApp restored = Robolectric.buildActivity(Cocos2dxApp.class).create(saved).get();
		assertEquals(RequestType.SHARE_FEED, restored.getFacebookBean().requestType);
	}
}
