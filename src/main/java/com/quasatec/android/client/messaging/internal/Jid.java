/*
 * Static helpers that turn user names into bare JIDs at the configured XMPP server.
 */
package com.quasatec.android.client.messaging.internal;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.R;
import com.quasatec.android.client.utils.PreferencesManager;

import org.jivesoftware.smack.util.StringUtils;

public class Jid {

	private Jid() {
	}

	/** The XMPP server from the settings: the host to connect to and the XMPP domain. */
	public static String getServer() {
		// A stored preference wins; otherwise the server string from the resources of the client's
		// context is used.
		return PreferencesManager.getString(R.string.ccs_xmpp_server_pref, CcsClient.getInstance()
				.getConfiguration().getContext().getString(R.string.ccs_xmpp_server));
	}

	/** "user" gives "user@server"; a JID with a domain keeps it and loses its resource. */
	public static String makeAsBareJid(String user) {
		// e.g. "u1" gives "u1@<server>", while "u1@host/res" gives "u1@host".
		if (user.indexOf('@') < 0) {
			return user + "@" + getServer();
		}
		return StringUtils.parseBareAddress(user);
	}
}
