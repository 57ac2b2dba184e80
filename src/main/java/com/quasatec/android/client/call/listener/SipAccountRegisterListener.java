/*
 * Receives the one-shot outcome of a register or unregister request from SipAccount.
 */
package com.quasatec.android.client.call.listener;

public interface SipAccountRegisterListener {

    void onRegistered();
    void onUnRegistered();
    void onRegisterFailed(String error);
}
