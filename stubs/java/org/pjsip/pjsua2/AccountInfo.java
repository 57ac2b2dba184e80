/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

public class AccountInfo {
    String uri;
    boolean regIsActive;
    pjsip_status_code regStatus;
    int regExpiresSec;

    public String getUri() {
        return uri;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public pjsip_status_code getRegStatus() {
        return regStatus;
    }

    public String getRegStatusText() {
        return regStatus.reason;
    }

    public int getRegExpiresSec() {
        return regExpiresSec;
    }
}
