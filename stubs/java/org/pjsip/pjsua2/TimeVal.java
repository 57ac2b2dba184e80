/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

public class TimeVal {
    private final int sec;

    TimeVal(long millis) {
        // Drops the milliseconds; there is no msec.
        sec = (int) (millis / 1000);
    }

    public int getSec() {
        return sec;
    }
}
