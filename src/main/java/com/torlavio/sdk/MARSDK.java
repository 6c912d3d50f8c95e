/*
 * Keeps one shared core object that holds the game's Activity and two lists, one of listeners and
 * one of life-cycle callbacks. onResult and onDestroy go through these lists in the order the
 * entries were added. Plug-ins register before results arrive, and setContext must come before
 * getApplication.
 */
package com.torlavio.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.torlavio.sdk.base.IMARSDKListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK core: holds the game's Activity and hands the other plug-ins' results and the
 * Activity's destroy to every listener and callback it was given.
 */
public class MARSDK {

	private static MARSDK instance;
	private Activity context;
	private final List<IMARSDKListener> listeners = new ArrayList<IMARSDKListener>();
	private final List<ActivityCallbackAdapter> activityCallbacks = new ArrayList<ActivityCallbackAdapter>();

	private MARSDK() {
	}

	/**
	 * Creates the instance on the first call, so every later caller shares the same lists and
	 * Activity.
	 */
	public static MARSDK getInstance() {
		if (instance == null) {
			instance = new MARSDK();
		}
		return instance;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public Activity getContext() {
		return context;
	}

	/**
	 * Uses the Activity given to setContext, so setContext must have been called first.
	 */
	public Application getApplication() {
		return context.getApplication();
	}

	public void setActivityCallback(ActivityCallbackAdapter callback) {
		activityCallbacks.add(callback);
	}

	public void setSDKListener(IMARSDKListener listener) {
		listeners.add(listener);
	}

	/**
	 * Posts the runnable to the main looper rather than running it at once, so it runs only when
	 * that looper processes it.
	 */
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Calls each listener synchronously on the caller's thread; a listener added twice is called
	 * twice.
	 */
	public void onResult(int code, String msg) {
		for (IMARSDKListener listener : listeners) {
			listener.onResult(code, msg);
		}
	}

	public void onDestroy() {
		for (ActivityCallbackAdapter callback : activityCallbacks) {
			callback.onDestroy();
		}
	}
}
