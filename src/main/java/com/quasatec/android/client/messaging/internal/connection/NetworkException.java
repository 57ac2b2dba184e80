/*
 * Checked, so every sendPacket caller must catch it; the callers here log it or report it.
 */
package com.quasatec.android.client.messaging.internal.connection;

/** A packet could not be sent because the account is not connected. */
public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
}
