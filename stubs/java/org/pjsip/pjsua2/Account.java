/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

/**
 * A SIP account. Registration runs synchronously on the caller's thread: onRegStarted, then
 * onRegState with 200 (expiry > 0 registered, 0 unregistered) or 503 when the registrar URI names
 * no host. The registrar keeps one registered account, the one FarEnd rings.
 */
public class Account {
    static volatile Account registered;

    AccountConfig config;
    private boolean created;
    private boolean regActive;
    private pjsip_status_code regStatus = pjsip_status_code.PJSIP_SC_NULL;
    private int regExpires;

    public void create(AccountConfig cfg, boolean makeDefault) throws Exception {
        config = cfg;
        created = true;
        // create always starts registration here, even with an empty registrar URI; pjsua2
        // registers only when a registrar URI is set.
        setRegistration(true);
    }

    public void modify(AccountConfig cfg) throws Exception {
        config = cfg;
    }

    public void setRegistration(boolean renew) throws Exception {
        onRegStarted(new OnRegStartedParam(renew));
        String host = config.getRegConfig().getRegistrarUri().replaceFirst("^sips?:", "").split("[:;]")[0];
        regStatus = host.isEmpty() ? pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE : pjsip_status_code.PJSIP_SC_OK;
        regActive = renew && !host.isEmpty();
        regExpires = regActive ? config.getRegConfig().getTimeoutSec() : 0;
        if (regActive) {
            registered = this;
        } else if (registered == this) {
            registered = null;
        }
        onRegState(new OnRegStateParam(regStatus, regExpires));
    }

    public AccountInfo getInfo() throws Exception {
        if (!created) {
            throw new Exception("Account not created (PJ_EINVALIDOP)");
        }
        AccountInfo info = new AccountInfo();
        info.uri = config.getIdUri();
        info.regIsActive = regActive;
        info.regStatus = regStatus;
        info.regExpiresSec = regExpires;
        return info;
    }

    /** Removes the account; the registrar drops it. */
    public void delete() {
        created = false;
        if (registered == this) {
            registered = null;
        }
    }

    public void onRegStarted(OnRegStartedParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
