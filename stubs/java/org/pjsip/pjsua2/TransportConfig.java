/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * Keeps only the TLS settings; pjsua2's port and addresses are absent.
 */
public class TransportConfig {
    private TlsConfig tlsConfig = new TlsConfig();

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }
}
