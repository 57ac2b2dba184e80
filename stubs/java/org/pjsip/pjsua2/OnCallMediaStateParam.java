/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/** Carries nothing in pjsua2 either. */
public class OnCallMediaStateParam {
}
