/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    /**
     * These are never read here; pjsua2 acts on them.
     */
    private boolean turnEnabled;
    private boolean iceEnabled;
    private pjsua_stun_use sipStunUse;

    public void setTurnEnabled(boolean turnEnabled) {
        this.turnEnabled = turnEnabled;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public void setSipStunUse(pjsua_stun_use sipStunUse) {
        this.sipStunUse = sipStunUse;
    }
}
