/* Stand-in for the pjsua2 SIP stack: the maker's patched build and its native libraries cannot be had. */
package org.pjsip.pjsua2;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable (as in the maker's build): the ID, registrar, expiry, SRTP use, proxies and credentials travel. */
public class AccountConfig implements Parcelable {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public AccountConfig() {
    }

    /**
     * Only the fields written by writeToParcel come back, read in the same order, so the NAT
     * config and the media config's secure-signaling value keep their defaults in the copy.
     */
    private AccountConfig(Parcel in) {
        idUri = in.readString();
        regConfig.setRegistrarUri(in.readString());
        regConfig.setTimeoutSec(in.readInt());
        mediaConfig.setSrtpUse(pjmedia_srtp_use.valueOf(in.readString()));
        in.readStringList(sipConfig.getProxies());
        for (int n = in.readInt(); n > 0; n--) {
            sipConfig.getAuthCreds().add(new AuthCredInfo(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(idUri);
        out.writeString(regConfig.getRegistrarUri());
        out.writeInt(regConfig.getTimeoutSec());
        out.writeString(mediaConfig.getSrtpUse().name());
        out.writeStringList(sipConfig.getProxies());
        out.writeInt(sipConfig.getAuthCreds().size());
        for (AuthCredInfo c : sipConfig.getAuthCreds()) {
            out.writeString(c.scheme);
            out.writeString(c.realm);
            out.writeString(c.username);
            out.writeInt(c.dataType);
            out.writeString(c.data);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AccountConfig> CREATOR = new Parcelable.Creator<AccountConfig>() {
        public AccountConfig createFromParcel(Parcel in) {
            return new AccountConfig(in);
        }

        public AccountConfig[] newArray(int size) {
            return new AccountConfig[size];
        }
    };

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    /** Frees the native struct in pjsua2; the stand-in holds nothing native. */
    public void delete() {
    }
}
