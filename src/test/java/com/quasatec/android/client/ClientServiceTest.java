/*
 * Starts TestService under Robolectric and checks its wiring: the service exposes the CcsClient
 * singleton, and its binder returns the service itself. It then adds one extra
 * OnInitializedListener and checks that the client's manager list holds the classes from
 * R.array.managers in order, followed by that listener. Finally it waits for the listener to be
 * called and checks that MessageClient is among the OnInitializedListener managers.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.TypedArray;

import com.quasatec.android.client.messaging.internal.listener.OnInitializedListener;
import com.quasatec.android.client.service.ClientService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {

	@Test
	public void startedServiceBuildsClientAndInitializesManagers() throws Exception {
		TestService service = Robolectric.buildService(TestService.class).create().startCommand(0, 1).get();
		CcsClient client = CcsClient.getInstance();
		assertSame(client, service.getCcsClient());
		assertSame(service, ((ClientService.ClientBinder) service.onBind(new Intent())).getService());

		final AtomicBoolean initialized = new AtomicBoolean();
		// This listener goes in after the configured managers, which is why the size check below
		// expects one more.
		client.addManager(new OnInitializedListener() {
			@Override
			public void onInitialized() {
				initialized.set(true);
			}
		});

		TypedArray managers = client.getConfiguration().getContext().getResources().obtainTypedArray(R.array.managers);
		// The configured managers occupy indexes 0 to n-1 in array order; for example, three
		// entries in the array give a list of four, with the added listener last.
		assertEquals(managers.length() + 1, client.getManagers().size());
		for (int i = 0; i < managers.length(); i++) {
			assertEquals(managers.getString(i), client.getManagers().get(i).getClass().getName());
		}
		// Polls because onInitialized is called asynchronously, not before addManager returns.
		TestSupport.waitFor(initialized::get);
		assertTrue(client.getManagers(OnInitializedListener.class).contains(MessageClient.getInstance()));
	}
}
