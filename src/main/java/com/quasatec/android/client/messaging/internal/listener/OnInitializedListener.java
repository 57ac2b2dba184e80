/*
 * No-argument manager callback, invoked by CcsClient on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.listener;

public interface OnInitializedListener extends BaseManagerInterface {

	void onInitialized();
}
