/*
 * Singleton holding at most one AccountItem built from the client Configuration. When the
 * configuration changes, or the client finishes initializing, setAccount builds the bare JID from
 * partner id and user id, replaces any different account and asks ConnectionManager to connect it.
 * ConnectionManager reads the account back through getAccount() and getAccount(String).
 */
package com.quasatec.android.client.messaging.internal.account;

import android.text.TextUtils;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.Configuration;
import com.quasatec.android.client.messaging.internal.Jid;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;
import com.quasatec.android.client.messaging.internal.listener.OnConfigurationChangedListener;
import com.quasatec.android.client.messaging.internal.listener.OnInitializedListener;

/**
 * Holds the one XMPP account: partner id + user id at the XMPP server, with the configured
 * password. It is taken from the configuration once the client is started with messaging
 * enabled. Not thread-safe.
 */
public class AccountManager implements OnConfigurationChangedListener, OnInitializedListener {

	private static final AccountManager instance = new AccountManager();

	static {
		// Registration happens when the class is first loaded; until then the client cannot reach
		// this manager.
		CcsClient.getInstance().addManager(instance);
	}

	private AccountItem accountItem;

	public static AccountManager getInstance() {
		return instance;
	}

	private AccountManager() {
	}

	/** The default account's bare JID, null when there is none. */
	public String getAccount() {
		return accountItem == null ? null : accountItem.getAccount();
	}

	/** The item of that account, null when it is not the one held. */
	public AccountItem getAccount(String account) {
		// A different JID or null gives null, so callers asking for a replaced account get nothing
		// to act on.
		return accountItem != null && accountItem.getAccount().equals(account) ? accountItem : null;
	}

	public ConnectionState getConnectionState() {
		// Without an account the state is offline.
		return accountItem == null ? ConnectionState.offline : accountItem.getState();
	}

	/** Disconnects the account and forgets it. */
	public void clearAccount() {
		if (accountItem != null) {
			// Disconnected before being forgotten, so ConnectionManager can still tell its
			// listeners about it.
			ConnectionManager.getInstance().disconnect(accountItem);
			accountItem = null;
		}
	}

	/** start() has stored the ids the server gave: take the account. */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		setAccount(configuration);
	}

	/** After a restart the client was already started: take the account stored then. */
	@Override
	public void onInitialized() {
		// Only an initialized client has a configuration worth reading here.
		if (CcsClient.isInitialized()) {
			setAccount(CcsClient.getInstance().getConfiguration());
		}
	}

	/** Takes and connects the configured account, unless it is the one held already. */
	private void setAccount(Configuration configuration) {
		// With messaging off or an id missing nothing happens, and a held account stays as it was.
		if (!configuration.isEnableMessaging() || configuration.getPartnerId() == null
				|| configuration.getUserId() == null) {
			return;
		}
		// e.g. partner id "p" and user id "u" give "pu@<server>".
		String account = Jid.makeAsBareJid(configuration.getPartnerId() + configuration.getUserId());
		String password = configuration.getPassword();
		// Same JID and password keep the current connection; TextUtils.equals treats two nulls as
		// equal.
		if (accountItem != null && accountItem.getAccount().equals(account)
				&& TextUtils.equals(password, accountItem.getPassword())) {
			return;
		}
		// The new item has never tried to connect, so updateConnections(false) is not held back
		// and connects it at once.
		clearAccount();
		accountItem = new AccountItem(account, password);
		ConnectionManager.getInstance().updateConnections(false);
	}
}
