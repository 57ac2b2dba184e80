/*
 * Base for an XMPP login that keeps its live ConnectionThread, its ConnectionState and the time of
 * its last attempt. ConnectionManager calls connect to start a thread and disconnect to close it,
 * and compares getConnectionThread with reporting threads to drop news from closed ones.
 */
package com.quasatec.android.client.messaging.internal.connection;

/**
 * Something that logs in to the XMPP server: holds its current connection and state. Used on the
 * UI thread only.
 */
public abstract class ConnectionItem {

	/** Least time between two connection attempts that nobody asked for. */
	private static final long RECONNECT_INTERVAL = 5000;

	private ConnectionThread connectionThread;
	private ConnectionState state = ConnectionState.offline;
	/**
	 * Starts at 0, so the first connect is never held back.
	 */
	private long lastAttempt;

	/** Local part of the JID to log in with. */
	protected abstract String getUserName();

	protected abstract String getPassword();

	/** The current connection, null while there is none. */
	public ConnectionThread getConnectionThread() {
		return connectionThread;
	}

	public ConnectionState getState() {
		return state;
	}

	void setState(ConnectionState state) {
		this.state = state;
	}

	/**
	 * Starts a connection unless there is one. Without a user request it waits
	 * RECONNECT_INTERVAL after the last attempt.
	 */
	void connect(boolean userRequest) {
		long now = System.currentTimeMillis();
		// e.g. last attempt at 10 000 ms, now 13 000 ms: 3 000 is below RECONNECT_INTERVAL, so a
		// timer call returns and a user request goes ahead; an existing thread stops both.
		if (connectionThread != null || (!userRequest && now - lastAttempt < RECONNECT_INTERVAL)) {
			return;
		}
		// The thread is stored before it starts, so its first report already counts as current.
		lastAttempt = now;
		state = ConnectionState.connecting;
		connectionThread = new ConnectionThread(this);
		connectionThread.start();
	}

	/** Drops the connection and takes the new state; returns whether it was connected. */
	boolean disconnect(ConnectionState newState) {
		// Read before the state is overwritten; connecting and waiting count as not connected.
		boolean wasConnected = state == ConnectionState.connected;
		if (connectionThread != null) {
			connectionThread.close();
			// Clearing the field makes the closed thread stale for ConnectionManager and lets the
			// next connect start a new one.
			connectionThread = null;
		}
		state = newState;
		return wasConnected;
	}
}
