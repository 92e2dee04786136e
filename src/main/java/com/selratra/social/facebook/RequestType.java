/*
 * String constants naming the pending request, with NONE meaning none is pending. Because they are
 * Strings, compare them with equals, since values built elsewhere need not be the same objects.
 */
package com.selratra.social.facebook;

/**
 * The Facebook request that FacebookBean has pending.
 */
public class RequestType {
	public static final String NONE = "none";
	public static final String LOGIN = "login";
	public static final String GET_UNAUTHORIZED_FRIENDS = "getUnauthorizedFriends";
	public static final String GET_REQUEST_ID = "getRequestId";
	public static final String SEND_INVITE = "sendInvite";
	public static final String SHARE_FEED = "shareFeed";
	public static final String SHOW_REWARD_AD = "showRewardAd";
}
