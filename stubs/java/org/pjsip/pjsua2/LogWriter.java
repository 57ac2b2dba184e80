/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/** Receives the stack's log entries. */
public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
