/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A call. Every change is reported synchronously on the caller's thread through onCallState (and
 * onCallMediaState when media becomes active or held). A call made with an id that FarEnd offered
 * is that incoming call.
 */
public class Call {
    static final AtomicInteger ids = new AtomicInteger();
    /** Incoming calls FarEnd offered that no Call has taken yet: id to caller URI. */
    static final Map<Integer, String> offered = new ConcurrentHashMap<Integer, String>();
    /** Calls not yet disconnected, the newest last. */
    static final List<Call> live = new CopyOnWriteArrayList<Call>();
    /**
     * The newest call begun; nothing here clears it, so it can still be a disconnected call.
     */
    static volatile Call last;

    private int id;
    private pjsip_role_e role;
    private String remoteUri;
    private String callIdString;
    private pjsip_inv_state state;
    private pjsip_status_code lastCode = pjsip_status_code.PJSIP_SC_NULL;
    private pjsua_call_media_status media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    private long start;
    private long connected;
    private long ended;
    final AudioMedia audio = new AudioMedia();
    final List<Integer> dtmf = new ArrayList<Integer>();
    int mute;
    int mode;

    public Call(Account acc, int callId) {
        // The account argument is ignored, whereas pjsua2 ties each call to its account; an
        // incoming call is recognised only by finding its id in offered.
        id = callId;
        String from = offered.remove(callId);
        if (from != null) {
            begin(pjsip_role_e.PJSIP_ROLE_UAS, from, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
        }
    }

    private void begin(pjsip_role_e role, String uri, pjsip_inv_state state) {
        this.role = role;
        this.state = state;
        remoteUri = uri;
        callIdString = UUID.randomUUID().toString();
        start = System.currentTimeMillis();
        live.add(this);
        last = this;
    }

    private static void need(boolean ok) throws Exception {
        if (!ok) {
            throw new Exception("Invalid operation in this call state (PJ_EINVALIDOP)");
        }
    }

    /** Moves the call on a response: 1xx early, 2xx confirmed with active media, else (or when end) disconnected. */
    void move(pjsip_status_code code, boolean end) {
        int c = code.swigValue();
        // A 2xx goes straight to CONFIRMED; in pjsua2 an answered incoming call stays CONNECTING
        // until the ACK arrives.
        pjsip_inv_state s = end || c >= 300 ? pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
                : c >= 200 ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED : pjsip_inv_state.PJSIP_INV_STATE_EARLY;
        state = s;
        lastCode = code;
        media = s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            connected = System.currentTimeMillis();
        } else if (s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            ended = System.currentTimeMillis();
            live.remove(this);
        }
        onCallState(new OnCallStateParam());
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            onCallMediaState(new OnCallMediaStateParam());
        }
    }

    /** Makes the call; a destination URI with white space in it is invalid, as in the real stack. */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        need(state == null);
        if (!dstUri.matches("sips?:\\S+")) {
            throw new Exception("Invalid URI " + dstUri + " (PJSIP_EINVALIDURI)");
        }
        // Ids here only grow, whereas pjsua2 reuses call slots, so its ids repeat after calls end.
        id = ids.getAndIncrement();
        begin(pjsip_role_e.PJSIP_ROLE_UAC, dstUri, pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        onCallState(new OnCallStateParam());
    }

    /** Answers an incoming call with the given code (1xx keeps it early, 2xx confirms, else rejects). */
    public void answer(CallOpParam prm) throws Exception {
        need(role == pjsip_role_e.PJSIP_ROLE_UAS && (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                || state == pjsip_inv_state.PJSIP_INV_STATE_EARLY));
        move(prm.getStatusCode(), false);
    }

    public void hangup(CallOpParam prm) throws Exception {
        need(isActive());
        move(prm.getStatusCode(), true);
    }

    public void setHold(CallOpParam prm) throws Exception {
        need(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        media = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void reinvite(CallOpParam prm) throws Exception {
        need(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        if ((prm.getOpt().getFlag() & CallSetting.UNHOLD) != 0) {
            media = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        }
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void dialDtmf(int digit) throws Exception {
        need(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        dtmf.add(digit);
    }

    public void setMute(int on) throws Exception {
        mute = on;
    }

    public void callMode(int mode) throws Exception {
        this.mode = mode;
    }

    /** The maker's RTP statistics; the stand-in sends no RTP, so there is nothing to fill in. */
    public void getRTPStatistic(rtpStatisticParam prm) {
    }

    public CallInfo getInfo() throws Exception {
        need(state != null);
        return info();
    }

    CallInfo info() {
        long now = ended != 0 ? ended : System.currentTimeMillis();
        CallInfo ci = new CallInfo();
        ci.role = role;
        ci.remoteUri = remoteUri;
        ci.callIdString = callIdString;
        ci.state = state;
        ci.lastStatusCode = lastCode;
        ci.connectDuration = new TimeVal(connected == 0 ? 0 : now - connected);
        ci.totalDuration = new TimeVal(now - start);
        ci.media.add(new CallMediaInfo(media));
        return ci;
    }

    /** The audio port while the call has media, else null. */
    public Media getMedia(int medIdx) {
        return medIdx == 0 && media != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE ? audio : null;
    }

    public boolean isActive() {
        return state != null && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public int getId() {
        return id;
    }

    /** The stack forgets the call. */
    public void delete() {
        live.remove(this);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
