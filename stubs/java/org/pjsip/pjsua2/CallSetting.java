/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

public class CallSetting {
    /** PJSUA_CALL_UNHOLD: a re-INVITE with it takes the call off hold. */
    static final long UNHOLD = 1;

    private long flag;
    private long audioCount = 1;
    private long videoCount = 1;

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }
}
