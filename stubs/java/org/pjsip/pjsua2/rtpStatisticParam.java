/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/** The maker's RTP statistics request; the stand-in sends no RTP, so it carries no counts. */
public class rtpStatisticParam {
}
