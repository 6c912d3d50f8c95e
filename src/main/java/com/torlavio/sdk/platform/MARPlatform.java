package com.torlavio.sdk.platform;

/**
 * The platform's clock.
 */
public class MARPlatform {

	private static MARPlatform instance;

	public static MARPlatform getInstance() {
		if (instance == null) {
			instance = new MARPlatform();
		}
		return instance;
	}

	/**
	 * The device's clock, which Android keeps from the network.
	 */
	public long getNetworkTime() {
		return System.currentTimeMillis();
	}
}
