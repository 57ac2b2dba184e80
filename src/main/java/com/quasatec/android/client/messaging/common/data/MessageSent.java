/*
 * A status whose getStatus returns SENT. Its constructor takes its own id directly and leaves the
 * status id null until setMessageStatusId is called. It parcels the id, from, to and status id.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSent extends MessageStatus {

	public MessageSent(String id, String from, String to) {
		super(id, from, to);
	}

	@Override
	public int getStatus() {
		return MessageStatus.SENT;
	}

	// PARCELABLE

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId() != null ? getId() : "");
		dest.writeString(getFrom());
		dest.writeString(getTo());
		dest.writeString(getMessageStatusId());

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MessageSent> CREATOR = new Parcelable.Creator<MessageSent>() {

		@Override
		public MessageSent createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			String to = source.readString();
			String messageId = source.readString();

			// The constructor receives the status id. setId then swaps in the parceled id, and
			// setMessageStatusId stores the status id, so both come back as written.
			MessageSent message = new MessageSent(messageId, from, to);
			message.setId(id);
			message.setMessageStatusId(messageId);
			return message;
		}

		@Override
		public MessageSent[] newArray(int size) {
			return new MessageSent[size];
		}
	};

}
