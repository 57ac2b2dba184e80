package com.quasatec.android.client.messaging.internal.connection;

/** State of a connection. The order is parcelled by Connection: append new values only. */
public enum ConnectionState {
	/** Not connected and not trying to. */
	offline,
	/** Connecting to the server. */
	connecting,
	/** Connected, logging in. */
	authentication,
	/** Logged in: packets can be sent. */
	connected,
	/** The connection failed or was lost; the timer connects again. */
	waiting,
}
