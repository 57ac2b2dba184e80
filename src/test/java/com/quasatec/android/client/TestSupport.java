package com.quasatec.android.client;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

/** Waits for what the SDK does on its own threads. */
public class TestSupport {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
