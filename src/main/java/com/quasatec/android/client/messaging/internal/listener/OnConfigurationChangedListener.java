/*
 * Manager callback handed the new Configuration; CcsClient calls it on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.listener;

import com.quasatec.android.client.Configuration;

public interface OnConfigurationChangedListener extends BaseManagerInterface {

	void onConfigurationChanged(Configuration configuration);
}
