/*
 * Gives the tests one shared setup per JVM: the app's service, a WebApiStubServer with this app
 * registered as partner p1, and SDK settings pointing at it and at localhost for XMPP and SIP. SDK
 * calls report through callbacks on other threads. call therefore turns one such call into a
 * blocking result, and waitFor polls a condition while running the main looper's pending tasks.
 * The Smack helpers open their own plain connection to the local XMPP server, separate from the
 * SDK's.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.quasatec.android.client.call.listener.CallbackResults;
import com.quasatec.android.client.utils.PreferencesManager;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubs.webapi.WebApiStubServer;

/** The app's side of the tests: one started service a JVM, and waits for the SDK's threads. */
public class TestSupport {

	public static final String PARTNER = "p1";

	/**
	 * Null until server() first runs; once it is set, it is the guard that keeps setup to once per
	 * JVM.
	 */
	private static WebApiStubServer server;

	/** Creates and starts the app's service once, pointed at the web API stand-in and at this
	 * machine's XMPP and SIP servers. */
	public static WebApiStubServer server() throws Exception {
		if (server == null) {
			Robolectric.buildService(TestService.class).create().startCommand(0, 1);
			server = new WebApiStubServer().start();
			// The partner is keyed by the app's package name, so this app's requests resolve to
			// partner p1 with key "key-p1".
			server.addPartner(CcsClient.getInstance().getConfiguration().getContext().getPackageName(), PARTNER, "key-" + PARTNER);
			pointAtServers();
		}
		return server;
	}

	/** Points the SDK's settings at the stand-in and at this machine's servers. */
	public static void pointAtServers() {
		PreferencesManager.setString(R.string.ccs_web_server_pref, server.baseUrl());
		PreferencesManager.setString(R.string.ccs_xmpp_server_pref, "localhost");
		PreferencesManager.setString(R.string.ccs_sip_server_pref, "localhost");
	}

	/** Signs the user up and starts the client as an app does. */
	public static void start(String user, String password) throws Exception {
		server();
		// Sign-up must return ok, so calling start twice with the same user fails the test; each
		// test uses its own user name.
		assertEquals("ok", call(r -> CcsClient.getInstance().signUp(new JSONObject().put("userlogin", user).put("password", password), r)));
		assertEquals("ok", call(r -> CcsClient.getInstance().start(user, password, "token", r)));
	}

	/** Runs one call of the SDK that reports to a CallbackResults; returns "ok" or the error. */
	public static Object call(SdkCall sdkCall) throws Exception {
		// Stays null until a callback runs, which is what waitFor polls for.
		final AtomicReference<Object> result = new AtomicReference<>();
		sdkCall.run(new CallbackResults() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailed(ErrorType error) {
				result.set(error);
			}
		});
		waitFor(() -> result.get() != null);
		return result.get();
	}

	public interface SdkCall {
		void run(CallbackResults callback) throws Exception;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Sets a 20000 ms deadline. Each pass runs the main looper's pending tasks so that
		// callbacks posted there happen, then checks the condition, then sleeps 20 ms. A condition
		// that throws fails the test at once.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here once the deadline has passed.
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** A plain Smack connection to this machine's prosody, connected but not logged in. */
	public static XMPPConnection xmpp() throws XMPPException {
		ConnectionConfiguration configuration = new ConnectionConfiguration("localhost", 5222, "localhost");
		// Security is disabled so the connection to port 5222 stays plain.
		configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(configuration);
		connection.connect();
		return connection;
	}

	/** Creates the XMPP account on prosody by in-band registration. */
	public static void register(String user, String password) throws XMPPException {
		XMPPConnection connection = xmpp();
		new AccountManager(connection).createAccount(user, password);
		connection.disconnect();
	}
}
