/*
 * Connects the IAction callbacks to the TrackingConversionSDK singleton. Constructing it
 * initialises the tracking SDK and starts the play-time check. Register, login, levelUp, task,
 * purchase, buy and customEvent forward their parameters to the matching singleton methods.
 * createRole, enterGame and reportEvent are empty.
 */
package com.torlavio.sdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * Tracking IO SDK
 */
public class TrackingConversion implements IAction {

	/**
	 * Expects parseSDKParams to have filled the singleton first, through initSDKInApplication.
	 * Otherwise the app key is empty, initSDK returns early, and the play-time switch stays off,
	 * so reportEventByUserGameTime also returns at once.
	 */
	public TrackingConversion(Activity context) {
		TrackingConversionSDK.getInstance().initSDK();
		TrackingConversionSDK.getInstance().reportEventByUserGameTime();
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		// Reports support for every method name, so callers never skip this action.
		return true;
	}

	@Override
	public void register(SDKParams params) {
		TrackingConversionSDK.getInstance().Register(params);
	}

	@Override
	public void login(SDKParams params) {
		TrackingConversionSDK.getInstance().Login(params);
	}

	@Override
	public void createRole(SDKParams params) {

	}

	@Override
	public void enterGame(SDKParams params) {
	}

	@Override
	public void levelUp(SDKParams params) {
		int levelup = params.getInt("levelup");
		TrackingConversionSDK.getInstance().levelup(levelup);
	}

	/**
	 * Checks the keys in the order startLevel, failLevel, finishLevel and forwards only the first
	 * one present. If none is present, nothing is sent.
	 */
	@Override
	public void task(SDKParams params) {
		// 任务触发
		if (params.contains("startLevel")) {
			String level = params.getString("startLevel");
			TrackingConversionSDK.getInstance().startLevel(level);
		} else if (params.contains("failLevel")) {
			String level = params.getString("failLevel");
			TrackingConversionSDK.getInstance().failLevel(level);
		} else if (params.contains("finishLevel")) {
			String level = params.getString("finishLevel");
			TrackingConversionSDK.getInstance().finishLevel(level);
		}
	}

	@Override
	public void purchase(SDKParams params) {
		Log.w("MARSDK", "purchase: ");
		// Null params or an empty config map skip the report. Otherwise pay applies its time gates
		// before any payment is sent.
		if (params != null && params.getConfings().size() > 0) {
			TrackingConversionSDK.getInstance().pay(params);
		} else {
			Log.w("MARSDK", "login: params is null,not report");
		}
	}

	@Override
	public void buy(SDKParams params) {
		String item = params.getString("targetID");
		int num = params.getInt("targetCount");
		int costAmount = params.getInt("amount");
		TrackingConversionSDK.getInstance().buy(item, num, costAmount);
	}

	@Override
	public void customEvent(String eventName, SDKParams params) {
		// Null params become null dimensions, which makes customEvent send the bare event name.
		TrackingConversionSDK.getInstance().customEvent(eventName, (params != null) ? params.getConfings() : null);
	}

	@Override
	public void reportEvent(String mapType, JSONObject extraJSON) {
		
	}
}
