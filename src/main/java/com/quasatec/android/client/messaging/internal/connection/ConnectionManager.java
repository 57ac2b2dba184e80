/*
 * Singleton between the account and its ConnectionThread: updateConnections starts the account's
 * connection, also on every timer tick, sendPacket writes on it once logged in, and the thread
 * reports state changes and incoming packets back here. Reports from a thread that is no longer
 * its item's current one are dropped. On connected the OnAuthorizedListener managers are called,
 * on a lost connection the OnDisconnectListener managers, and each packet goes to the
 * OnPacketListener managers with the sender's bare JID.
 */
package com.quasatec.android.client.messaging.internal.connection;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.extension.error.Error;
import com.quasatec.android.client.messaging.internal.extension.error.ErrorProvider;
import com.quasatec.android.client.messaging.internal.extension.push.Push;
import com.quasatec.android.client.messaging.internal.extension.push.PushProvider;
import com.quasatec.android.client.messaging.internal.extension.receipt.Received;
import com.quasatec.android.client.messaging.internal.extension.receipt.ReceivedProvider;
import com.quasatec.android.client.messaging.internal.extension.receipt.Request;
import com.quasatec.android.client.messaging.internal.extension.receipt.RequestProvider;
import com.quasatec.android.client.messaging.internal.extension.seen.Seen;
import com.quasatec.android.client.messaging.internal.extension.seen.SeenProvider;
import com.quasatec.android.client.messaging.internal.extension.undelivered.Undelivered;
import com.quasatec.android.client.messaging.internal.extension.undelivered.UndeliveredProvider;
import com.quasatec.android.client.messaging.internal.listener.OnCloseListener;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps the account connected and sends its packets. Connection events arrive on the UI thread
 * and go to the OnAuthorizedListener, OnDisconnectListener and OnPacketListener managers.
 * Not thread-safe.
 */
public class ConnectionManager implements OnTimerListener, OnCloseListener {

	private static final ConnectionManager instance = new ConnectionManager();

	static {
		// Runs once on class load: registers this manager with the client and adds the parsers for
		// the SDK's own extensions.
		CcsClient.getInstance().addManager(instance);

		// Chat states and last activity come with smackx's own providers.
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider(Push.ELEMENT_NAME, Push.NAMESPACE, new PushProvider());
		providers.addExtensionProvider(Error.ELEMENT_NAME, Error.NAMESPACE, new ErrorProvider());
		providers.addExtensionProvider(Received.ELEMENT_NAME, Received.NAMESPACE, new ReceivedProvider());
		providers.addExtensionProvider(Request.ELEMENT_NAME, Request.NAMESPACE, new RequestProvider());
		providers.addExtensionProvider(Seen.ELEMENT_NAME, Seen.NAMESPACE, new SeenProvider());
		providers.addExtensionProvider(Undelivered.ELEMENT_NAME, Undelivered.NAMESPACE, new UndeliveredProvider());

		// Puts PLAIN at index 0 of Smack's preferred SASL mechanisms.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	private ConnectionManager() {
	}

	/**
	 * Connects the account unless it is connected or connecting; without a user request at most
	 * every few seconds.
	 */
	public void updateConnections(boolean userRequest) {
		AccountManager accountManager = AccountManager.getInstance();
		// getAccount() gives the held JID and getAccount(JID) its item; with no account both are
		// null and nothing starts.
		ConnectionItem accountItem = accountManager.getAccount(accountManager.getAccount());
		if (accountItem != null) {
			accountItem.connect(userRequest);
		}
	}

	/**
	 * Sends the packet on the account's connection.
	 * @throws NetworkException when the account is not connected and logged in.
	 */
	public void sendPacket(String account, Packet packet) throws NetworkException {
		AccountItem accountItem = AccountManager.getInstance().getAccount(account);
		ConnectionThread connectionThread = accountItem == null ? null : accountItem.getConnectionThread();
		XMPPConnection connection = connectionThread == null ? null : connectionThread.getXMPPConnection();
		// Checked on the connection itself: packets that arrive while login() ends may be answered.
		if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
			// Nothing is sent or kept for later; the caller has to handle the failure.
			throw new NetworkException("Not connected: " + account);
		}
		connection.sendPacket(packet);
	}

	/** Drops the item's connection and tells the managers when it was connected. */
	public void disconnect(ConnectionItem connectionItem) {
		// Listeners hear of it only when the item was connected; dropping a connecting item is
		// silent.
		if (connectionItem.disconnect(ConnectionState.offline)) {
			onDisconnect(connectionItem);
		}
	}

	@Override
	public void onTimer() {
		// Each tick retries, and ConnectionItem limits unrequested attempts to one per
		// RECONNECT_INTERVAL.
		updateConnections(false);
	}

	@Override
	public void onClose() {
		AccountManager accountManager = AccountManager.getInstance();
		AccountItem accountItem = accountManager.getAccount(accountManager.getAccount());
		if (accountItem != null) {
			// The held account is disconnected with the state offline, so ticks do nothing until
			// connect is called again.
			disconnect(accountItem);
		}
	}

	/** A connection's new state; news of a connection that was dropped is ignored. */
	void onStateChanged(ConnectionThread connectionThread, ConnectionState state) {
		ConnectionItem connectionItem = connectionThread.getConnectionItem();
		// A closed thread may still report; after clearAccount, for example, the old item's thread
		// field is null, so a late state from its thread is ignored here.
		if (connectionItem.getConnectionThread() != connectionThread) {
			return;
		}
		if (state == ConnectionState.waiting) {
			// Waiting closes and clears the thread, so a later tick can start a fresh connection
			// once RECONNECT_INTERVAL has passed.
			if (connectionItem.disconnect(state)) {
				onDisconnect(connectionItem);
			}
			return;
		}
		// Other states are stored as they come; only connected notifies the managers.
		connectionItem.setState(state);
		if (state == ConnectionState.connected) {
			for (OnAuthorizedListener listener : CcsClient.getInstance().getManagers(OnAuthorizedListener.class)) {
				listener.onAuthorized(connectionItem);
			}
		}
	}

	void onPacket(ConnectionThread connectionThread, Packet packet) {
		ConnectionItem connectionItem = connectionThread.getConnectionItem();
		if (connectionItem.getConnectionThread() != connectionThread) {
			return;
		}
		// The resource is dropped so listeners get the bare sender JID.
		String bareAddress = StringUtils.parseBareAddress(packet.getFrom());
		for (OnPacketListener listener : CcsClient.getInstance().getManagers(OnPacketListener.class)) {
			listener.onPacket(connectionItem, bareAddress, packet);
		}
	}

	private void onDisconnect(ConnectionItem connectionItem) {
		// Every registered OnDisconnectListener manager is told, in the order the client returns
		// them.
		for (OnDisconnectListener listener : CcsClient.getInstance().getManagers(OnDisconnectListener.class)) {
			listener.onDisconnect(connectionItem);
		}
	}
}
