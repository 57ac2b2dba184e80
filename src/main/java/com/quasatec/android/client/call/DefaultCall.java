/*
 * A pjsua2 Call subclass that copies SIP call state into the CallSession shared with
 * DefaultCallClient and tells the client's call-state listener about progress, establishment and
 * end. It also drives ring and ringback sounds and audio routing. The constructor takes the
 * client's session, marks its direction and stores it back. From then on, every onCallState
 * callback overwrites all session fields from CallInfo before branching on the state. When a call
 * disconnects, it may record a missed call and clears the client's current-call state if this is
 * the current call. It then frees the native call. onCallMediaState bridges active audio to the
 * device, and the cached callState field backs isBeforeConfirmed and isActive.
 */
package com.quasatec.android.client.call;

import com.quasatec.android.client.R;
import com.quasatec.android.client.call.executor.SameThreadException;
import com.quasatec.android.client.messaging.common.data.LogType;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.internal.extension.push.IncomingCallHandler;
import com.quasatec.android.client.utils.Log;
import com.quasatec.android.client.utils.PreferencesManager;
import com.quasatec.android.client.utils.SipUri;
import com.quasatec.android.client.utils.SoundManager;

import java.util.Date;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.rtpStatisticParam;

public class DefaultCall extends Call {
    private static String TAG = DefaultCall.class.getSimpleName();
    private Endpoint endpoint;
    private SipAccount account;
    private MediaManager mediaManager;
    private int call_id;
    private boolean isIncoming;
    /**
     * Set to INCOMING in the constructor only for incoming calls. For outgoing calls it stays null
     * until the first onCallState, so both state predicates return false until then.
     */
    private pjsip_inv_state callState;
    private CallSession callSession;
    private DefaultCallClient callClient;

