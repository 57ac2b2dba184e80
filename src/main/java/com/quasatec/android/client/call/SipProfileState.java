/*
 * Captures a snapshot of a SipAccount's server, port, transport, first credential and registration
 * status as a Parcelable value. The data is parsed from the account's id URI and config, and the
 * live status comes from AccountInfo. Any failure during parsing leaves the defaults from the
 * no-argument constructor for the fields not yet filled. Parcel writing and reading follow one
 * fixed field order.
 */
package com.quasatec.android.client.call;

import android.os.Parcel;
import android.os.Parcelable;

import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;

public class SipProfileState implements Parcelable {

    /**
     * The transport codes are stored in the transport field and written to the parcel as an int.
     */
    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;
    public static final int TRANSPORT_TLS = 2;

    private boolean active;
    private int statusCode;
    private String statusText;
    private int expires;
    private String server = "";
    private String username = "";
    private String password = "";
    private String port = "";
    private String regUri = "";
    public Integer transport;

    public SipProfileState(Parcel in) {
        readFromParcel(in);
    }

    public SipProfileState() {
        active = false;
        // -1 marks that no registration status has been read yet. A real value comes from the SIP
        // status code.
        statusCode = -1;
        statusText = "";
        expires = 0;
        transport = TRANSPORT_UDP;
    }

    /**
     * The id URI is split step by step. For example, "sip:USER@HOST:5061;transport=tls" splits at
     * "@" into "HOST:5061;transport=tls". The ";" split gives "HOST:5061" and "transport=tls". The
     * ":" split then gives server "HOST", port "5061" and TLS. A URI without "@" throws at uri[1].
     * The exception is caught, and every field keeps its default.
     */
    public SipProfileState(SipAccount account){
        this();
        try {
            AccountInfo info = account.getInfo();
            String[] uri = account.cfg.getIdUri().split("@");
            String[] trans = uri[1].split(";");
            String[] serv = trans[0].split(":");
            server = serv[0];
            port = serv.length > 1 ? serv[1] : "";
            // Only the first ";" parameter is examined. If the transport parameter is not first,
            // or its value is unrecognised, the UDP default stays.
            String t = trans.length > 1 ? trans[1] : "";
            if (t.equals("transport=udp")){
                transport = TRANSPORT_UDP;
            }
            else if (t.equals("transport=tcp")){
                transport = TRANSPORT_TCP;
            }
            else if(t.equals("transport=tls")) {
                transport = TRANSPORT_TLS;
            }

            AuthCredInfoVector creds = account.cfg.getSipConfig().getAuthCreds();
            // Only the first credential is kept. With no credentials, username and password stay
            // empty.
            if (creds.size() > 0) {
                username = creds.get(0).getUsername();
                password = creds.get(0).getData();
            }

            // swigValue turns the pjsua2 status enum into its numeric SIP status code, such as
            // 200.
            statusCode = info.getRegStatus().swigValue();
            statusText = info.getRegStatusText();
            expires = info.getRegExpiresSec();
            regUri = info.getUri();
            active = info.getRegIsActive();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reads must mirror writeToParcel exactly. Moving any field in either method shifts every
     * later value.
     */
    private final void readFromParcel(Parcel in) {
        active = in.readInt() == 1;
        statusCode = in.readInt();
        statusText = in.readString();
        expires = in.readInt();
        transport = in.readInt();
        regUri = in.readString();
        server = in.readString();
        port = in.readString();
        username = in.readString();
        password = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(active ? 1 : 0);
        out.writeInt(statusCode);
        out.writeString(statusText);
        out.writeInt(expires);
        // writeInt unboxes transport, so the field must not be null when the object is parcelled.
        out.writeInt(transport);
        out.writeString(regUri);
        out.writeString(server);
        out.writeString(port);
        out.writeString(username);
        out.writeString(password);
    }

    public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
        public SipProfileState createFromParcel(Parcel in) {
            return new SipProfileState(in);
        }

        public SipProfileState[] newArray(int size) {
            return new SipProfileState[size];
        }
    };

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public String getRegUri() {
        return regUri;
    }

    public void setRegUri(String regUri) {
        this.regUri = regUri;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Integer getTransport() {
        return transport;
    }

    public void setTransport(Integer transport) {
        this.transport = transport;
    }
}
