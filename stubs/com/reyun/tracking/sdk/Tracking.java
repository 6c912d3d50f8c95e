/*
 * Stand-in for the tracking library com.reyun.tracking.sdk.Tracking, an ad-attribution service's
 * client that no registry serves. It sends nothing anywhere: each call is printed with its
 * arguments and kept, in order, in CALLS for the tests and the example to read.
 */
package com.reyun.tracking.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracking {

	public static final List<String> CALLS = new ArrayList<String>();

	private static void call(String call) {
		System.out.println("Tracking." + call);
		CALLS.add(call);
	}

	public static void setDebugMode(boolean debug) {
		call("setDebugMode(" + debug + ")");
	}

	public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
		call("initWithKeyAndChannelId(" + appKey + ", " + channelId + ")");
	}

	public static void exitSdk() {
		call("exitSdk()");
	}

	public static void setEvent(String eventName) {
		call("setEvent(" + eventName + ")");
	}

	public static void setEvent(String eventName, Map<String, String> params) {
		call("setEvent(" + eventName + ", " + params + ")");
	}

	public static void setRegisterWithAccountID(String accountId) {
		call("setRegisterWithAccountID(" + accountId + ")");
	}

	public static void setLoginSuccessBusiness(String accountId) {
		call("setLoginSuccessBusiness(" + accountId + ")");
	}

	public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
		call("setPayment(" + transactionId + ", " + paymentType + ", " + currencyType + ", " + currencyAmount + ")");
	}
}
