package com.torlavio.sdk.verify;

/**
 * A login's verified token, as IMARSDKListener.onAuthResult hands it.
 */
public class UToken {
}
