/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2, there is no getConsoleLevel, msgLogging or log file setting.
 */
public class LogConfig {
    private int level = 5;
    private int consoleLevel = 4;
    /** pjlib's default: sender, time, microseconds, newline, space, thread switch, indent. */
    private long decor = 25328;
    private LogWriter writer;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setConsoleLevel(int consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }

    public LogWriter getWriter() {
        return writer;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }
}
