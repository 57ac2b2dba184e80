/*
 * Manager callback without arguments, run by CcsClient on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.listener;

public interface OnLoadListener extends BaseManagerInterface {

	void onLoad();
}
