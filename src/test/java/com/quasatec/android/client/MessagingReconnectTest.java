/*
 * Tests the messaging client's timer-driven reconnect. The test starts a client for a new user and
 * waits until it is connected. It then logs a plain connection in with the same account and
 * resource, so the server drops the SDK's stream, and the client goes to waiting. Finally it
 * advances the main looper until the timer logs in again on a new ConnectionThread.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;
import com.quasatec.android.client.messaging.internal.connection.ConnectionThread;

import java.time.Duration;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The timer's login after the server drops the connection: its own JVM, as the client's timer
 * runs from the client's start and Robolectric clears the main looper between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingReconnectTest {

	@Test
	public void timerReconnectsAfterServerDropsConnection() throws Exception {
		// The base-36 time makes the user name unique, so repeated runs against the same server
		// never reuse an account.
		String user = "t" + Long.toString(System.currentTimeMillis(), 36);
		TestSupport.register(TestSupport.PARTNER + user, "secret");
		TestSupport.start(user, "secret");
		AccountManager accounts = AccountManager.getInstance();
		TestSupport.waitFor(() -> accounts.getConnectionState() == ConnectionState.connected);
		AccountItem item = accounts.getAccount(accounts.getAccount());
		// This thread is kept so the test can check later that the reconnect replaced it.
		ConnectionThread dropped = item.getConnectionThread();

		// A login with the SDK's own JID and resource makes prosody close the SDK's stream (conflict).
		XMPPConnection intruder = TestSupport.xmpp();
		intruder.login(TestSupport.PARTNER + user, "secret", "android");
		TestSupport.waitFor(() -> accounts.getConnectionState() == ConnectionState.waiting);
		intruder.disconnect();

		// The main looper's clock runs now, so the client's timer fires.
		long end = System.currentTimeMillis() + 20000;
		// Each pass advances the main looper's clock by 100 ms and sleeps 100 ms of real time,
		// giving the network threads time to work; the loop gives up after 20 seconds.
		while (accounts.getConnectionState() != ConnectionState.connected) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertNotSame(dropped, item.getConnectionThread());
	}
}
