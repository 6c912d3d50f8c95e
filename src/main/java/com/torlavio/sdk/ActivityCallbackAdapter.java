package com.torlavio.sdk;

/**
 * The game Activity's life-cycle calls that MARSDK hands on; override the ones needed.
 */
public class ActivityCallbackAdapter {

	public void onDestroy() {
	}
}
