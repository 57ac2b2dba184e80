/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * The setters only store: unlike pjsua2 there are no getters, and nothing here reads the values
 * back.
 */
public class TlsConfig {
    private String certFile;
    private String caListFile;
    private String privKeyFile;
    private String password;
    private boolean verifyClient;
    private boolean verifyServer;
    private boolean requireClientCert;
    private long msecTimeout;
    private pjsip_ssl_method method;

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }

    public void setCaListFile(String caListFile) {
        this.caListFile = caListFile;
    }

    public void setPrivKeyFile(String privKeyFile) {
        this.privKeyFile = privKeyFile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerifyClient(boolean verifyClient) {
        this.verifyClient = verifyClient;
    }

    public void setVerifyServer(boolean verifyServer) {
        this.verifyServer = verifyServer;
    }

    public void setRequireClientCert(boolean requireClientCert) {
        this.requireClientCert = requireClientCert;
    }

    public void setMsecTimeout(long msecTimeout) {
        this.msecTimeout = msecTimeout;
    }

    public void setMethod(pjsip_ssl_method method) {
        this.method = method;
    }
}
