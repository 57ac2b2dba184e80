package com.quasatec.android.client.messaging.common.listener;

/**
 * Marker of the listeners the application registers with CcsClient.addListener. They are called
 * on the UI thread.
 */
public interface UIListener {
}
