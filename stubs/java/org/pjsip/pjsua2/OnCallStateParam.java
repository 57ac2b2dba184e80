/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/** Carries the SIP event in pjsua2; the stand-in's callers read nothing from it. */
public class OnCallStateParam {
}
