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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class FacebookBeanTest extends AppTest {
	private final List<String> answers = new ArrayList<String>();

	private final Callable<Boolean> answered = new Callable<Boolean>() {
		public Boolean call() { return !answers.isEmpty(); }
	};

	/** The dialogs need the INTERNET permission, which the manifest asks for and a device grants. */
	@Before
	public void grantInternet() {
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	private FacebookBean facebook() {
		return Cocos2dxApp.getContext().getFacebookBean();
	}

	private Intent startedFacebookActivity() {
		Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void loginAnswersTheCurrentTokenOrCancelAndLogoutClearsIt() {
		facebook().login(answers::add);
		shadowOf(app).receiveResult(startedFacebookActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("[cancel]", answers.toString());

		AccessToken.setCurrentAccessToken(new AccessToken("tok", FacebookSdk.getApplicationId(), "42", null, null, null, null, null, null));
		facebook().login(answers::add);
		assertEquals("[cancel, tok]", answers.toString());
		facebook().logout();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void graphRequestsAnswerFailWhenTheGraphFails() throws Exception {
		facebook().getUnauthorizedFriends("10", answers::add);
		facebook().getRequestId(answers::add);
		facebook().deleteRequestId("123");
		await(new Callable<Boolean>() {
			public Boolean call() { return answers.size() == 2 && ShadowLog.getLogsForTag(FacebookBean.SIG).toString().contains("deleteRequestId error="); }
		});
		assertEquals("[fail, fail]", answers.toString());
	}

	@Test
	public void sendInvitesStartsTheGameRequestDialogAndACancelAnswersFail() {
		facebook().sendInvites("data", "11,22", "title", "message", answers::add);
		Intent started = startedFacebookActivity();
		shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, started);
		assertEquals("[fail]", answers.toString());
	}

	@Test
	public void shareFeedStartsTheShareDialog() {
		facebook().shareFeed("{\"name\":\"n\",\"link\":\"https://example.com/\",\"picture\":\"https://example.com/p.png\",\"message\":\"m\"}", answers::add);
		String dialog = startedFacebookActivity().getExtras().toString();
		assertTrue(dialog, dialog.contains("https://example.com/"));
	}

	@Test
	public void messengerMessageAndPurchaseEventRunThroughTheSdk() {
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		facebook().sendMessengerMsg("https://example.com/x");
		startedFacebookActivity();
		facebook().logPurchasedEvent(2, "gem", "gem_1", "USD", 199);
		String events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString();
		assertTrue(events, events.contains("fb_mobile_purchase") && events.contains("\"_valueToSum\":1.99"));
	}

	@Test
	public void rewardedVideoLoadsAnAdAndAnswersNoFillWithoutAnAdService() throws Exception {
		facebook().showRewardVedio("placement", answers::add);
		await(answered);
		facebook().preloadRewardedVedio("placement", false);
		await(new Callable<Boolean>() { public Boolean call() { return answers.size() == 2; } });
		assertEquals("[noFill, noFill]", answers.toString());
	}

	@Test
	public void thePendingRequestTypeIsSavedAndRestored() {
		facebook().shareFeed("not json", answers::add);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Cocos2dxApp restored = Robolectric.buildActivity(Cocos2dxApp.class).create(saved).get();
		assertEquals(RequestType.SHARE_FEED, restored.getFacebookBean().requestType);
	}
}
