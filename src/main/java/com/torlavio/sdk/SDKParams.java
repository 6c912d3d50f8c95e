/*
 * Wraps a map of string keys and values and turns a value into an int or a boolean when it is
 * read.
 */
package com.torlavio.sdk;

import java.util.Map;

/**
 * String settings and call arguments: "true"/"false" for switches, digits for numbers.
 */
public class SDKParams {

	private final Map<String, String> configs;

	public SDKParams(Map<String, String> configs) {
		// Stores the given map itself, not a copy, so later changes to that map show through every
		// getter.
		this.configs = configs;
	}

	public boolean contains(String key) {
		return configs.containsKey(key);
	}

	public String getString(String key) {
		return configs.get(key);
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a missing key or text such as "6.0".
	 */
	public int getInt(String key) {
		return Integer.parseInt(getString(key));
	}

	/**
	 * A missing key, or any text other than "true" in any letter case, gives false.
	 */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public Map<String, String> getConfings() {
		return configs;
	}
}
