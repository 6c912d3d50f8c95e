/*
 * Declares the calls that the SDK core and the game make on a plug-in, each taking its string
 * arguments in an SDKParams, with one method that says whether a named method is supported.
 */
package com.torlavio.sdk;

import org.json.JSONObject;

/**
 * The calls that the SDK core makes on a plug-in.
 */
public interface IAction {

	boolean isSupportMethod(String methodName);

	void register(SDKParams params);

	void login(SDKParams params);

	void createRole(SDKParams params);

	void enterGame(SDKParams params);

	void levelUp(SDKParams params);

	void task(SDKParams params);

	void purchase(SDKParams params);

	void buy(SDKParams params);

	/**
	 * params may be null: the tests call customEvent with null and expect the event to be reported
	 * without dimensions.
	 */
	void customEvent(String eventName, SDKParams params);

	void reportEvent(String mapType, JSONObject extraJSON);
}
