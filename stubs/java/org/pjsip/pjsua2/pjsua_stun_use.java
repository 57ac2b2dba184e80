/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Lacks DEFAULT and RETRY_ON_FAILURE.
 */
public enum pjsua_stun_use {
    PJSUA_STUN_USE_DISABLED
}
