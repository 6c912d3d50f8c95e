package com.torlavio.sdk.base;

import com.torlavio.sdk.verify.UToken;

/**
 * What the SDK core hands to a plug-in that listens.
 */
public interface IMARSDKListener {

	void onResult(int code, String msg);

	void onPayResult(int code, String msg);

	void onLoginResult(String result);

	void onSwitchAccount(String data);

	void onLogout();

	void onAuthResult(UToken token);

	void onRedeemResult(String data);
}
