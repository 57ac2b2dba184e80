/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Lacks pjsua2's type, flags and localAddress.
 */
public class TransportInfo {
    private final int id;
    private final String typeName;

    TransportInfo(int id, String typeName) {
        this.id = id;
        this.typeName = typeName;
    }

    public int getId() {
        return id;
    }

    /** "UDP", "TCP" or "TLS". */
    public String getTypeName() {
        return typeName;
    }
}
