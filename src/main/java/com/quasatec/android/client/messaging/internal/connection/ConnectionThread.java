/*
 * Runs one account's XMPP session on a private single-thread executor: start() reads the settings
 * on the caller's thread and queues connect, and close() queues a disconnect behind it, then shuts
 * the executor down. Smack callbacks arrive on Smack's own threads, and connect reports the states
 * it reaches; post() turns all of these into UI-thread tasks for ConnectionManager, which
 * therefore sees them one at a time, in the order they were posted. A failed connect or a closed
 * link ends in the waiting state.
 */
package com.quasatec.android.client.messaging.internal.connection;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.R;
import com.quasatec.android.client.messaging.internal.Jid;
import com.quasatec.android.client.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;

/**
 * One XMPP connection of a ConnectionItem. Connecting, logging in and disconnecting run in order
 * on its own background thread; what happens to the connection is posted to the UI thread and
 * handled there by ConnectionManager.
 */
public class ConnectionThread implements ConnectionListener, PacketListener {

	private static final String TAG = ConnectionThread.class.getSimpleName();

	private static final String RESOURCE = "android";

	private final ConnectionItem connectionItem;
	/**
	 * One worker thread makes connect and close run strictly in the order queued, never
	 * overlapping.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Written on the worker thread and read from other threads, hence volatile.
	 */
	private volatile XMPPConnection xmppConnection;

	ConnectionThread(ConnectionItem connectionItem) {
		this.connectionItem = connectionItem;
	}

	/** The Smack connection, null until the background thread has made it. */
	public XMPPConnection getXMPPConnection() {
		return xmppConnection;
	}

	ConnectionItem getConnectionItem() {
		return connectionItem;
	}

	/** Connects and logs in on the background thread, with the server from the settings. */
	void start() {
		// The settings are read here on the caller's thread, so the task uses the values current
		// at start(); a non-numeric port string throws NumberFormatException here, before anything
		// is queued.
		final String server = Jid.getServer();
		final int port = Integer.parseInt(CcsClient.getInstance().getConfiguration().getContext()
				.getString(R.string.ccs_port_xmpp));
		final String user = connectionItem.getUserName();
		final String password = connectionItem.getPassword();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				connect(server, port, user, password);
			}
		});
	}

	private void connect(String server, int port, String user, String password) {
		ConnectionConfiguration configuration = new ConnectionConfiguration(server, port, server);
		configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Lost connections are made again by ConnectionManager's timer.
		configuration.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(configuration);
		// Stored before connecting, so getXMPPConnection() can return a connection that is not yet
		// connected or logged in.
		xmppConnection = connection;
		try {
			connection.connect();
			// The listeners are added after connect() but before login, so packets and closes that
			// happen during login already reach ConnectionManager; a null filter passes every
			// packet.
			connection.addConnectionListener(this);
			connection.addPacketListener(this, null);
			post(ConnectionState.authentication, null);
			connection.login(user, password, RESOURCE);
			post(ConnectionState.connected, null);
		} catch (XMPPException e) {
			Log.e(TAG, CcsClient.COMMON_LOG_PREFIX + " " + server + ":" + port + " " + e, Log.SDK);
			// Disconnects whatever part succeeded, since the failure may come from login after the
			// socket was open.
			connection.disconnect();
			post(ConnectionState.waiting, null);
		}
	}

	/** Disconnects on the background thread, after a connection attempt still running. */
	void close() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs after any queued connect has finished, so it sees the connection that task
				// stored.
				if (xmppConnection != null && xmppConnection.isConnected()) {
					xmppConnection.disconnect();
				}
			}
		});
		// Queued tasks still run, but no new task is accepted afterwards, so start() cannot be
		// used again on this object.
		executor.shutdown();
	}

	/** Hands a new state or an incoming packet to ConnectionManager on the UI thread. */
	private void post(final ConnectionState state, final Packet packet) {
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A non-null packet wins, and the state is then ignored.
				if (packet != null) {
					ConnectionManager.getInstance().onPacket(ConnectionThread.this, packet);
				} else {
					ConnectionManager.getInstance().onStateChanged(ConnectionThread.this, state);
				}
			}
		});
	}

	@Override
	public void processPacket(Packet packet) {
		post(null, packet);
	}

	@Override
	public void connectionClosed() {
		post(ConnectionState.waiting, null);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.e(TAG, CcsClient.COMMON_LOG_PREFIX + " " + e, Log.SDK);
		post(ConnectionState.waiting, null);
	}

	@Override
	public void reconnectingIn(int seconds) {
		// Smack's reconnection is off.
	}

	@Override
	public void reconnectionSuccessful() {
		// Smack's reconnection is off.
	}

	@Override
	public void reconnectionFailed(Exception e) {
		// Smack's reconnection is off.
	}
}
