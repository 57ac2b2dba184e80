/*
 * A Parcelable snapshot of one call's SIP details, such as ids, last status, state text, remote
 * party and durations, that can be passed between Android components. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them. Changing one sequence without the
 * other shifts every later field. reset restores the same defaults as the field initializers, so
 * one instance can be reused across calls. setNumber normalizes its input through SipUri, so a
 * stored number may differ from the one passed in.
 */
package com.quasatec.android.client.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.utils.SipUri;

public class CallSession implements Parcelable {
    /**
     * Zero and empty-string defaults here match what reset writes, so a new session and a reset
     * one look the same.
     */
    private int callId = 0;
    private String callIdString = "";
    private int lastStatusCode = 0;
    private String lastReason = "";
    private String stateText = "";
    private String displayName = "";
    private String number = "";
    private int connectDuration = 0;
    private int totalDuration = 0;
    private boolean isIncoming = false;

    public CallSession() {

    }

    /**
     * Must mirror writeToParcel field for field. Ints and strings are read in the same interleaved
     * order they were written.
     */
    public CallSession(Parcel in) {
        callId = in.readInt();
        callIdString = in.readString();
        lastStatusCode = in.readInt();
        lastReason = in.readString();
        stateText = in.readString();

        displayName = in.readString();
        number = in.readString();
        connectDuration = in.readInt();
        totalDuration = in.readInt();
        // The boolean travels as an int. Only 1 reads back as true, so any other value, for
        // example 2, becomes false.
        isIncoming = in.readInt() == 1;

    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(callId);
        parcel.writeString(callIdString);
        parcel.writeInt(lastStatusCode);
        parcel.writeString(lastReason);
        parcel.writeString(stateText);

        parcel.writeString(displayName);
        parcel.writeString(number);
        parcel.writeInt(connectDuration);
        parcel.writeInt(totalDuration);
        parcel.writeInt(isIncoming ? 1 : 0);
    }

    /**
     * Clears every field, including direction and durations, back to the initial defaults.
     */
    public void reset() {
        this.callId = 0;
        this.callIdString = "";
        this.lastStatusCode = 0;
        this.stateText = "";
        this.lastReason = "";

        this.displayName = "";
        this.number = "";
        this.connectDuration = 0;
        this.totalDuration = 0;
        this.isIncoming = false;
    }

    @Override
    public String toString() {
        // Builds a multi-line text with one field per line, which DefaultCall logs at state
        // changes. Its field order differs from the parcel order, which is harmless because it is
        // only read as text.
        StringBuffer sb = new StringBuffer();
        sb.append("callId " + callId + '\n');
        sb.append("callIdString " + callIdString + '\n');
        sb.append("lastStatusCode " + lastStatusCode + '\n');
        sb.append("lastReason " + lastReason + '\n');
        sb.append("stateText " + stateText + '\n');
        sb.append("connectDuration " + connectDuration + '\n');
        sb.append("totalDuration " + totalDuration + '\n');
        sb.append("isIncoming " + isIncoming + '\n');

        sb.append("displayName " + displayName + '\n');
        sb.append("number " + number);

        return sb.toString();
    }


    /**
     * Android rebuilds instances through this static CREATOR. newArray returns an array of nulls
     * of the requested size.
     */
    public static final Creator<CallSession> CREATOR = new Creator<CallSession>() {
        @Override
        public CallSession createFromParcel(Parcel in) {
            return new CallSession(in);
        }

        @Override
        public CallSession[] newArray(int size) {
            return new CallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public void setCallIdString(String callIdString) {
        this.callIdString = callIdString;
    }

    public int getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(int connectDuration) {
        this.connectDuration = connectDuration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        // Stores the normalized form from SipUri.normalizeNumber rather than the raw argument.
        this.number = SipUri.normalizeNumber(number);
    }

    public String getLastReason() {
        return lastReason;
    }

    public void setLastReason(String lastReason) {
        this.lastReason = lastReason;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIsIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }
}