    public DefaultCall(DefaultCallClient callClient, SipAccount acc, MediaManager mediaManager, int call_id, Endpoint endpoint, boolean isIncoming) {
        super(acc, call_id);
        this.callClient = callClient;
        this.account = acc;
        this.mediaManager = mediaManager;
        this.call_id = call_id;
        this.endpoint = endpoint;
        this.isIncoming = isIncoming;
        // The session object is shared with the client. It is changed here and written back so the
        // client sees the new direction at once.
        callSession = callClient.getCallSession();
        callSession.setIsIncoming(isIncoming);
        if(isIncoming) {
            callState = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
        callClient.setCallSession(callSession);
    }

    public CallSession getCallSession() {
        return callSession;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        super.onCallState(prm);
        try {
            CallInfo ci = getInfo();

            // The remote URI is parsed once per callback to fill the display name and number
            // below.
            SipUri.ParsedSipContactInfos parsedSipContactInfos = SipUri.parseSipContact(ci.getRemoteUri());

            callState = ci.getState();

            // Every callback refreshes all session fields, so each listener call below receives
            // the latest snapshot.
            callSession.setCallId(getId());
            callSession.setCallIdString(ci.getCallIdString());
            callSession.setConnectDuration(ci.getConnectDuration().getSec());
            callSession.setTotalDuration(ci.getTotalDuration().getSec());
            callSession.setLastReason(ci.getLastReason());
            callSession.setLastStatusCode(ci.getLastStatusCode().swigValue());
            callSession.setStateText(ci.getStateText());
            callSession.setDisplayName(parsedSipContactInfos.displayName);
            callSession.setNumber(parsedSipContactInfos.userName);
            callSession.setIsIncoming(isIncoming);
            callClient.setCallSession(callSession);

            Log.d(TAG, "Sip Username " + parsedSipContactInfos.displayName + " last status code " + ci.getLastStatusCode().swigValue() + " state code " + ci.getState().swigValue() + " state " + ci.getState(), Log.SDK);

            // Early, calling and connecting states all count as progress, so onCallProgressing can
            // fire several times for one call.
            if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY ||
               ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING ||
               ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING){
                Log.d(TAG, callSession.toString(), Log.SDK, LogType.SIP);
                if(callClient.getCallStateListener() != null){
                    callClient.getCallStateListener().onCallProgressing(callSession);
                }
            }

            // Depends on the pjsip state order, where only CONFIRMED and DISCONNECTED have values
            // at or above CONFIRMED.
            if(ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                // Only a confirmed report with zero connect seconds counts as establishment. A
                // later confirmed report with, say, 3 connect seconds skips this block, so
                // onCallEstablished and the audio switch are not repeated.
                if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && callSession.getConnectDuration() == 0) {
                    Log.d(TAG, callSession.toString(), Log.SDK, LogType.SIP);
                    if(callClient.getCallStateListener() != null){
                        callClient.getCallStateListener().onCallEstablished(callSession);
                    }
                    mediaManager.stopRing();
                    SoundManager.getInstance().stopSound();
                    mediaManager.setAudioInCall();

                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    Log.d(TAG, callSession.toString(), Log.SDK, LogType.SIP);

                    // An incoming call ended with REQUEST_TERMINATED is treated as missed, using
                    // the caller id, sender and timestamp saved in preferences. A missed call is
                    // reported only when both sender and timestamp are non-empty.
                    if(ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED && isIncoming){
                        String uuid = PreferencesManager.getString(R.string.ccs_call_id, "");
                        String callFrom = PreferencesManager.getString(R.string.ccs_call_from, "");
                        String timeStamp = PreferencesManager.getString(R.string.ccs_call_timestamp, "");
                        Log.d(TAG, "callFrom: " + callFrom + " when: " + timeStamp, Log.SDK);
                        if(!callFrom.isEmpty() && !timeStamp.isEmpty()){
                            Date date = new Date();
                            // The timestamp is parsed as epoch milliseconds. A non-numeric value
                            // throws into the outer catch, and the rest of this branch, including
                            // delete, does not run.
                            date.setTime(Long.parseLong(timeStamp));
                            MissedCall missedCall = new MissedCall(uuid, callFrom, date);
                            IncomingCallHandler.getInstance().onMissedCall(missedCall);
                        }
                    }
                    // Client-wide state is cleared only when this call is the client's current
                    // call. A disconnect of any other call just deletes that call.
                    if(callClient.getCurrentCall().getId() == getId()){
                        if(callClient.getCallStateListener() != null){
                           callClient.getCallStateListener().onCallEnded(callSession);
                        }

                        // Clears the current call, the registration and calling-in-progress flags,
                        // stops ringing and sounds, and restores audio out of call mode.
                        callClient.setCurrentCall(null);
                        callClient.setRegistration(false);
                        callClient.setRegistration(false);
                        callClient.setCallingOnProgress(false);
                        mediaManager.stopRing();
                        SoundManager.getInstance().stopSound();
                        mediaManager.unsetAudioInCall();
                    }
                    Log.d(TAG, "Call has ben deleted", Log.SDK);
                    // Frees the native call object, so it must come last in this branch. The call
                    // must not be queried afterwards.
                    delete();
                }
            }
            // A session-progress response stops the client's self-shutdown and silences local
            // ringing and sounds.
            if(ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PROGRESS){
                callClient.stopSelfShutdown();
                mediaManager.stopRing();
                SoundManager.getInstance().stopSound();
            }
            // For outgoing calls only, a ringing response starts the R.raw.rbt sound with true as
            // its second argument.
            if(ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING && !isIncoming()){
                SoundManager.getInstance().playSound(R.raw.rbt, true);
            }
        }catch (SameThreadException exception) {
            // A SameThreadException ends handling silently. Any other failure is logged and the
            // callback returns normally.
            return;
        } catch (Exception e) {
            Log.e(TAG, "Call state not handled: " + e.getMessage(), Log.SDK, LogType.SIP);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        super.onCallMediaState(prm);
        try{
            Log.d(TAG, "onCallMediaState", Log.SDK, LogType.SIP);
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();
            for (int i = 0; i < cmiv.size(); i++) {
                CallMediaInfo cmi = cmiv.get(i);
                Log.d(TAG, "CallMediaInfo status " + cmi.getStatus(), Log.SDK, LogType.SIP);
                // Audio media under remote hold is bridged the same way as active media.
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                                cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
                {
                    Media m = getMedia(i);
                    AudioMedia am = AudioMedia.typecastFromMedia(m);

                    // connect ports
                    try {
                        // Connects both directions: capture device into the call, and call audio
                        // into the playback device. Failures are ignored so the remaining media
                        // entries are still processed.
                        endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                        am.startTransmit(endpoint.audDevManager().getPlaybackDevMedia());
                    } catch(Exception e)
                    {
                    }

                }
            }

        }catch (SameThreadException exception) {
            return;
        } catch (Exception e) {
        }
    }

    @Override
    public void getRTPStatistic(rtpStatisticParam prm) {
        super.getRTPStatistic(prm);

    }

    /**
     * Applies transmit level f to every media index in turn. If getInfo fails, nothing changes,
     * and a failure on one media is printed while the loop continues.
     */
    public void adjustTxLevel(float f) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            Media m = getMedia(i);
            AudioMedia am = AudioMedia.typecastFromMedia(m);
            try {
                am.adjustTxLevel(f);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as adjustTxLevel but for the receive level.
     */
    public void adjustRxLevel(float f) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            Media m = getMedia(i);
            AudioMedia am = AudioMedia.typecastFromMedia(m);
            try {
                am.adjustRxLevel(f);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also counts DISCONNECTED as before confirmed. A null state, as for an outgoing call before
     * its first callback, returns false.
     */
    public boolean isBeforeConfirmed() {
        Log.d(TAG, "Call State " + callState, Log.SDK);
       return callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING ||
               callState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING ||
               callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY ||
               callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING ||
               callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    @Override
    public boolean isActive() {
        return callState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING ||
                callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY ||
                callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING ||
                callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ||
                callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
    }

    public boolean isIncoming() {
        return isIncoming;
    }
}
