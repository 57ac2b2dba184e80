/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Lacks pjsip's other methods.
 */
public enum pjsip_ssl_method {
    PJSIP_TLSV1_METHOD,
    PJSIP_TLSV1_2_METHOD
}
