package com.selratra.social.facebook;

/**
 * The callbacks that FacebookBean answers; each gets the result as a string.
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
}
