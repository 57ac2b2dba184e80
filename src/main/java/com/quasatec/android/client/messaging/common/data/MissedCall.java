/*
 * Records a missed call as a call id, a caller and a time, and parcels them so the record can be
 * passed between components. The two strings are written first and read back in the same order.
 * The time travels as epoch milliseconds from Date.getTime, and CREATOR builds a new Date from
 * that long.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MissedCall implements Parcelable {

	private static final String TAG = MissedCall.class.getSimpleName();

	private String callId;
	private String from;
	private Date when;

	public MissedCall(String callId, String from, Date when) {
		this.callId = callId;
		this.from = from;
		this.when = when;
	}

	public String getCallId() {
		return callId;
	}

	public String getFrom() {
		return from;
	}

	public Date getWhen() {
		return when;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(callId);
		dest.writeString(from);
		dest.writeLong(when.getTime());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MissedCall> CREATOR = new Parcelable.Creator<MissedCall>() {

		@Override
		public MissedCall createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			Date time = new Date(source.readLong());

			return new MissedCall(id, from, time);
		}

		@Override
		public MissedCall[] newArray(int size) {
			return new MissedCall[size];
		}
	};
}
