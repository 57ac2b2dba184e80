/*
 * Tests a service restart that finds an account already stored. The service is created first,
 * which builds the client. Login preferences are then written as an earlier start would have
 * stored them, and the client's configuration reloads them. Only after that is the service
 * started, and the test checks that the stored account connects with the android resource.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;

import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;
import com.quasatec.android.client.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A service restart with an account stored by an earlier start: its own JVM, as the client is built once. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRestartTest {

	@Test
	public void restartWithStoredAccountLogsInAgain() throws Exception {
		String user = "s" + Long.toString(System.currentTimeMillis(), 36);
		TestSupport.register(TestSupport.PARTNER + user, "secret");
		// The system creates the service, whose client loads what the earlier start stored, then starts it.
		ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
		PreferencesManager.setBoolean(R.string.ccs_initialized, true);
		PreferencesManager.setString(R.string.ccs_partner_id, TestSupport.PARTNER);
		PreferencesManager.setString(R.string.ccs_user_id, user);
		PreferencesManager.setString(R.string.ccs_password, "secret");
		PreferencesManager.setString(R.string.ccs_xmpp_server_pref, "localhost");
		// The configuration is reloaded because the client read its preferences during create(),
		// before these values existed.
		CcsClient.getInstance().getConfiguration().load();
		// The service must be started after the load; otherwise it would not see the stored
		// account.
		service.startCommand(0, 1);

		AccountManager accounts = AccountManager.getInstance();
		TestSupport.waitFor(() -> accounts.getConnectionState() == ConnectionState.connected);
		String account = TestSupport.PARTNER + user + "@localhost";
		assertEquals(account, accounts.getAccount());
		// The full JID carries the fixed resource android.
		assertEquals(account + "/android", accounts.getAccount(account).getConnectionThread().getXMPPConnection().getUser());
	}
}
