/*
 * Contract for placing, answering and controlling a voice call, both on-net and off-net. Call
 * state is read through getCallSession, and callbacks go to the listener set with
 * setOnCallStateListener.
 */
package com.quasatec.android.client.call;

import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.call.listener.OnCallStateListener;

public interface CallClient {
    public CallClient onnetCall(String toNumber, OnCallListener listener);
    /**
     * The redial flag is the only difference from the two-argument on-net overload.
     */
    public CallClient onnetCall(String toNumber, boolean redial, OnCallListener listener);
    public CallClient offnetCall(String toNumber, OnCallListener listener);

    public void answerCall();
    public void hangUp();
    public void setHold();
    public void unHold();
    public void dialDtmf(int dtmf);
    public void muteCall(boolean mute);
    public void setSpeaker(boolean isOut);
    public void adjustVolume(int step, int volume);

    public CallSession getCallSession();
    public void setOnCallStateListener(OnCallStateListener callStateLister);
    /**
     * Takes the arguments of an Android permission-request result.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
}
