package com.quasatec.android.client.messaging.internal.listener;

/** Marker of the managers that CcsClient registers and calls (on the UI thread). */
public interface BaseManagerInterface {
}
