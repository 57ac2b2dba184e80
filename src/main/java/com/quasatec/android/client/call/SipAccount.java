/*
 * Adapts a pjsua2 Account to this client. pjsua2 calls onRegStarted, onRegState and
 * onIncomingCall, and each forwards to DefaultCallClient, the register listener or the
 * CallObserver. onRegStarted sets the client's registration-in-progress flag and onRegState clears
 * it whatever the outcome, so the two bracket every register or unregister exchange. The register
 * listener is one-shot: it is set before a request and dropped after the first reply. Incoming
 * calls are wrapped as DefaultCall and handed to the observer.
 */
package com.quasatec.android.client.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.call.listener.CallObserver;
import com.quasatec.android.client.call.listener.SipAccountRegisterListener;
import com.quasatec.android.client.messaging.common.data.LogType;
import com.quasatec.android.client.utils.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipAccount extends Account implements Parcelable {

    /**
     * Public because SipProfileState reads cfg directly to parse the id URI and the auth
     * credentials.
     */
    public AccountConfig cfg;
    public Endpoint endpoint;

    private CallObserver observer;
    private MediaManager mediaManager;
    private SipAccountRegisterListener registerListener;

    private static final String TAG = SipAccount.class.getSimpleName();
    private DefaultCallClient callClient;

    public SipAccount(
            final DefaultCallClient callClient,
            final MediaManager mediaManager,
            final CallObserver observer,
            final AccountConfig cfg,
            final Endpoint endpoint) {
        super();
        this.cfg = cfg;
        this.observer = observer;
        this.mediaManager = mediaManager;
        this.callClient = callClient;
        this.endpoint = endpoint;
    }

    /**
     * Only cfg and endpoint travel in the parcel. The collaborators come from the
     * DefaultCallClient singleton, which also serves as the observer, so a rebuilt account reports
     * calls to that client whatever observer the original had.
     */
    public SipAccount(Parcel in) {
        cfg = in.readParcelable(AccountConfig.class.getClassLoader());
        endpoint = in.readParcelable(Endpoint.class.getClassLoader());
        callClient = DefaultCallClient.getInstance();
        observer = callClient;
        mediaManager = callClient.mediaManager;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor: cfg first, then
        // endpoint.
        parcel.writeParcelable(cfg, i);
        parcel.writeParcelable(endpoint, i);
    }

    public static final Parcelable.Creator<SipAccount> CREATOR = new Parcelable.Creator<SipAccount>() {

        public SipAccount createFromParcel(Parcel in) {
            return new SipAccount(in);
        }

        public SipAccount[] newArray(int size) {
            return new SipAccount[size];
        }

    };

    /**
     * Holds the listener for one reply only, because onRegState clears it after notifying. Each
     * new register or unregister request needs a fresh call here.
     */
    public void setRegisterListener(SipAccountRegisterListener registerListener) {
        this.registerListener = registerListener;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        super.onRegState(prm);
        Log.d(TAG, "======== Register State ======== ", Log.SDK);
        Log.d(TAG, "code " + prm.getCode() + " "
                + "expr " + prm.getExpiration() + " "
                + "reason " + prm.getReason() + " "
                + "registerListener " + registerListener, Log.SDK);
        try {
            // getInfo is used only for logging. A failure is printed and does not stop the
            // listener dispatch below.
            AccountInfo accountInfo = this.getInfo();
            Log.d(TAG, "Reg status text " + accountInfo.getRegStatusText(), Log.SDK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (registerListener != null) {
            Log.d(TAG, "listen register", Log.SDK);
            // For example, 200 OK with expiration 300 means registered, and 200 OK with expiration
            // 0 means unregistered. Any other code, such as 401, is reported as a failure with its
            // reason text.
            if(prm.getCode().equals(pjsip_status_code.PJSIP_SC_OK)) {
                Log.d(TAG, "Register PJSIP_SC_OK", Log.SDK);
                if(prm.getExpiration() > 0) {
                    registerListener.onRegistered();
                    Log.i(TAG, "Registered", Log.SDK, LogType.SIP);
                }
                else {
                    registerListener.onUnRegistered();
                    Log.i(TAG, "Unregistered", Log.SDK, LogType.SIP);
                }
                // Cleared so that later automatic renewals, which find no listener, do not notify
                // it again.
                registerListener = null;
            }
            else {
                Log.e(TAG, "Register failed " + prm.getReason(), Log.SDK, LogType.SIP);
                registerListener.onRegisterFailed(prm.getReason());
                registerListener = null;
            }
        } else {
            Log.e(TAG, "registerListener null", Log.SDK);
        }
        // Runs on every path, including when no listener is set, so the flag set in onRegStarted
        // is always reset.
        callClient.setRegOnProgress(false);
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        super.onIncomingCall(prm);
        Log.d(TAG, "======== Incoming call ======== ", Log.SDK);
        try {
            // The pjsua2 call id from the parameter becomes a DefaultCall bound to this account.
            // If construction or the observer throws, the error is logged and the call is not
            // delivered.
            DefaultCall call = new DefaultCall(callClient, this, mediaManager, prm.getCallId(), endpoint, true);
            observer.onIncomingCall(call);
        } catch (Exception ex) {
            Log.e(TAG, "Incoming call lost: " + ex.getMessage(), Log.SDK, LogType.SIP);
            return;
        }
    }

    @Override
    public void onRegStarted(OnRegStartedParam prm) {
        super.onRegStarted(prm);
        // The flag is raised before logging and is lowered again in onRegState. getRenew true
        // marks a register request and false marks an unregister request.
        callClient.setRegOnProgress(true);
        if(prm.getRenew())
            Log.i(TAG, "Registering...", Log.SDK, LogType.SIP);
        else
            Log.i(TAG, "Unregistering...", Log.SDK, LogType.SIP);
    }
}
