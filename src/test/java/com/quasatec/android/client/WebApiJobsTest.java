/*
 * Exercises the SDK's web API jobs (sign-up, start, prepare from a link, stop and destroy) through
 * CcsClient as an app calls them. They run against WebApiStubServer and against short-lived local
 * HTTP servers. Each outcome is checked in what the SDK returns and, where it matters, in what the
 * server then holds, by asking it whether a session is still valid. Tests that repoint the web
 * server setting restore it, because TestSupport builds its setup only once per JVM. stop and
 * destroy exit the process, so exitStatus captures that exit through a SecurityManager.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.utils.PreferencesManager;
import com.quasatec.android.client.utils.WebApiManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.webapi.WebApiStubServer;

/** The web API jobs, as an app calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest {

	/**
	 * Makes sure the shared service and server exist before returning the client.
	 */
	private static CcsClient client() throws Exception {
		TestSupport.server();
		return CcsClient.getInstance();
	}

	/**
	 * Checks that the result is that constant and that the constant now reports the server's code
	 * and message.
	 */
	private static void assertError(ErrorType type, int code, String message, Object result) {
		assertEquals(type, result);
		assertEquals(code, type.getCode());
		assertEquals(message, type.getDescription());
	}

	/** Whether the server holds the session, by the SDK's own request. */
	private static boolean validSession(String sessionId) throws Exception {
		AtomicReference<JSONObject> response = new AtomicReference<>();
		// Uses the SDK's own validation request: error code 0 means the request itself worked, and
		// results.valid says whether the session exists.
		WebApiManager.getIntance().userSessionValidation(new JSONObject().put("session_id", sessionId),
				response::set, error -> fail(error.toString()));
		TestSupport.waitFor(() -> response.get() != null);
		assertEquals(0, response.get().getJSONObject("error").getInt("code"));
		return response.get().getJSONObject("results").getBoolean("valid");
	}

	/** The system reports the app's service as running. */
	private static void serviceRuns(Context context) {
		// Robolectric's ActivityManager lists no running services until this entry naming
		// TestService is set, which is what turns isStarted to true.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, TestService.class);
		Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
	}

	/** The status the job makes the process exit with, the exit being stopped. */
	private static Integer exitStatus(ThrowingRunnable job) throws Throwable {
		AtomicReference<Integer> status = new AtomicReference<>();
		SecurityManager before = System.getSecurityManager();
		// Allows every permission except exit, which it records and then blocks by throwing, so
		// the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status.set(code);
				throw new SecurityException("exit " + code);
			}
		});
		try {
			// If the exit happens on this thread, the throw lands in the catch; if it happens on
			// another thread, waitFor polls until the status is recorded.
			job.run();
			TestSupport.waitFor(() -> status.get() != null);
		} catch (SecurityException e) {
			// the exit
		} finally {
			// Restores the previous manager even when the job fails.
			System.setSecurityManager(before);
		}
		return status.get();
	}

	@Test
	public void startWithSignedUpUserInitialisesClient() throws Exception {
		TestSupport.start("ann", "pw-ann");
		CcsClient client = client();
		Configuration config = client.getConfiguration();
		assertEquals("ann", config.getUserId());
		assertEquals(TestSupport.PARTNER, config.getPartnerId());
		assertEquals("key-" + TestSupport.PARTNER, config.getPartnerKey());
		assertEquals(config.getSessionId(), PreferencesManager.getString(R.string.ccs_session_id, null));
		assertEquals("ann", PreferencesManager.getString(R.string.ccs_user_id, null));
		assertEquals(TestSupport.PARTNER, PreferencesManager.getString(R.string.ccs_partner_id, null));
		assertTrue(CcsClient.isInitialized());

		// isStarted depends on the system reporting the service as running, not on start alone.
		assertFalse(client.isStarted());
		serviceRuns(config.getContext());
		assertTrue(client.isStarted());

		assertTrue(validSession(config.getSessionId()));
		// A made-up id must read as invalid, which shows the server does not simply answer true.
		assertFalse(validSession("no-such-session"));
	}

	@Test
	public void signUpAndStartFailures() throws Exception {
		CcsClient client = client();
		JSONObject bob = new JSONObject().put("userlogin", "bob").put("password", "pw-bob");
		assertEquals("ok", TestSupport.call(r -> client.signUp(bob, r)));
		assertError(ErrorType.INIT_API_ERROR, WebApiStubServer.USER_EXISTS, "user exists",
				TestSupport.call(r -> client.signUp(bob, r)));
		assertError(ErrorType.INIT_API_ERROR, WebApiStubServer.WRONG_PASSWORD, "wrong password",
				TestSupport.call(r -> client.start("bob", "wrong", "token", r)));

		// Opening and closing a socket on a free port leaves a port with nothing listening, so the
		// SDK's request cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		PreferencesManager.setString(R.string.ccs_web_server_pref, "http://localhost:" + closed.getLocalPort() + "/");
		Object unreachable = TestSupport.call(r -> client.start("bob", "pw-bob", "token", r));
		// Pointed back before the assertion, so a failing check does not leave later tests on the
		// dead port.
		PreferencesManager.setString(R.string.ccs_web_server_pref, TestSupport.server().baseUrl());
		assertEquals(ErrorType.NETWORK_ERROR, unreachable);

		// Without a callback, start throws at once instead of running.
		assertThrows(IllegalStateException.class, () -> client.start("bob", "pw-bob", "token", null));
	}

	/** A web server here that answers each request with the status and body after the delay, counting them. */
	private static String answering(int status, String body, long delay, AtomicInteger requests) throws IOException {
		// Binds loopback on a free port; a backlog of 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			requests.incrementAndGet();
			try {
				// Holds each answer back by the delay; with 3000 ms the SDK has to wait for the
				// answer and still report only once.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// answer now
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, which is what the body write sends.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	@Test
	public void slowOrUnusableAnswersReachTheCallerOnce() throws Exception {
		CcsClient client = client();
		JSONObject fred = new JSONObject().put("userlogin", "fred").put("password", "pw-fred");
		AtomicInteger requests = new AtomicInteger();
		try {
			// A 3-second answer must still end in one ok and exactly one request, so the SDK
			// neither gives up nor retries here.
			PreferencesManager.setString(R.string.ccs_web_server_pref, answering(200, "{\"error\":{\"code\":0,\"message\":\"ok\"}}", 3000, requests));
			assertEquals("ok", TestSupport.call(r -> client.signUp(fred, r)));
			assertEquals(1, requests.get());
			PreferencesManager.setString(R.string.ccs_web_server_pref, answering(401, "{}", 0, requests));
			// A 401 maps to UNAUTHORIZED whatever the body says, and a 200 whose body is not JSON
			// maps to ERROR_PARSE_JSON.
			assertEquals(ErrorType.UNAUTHORIZED, TestSupport.call(r -> client.signUp(fred, r)));
			PreferencesManager.setString(R.string.ccs_web_server_pref, answering(200, "not json", 0, requests));
			assertEquals(ErrorType.ERROR_PARSE_JSON, TestSupport.call(r -> client.signUp(fred, r)));
		} finally {
			TestSupport.pointAtServers();
		}
	}

	@Test
	public void prepareTakesUserAndPasswordFromLink() throws Exception {
		String key = "LinkKeyForTests1";
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES in ECB mode with the key taken from the string's 16 UTF-8 bytes; the hex ciphertext
		// is what the link carries.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		String text = HexFormat.of().formatHex(cipher.doFinal("secret pass".getBytes(StandardCharsets.UTF_8)));
		// Builds the link's password in the layout that prepare reads: two hex digits for the
		// split position, two for the key length, the first part of the hex ciphertext, the key,
		// then the rest. With 5 and 16 the password starts with "0510", followed by 5 hex
		// characters, the 16 key characters and the remaining hex.
		String password = String.format("%02x%02x", 5, key.length()) + text.substring(0, 5) + key + text.substring(5);

		Configuration config = client().prepare(Uri.parse("app://open?userid=fay&password=" + password));
		assertEquals("fay", config.getUserId());
		assertEquals("secret pass", config.getPassword());
		assertEquals("fay", PreferencesManager.getString(R.string.ccs_user_id, null));
		assertEquals("secret pass", PreferencesManager.getString(R.string.ccs_password, null));
	}

	/** The client is reset and not started; then the settings, cleared too, point here again. */
	private static void assertEnded(Configuration config) throws Exception {
		// The account, session, user and partner are gone from both the config and the stored
		// settings. Even with the service reported as running, the client is not started.
		assertNull(AccountManager.getInstance().getAccount());
		assertNull(config.getSessionId());
		assertNull(config.getUserId());
		assertNull(config.getPartnerId());
		assertNull(PreferencesManager.getString(R.string.ccs_user_id, null));
		assertFalse(CcsClient.isInitialized());
		serviceRuns(config.getContext());
		assertFalse(CcsClient.getInstance().isStarted());

		TestSupport.pointAtServers();
	}

	@Test
	public void stopEndsSessionOnServerAndExits() throws Throwable {
		TestSupport.start("dan", "pw-dan");
		Configuration config = client().getConfiguration();
		String session = config.getSessionId();
		assertNotNull(AccountManager.getInstance().getAccount());

		// The job must end the process with exit status 0.
		assertEquals(Integer.valueOf(0), exitStatus(() -> client().stop()));
		assertEnded(config);
		// stop also ends the session on the server, so it no longer validates.
		assertFalse(validSession(session));
	}

	@Test
	public void destroyEndsClientWithoutServer() throws Throwable {
		TestSupport.start("eve", "pw-eve");
		Configuration config = client().getConfiguration();
		String session = config.getSessionId();
		assertNotNull(AccountManager.getInstance().getAccount());

		assertEquals(Integer.valueOf(0), exitStatus(() -> client().destroy()));
		assertEnded(config);
		// The session still validates, because destroy ends the client without telling the server.
		assertTrue(validSession(session));
	}
}
