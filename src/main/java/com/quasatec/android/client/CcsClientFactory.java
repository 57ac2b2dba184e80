/*
 * Hands out one shared Builder that collects a configuration and a logging flag and builds a
 * CcsClient from them. The builder is static and reused, so settings from an earlier build stay
 * until they are overwritten.
 */
package com.quasatec.android.client;

import android.util.Log;

public class CcsClientFactory {

	private static Builder builder;

	/** Creates builder for client. */
	public static Builder getBuilder() {
		// Created lazily and never reset, so every caller gets the same Builder.
		if (builder == null) {
			builder = new Builder();
		}
		return builder;
	}

	/** Used to construct ChatConnect client. */
	public static class Builder {

		/**
		 * Must be set before build; if left null, build throws.
		 */
		Configuration configuration;
		/** Is true if logging is enabled. */
		boolean loggingEnabled = false;



		/** Specifies logging policy. */
		public Builder loggingEnabled(boolean loggingEnabled) {
			this.loggingEnabled = loggingEnabled;
			return this;
		}

		/** Specifies configuration used to build a client.
		 * @param configuration Configuration for solution mode.
		 */
		public Builder configuration(Configuration configuration) {
			this.configuration = configuration;
			return this;
		}

		/** Creates a new instance of a Client.
		 * @exception IllegalStateException If no configuration was set.
		 */
		public CcsClientInt build() {
			if (this.configuration == null)
				throw new IllegalStateException("Empty configuration");
			
			Log.d("Info Log", "" + loggingEnabled);
			// The constructor runs before load, so stored non-empty values overwrite what the
			// caller set in the configuration only after construction.
			CcsClientInt client = new CcsClient(configuration, loggingEnabled);
			client.getConfiguration().load();
			return client;
		}
	}
}
