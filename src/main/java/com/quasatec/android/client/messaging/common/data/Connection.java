/*
 * Wraps one ConnectionState as a Parcelable: writeToParcel stores only the state's ordinal, and
 * CREATOR maps that integer back through ConnectionState.values().
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.messaging.internal.connection.ConnectionState;

public class Connection implements Parcelable {

	private ConnectionState state;

	public Connection(ConnectionState state) {
		this.state = state;
	}

	public ConnectionState getState() {
		return state;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
		public Connection createFromParcel(Parcel source) {
			// The ordinal read here must index the same enum order that was written, so reordering
			// the ConnectionState constants changes which state comes back.
			return new Connection(ConnectionState.values()[source.readInt()]);
		}

		public Connection[] newArray(int size) {
			return new Connection[size];
		}
	};
}
