/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/** A snapshot of a call, taken by Call.getInfo(). */
public class CallInfo {
    pjsip_role_e role;
    String remoteUri;
    String callIdString;
    pjsip_inv_state state;
    pjsip_status_code lastStatusCode;
    TimeVal connectDuration;
    TimeVal totalDuration;
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /** The state's name without its prefix, e.g. "CONFIRMED". */
    public String getStateText() {
        // A disconnected call gives "DISCONNECTED" here, where pjsip names that state
        // "DISCONNCTD".
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastReason() {
        return lastStatusCode.reason;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public TimeVal getTotalDuration() {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
