/*
 * Account side of a connection: the login name is the local part of the stored JID.
 */
package com.quasatec.android.client.messaging.internal.account;

import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;

import org.jivesoftware.smack.util.StringUtils;

/** The user's XMPP account: its bare JID and password. */
public class AccountItem extends ConnectionItem {

	private final String account;
	private final String password;

	/**
	 * Package-private, so only AccountManager creates accounts.
	 */
	AccountItem(String account, String password) {
		this.account = account;
		this.password = password;
	}

	/** The account's bare JID. */
	public String getAccount() {
		return account;
	}

	@Override
	protected String getUserName() {
		// e.g. "pu@server" logs in as "pu".
		return StringUtils.parseName(account);
	}

	@Override
	protected String getPassword() {
		return password;
	}
}
