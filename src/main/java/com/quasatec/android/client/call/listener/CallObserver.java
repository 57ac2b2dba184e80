/*
 * Receives incoming calls that SipAccount has wrapped as DefaultCall objects.
 */
package com.quasatec.android.client.call.listener;

import com.quasatec.android.client.call.DefaultCall;

public interface CallObserver {

    void onIncomingCall(DefaultCall call);
}
