/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

import java.util.List;

/**
 * The other side of the stand-in's calls and its registrar, played by a test or an example (the
 * stand-in never calls it). Call actions go to the newest call not yet disconnected; the readers
 * report the last call made or offered.
 */
public final class FarEnd {

    private FarEnd() {
    }

    /** A caller rings the registered account; returns the new call's id, -1 when none is registered. */
    public static int call(String fromUri) {
        Account acc = Account.registered;
        if (acc == null) {
            return -1;
        }
        int id = Call.ids.getAndIncrement();
        Call.offered.put(id, fromUri);
        acc.onIncomingCall(new OnIncomingCallParam(id));
        return id;
    }

    /** The callee rings: 180, EARLY. */
    public static void ring() {
        current().move(pjsip_status_code.PJSIP_SC_RINGING, false);
    }

    /** The callee sends early media: 183, EARLY. */
    public static void progress() {
        current().move(pjsip_status_code.PJSIP_SC_PROGRESS, false);
    }

    /** The callee answers: 200, CONFIRMED with active media. */
    public static void answer() {
        current().move(pjsip_status_code.PJSIP_SC_OK, false);
    }

    /** The far end sends BYE: DISCONNECTED with 200. */
    public static void hangup() {
        current().move(pjsip_status_code.PJSIP_SC_OK, true);
    }

    /** The caller gives up ringing: DISCONNECTED with 487. */
    public static void cancel() {
        current().move(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, true);
    }

    /** The last call as the stack holds it (state, last code, role, remote URI, media status), null if none. */
    public static CallInfo lastCall() {
        return Call.last == null ? null : Call.last.info();
    }

    /** The DTMF codes sent on the last call. */
    public static List<Integer> dtmf() {
        return Call.last.dtmf;
    }

    /** The last call's mute as set with setMute. */
    public static int mute() {
        return Call.last.mute;
    }

    /** The last call's mode as set with callMode. */
    public static int callMode() {
        return Call.last.mode;
    }

    /** Whether the microphone sends to the last call and the call to the speaker. */
    public static boolean audioConnected() {
        AudDevManager adm = Endpoint.instance.audDevManager();
        return adm.capture.sinks.contains(Call.last.audio) && Call.last.audio.sinks.contains(adm.playback);
    }

    /** The ID URI of the registered account, null if none. */
    public static String registeredUri() {
        Account acc = Account.registered;
        return acc == null ? null : acc.config.getIdUri();
    }

    /** The registrar URI the registered account registered at, null if none. */
    public static String registrar() {
        Account acc = Account.registered;
        return acc == null ? null : acc.config.getRegConfig().getRegistrarUri();
    }

    private static Call current() {
        int n = Call.live.size();
        if (n == 0) {
            throw new IllegalStateException("No call in progress");
        }
        return Call.live.get(n - 1);
    }
}
