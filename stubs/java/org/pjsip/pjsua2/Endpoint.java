/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The library: one a process. Parcelable (as in the maker's build); a parcelled endpoint reads
 * back as the one that runs. Lifecycle events go to the log writer of the EpConfig given to libInit.
 */
public class Endpoint implements Parcelable {
    static Endpoint instance;

    private final AudDevManager audDevManager = new AudDevManager();
    private final List<TransportInfo> transports = new ArrayList<TransportInfo>();
    private LogConfig logConfig;
    private boolean created;

    public Endpoint() {
        // A second Endpoint simply replaces the instance here, while pjsua2's constructor throws
        // when one already exists.
        instance = this;
    }

    /** The maker's libCreate; its log file folder and flag are not kept, the stand-in writes no file. */
    public void libCreate(String logPath, int flag) throws Exception {
        created = true;
    }

    public void libInit(EpConfig prm) throws Exception {
        if (!created) {
            throw new Exception("Library not created (PJ_EINVALIDOP)");
        }
        logConfig = prm.getLogConfig();
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        // No socket is opened and creation never fails; the id is the transport's index in the
        // list.
        TransportInfo info = new TransportInfo(transports.size(), type.name().substring("PJSIP_TRANSPORT_".length()));
        transports.add(info);
        log("SIP " + info.getTypeName() + " transport created");
        return info.getId();
    }

    public TransportInfo transportGetInfo(int id) throws Exception {
        if (id < 0 || id >= transports.size()) {
            throw new Exception("No transport " + id + " (PJ_EINVAL)");
        }
        return transports.get(id);
    }

    public void libStart() throws Exception {
        log("pjsua started");
    }

    public void libDestroy(int prmFlags) throws Exception {
        log("pjsua destroyed");
        transports.clear();
        created = false;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void delete() {
        if (instance == this) {
            instance = null;
        }
    }

    private void log(String msg) {
        if (logConfig == null || logConfig.getWriter() == null || logConfig.getLevel() < 3) {
            return;
        }
        long decor = logConfig.getDecor();
        logConfig.getWriter().write(new LogEntry(3, msg
                + ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
                + ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "")));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Endpoint> CREATOR = new Parcelable.Creator<Endpoint>() {
        public Endpoint createFromParcel(Parcel in) {
            return instance != null ? instance : new Endpoint();
        }

        public Endpoint[] newArray(int size) {
            return new Endpoint[size];
        }
    };
}
