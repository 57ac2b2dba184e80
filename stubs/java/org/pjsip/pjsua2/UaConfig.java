/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Only userAgent; pjsua2's UaConfig has more.
 */
public class UaConfig {
    private String userAgent = "";

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
