/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final int expiration;

    OnRegStateParam(pjsip_status_code code, int expiration) {
        this.code = code;
        this.expiration = expiration;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    /**
     * Gives the code's stock phrase, not the phrase the response carried.
     */
    public String getReason() {
        return code.reason;
    }

    public int getExpiration() {
        return expiration;
    }
}
