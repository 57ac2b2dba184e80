/*
 * No-argument manager callback that CcsClient calls on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.listener;

public interface OnCloseListener extends BaseManagerInterface {

	void onClose();
}
