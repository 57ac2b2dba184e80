/*
 * A status whose getStatus returns DELIVERED. Unlike MessageFailure and MessageSeen, its
 * constructor takes its own id directly and leaves the status id unset. It parcels the id, from,
 * to and status id.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageReceipt extends MessageStatus {

	public MessageReceipt(String id, String from, String to) {
		super(id, from, to);
	}

	@Override
	public int getStatus() {
		return MessageStatus.DELIVERED;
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

	public static final Parcelable.Creator<MessageReceipt> CREATOR = new Parcelable.Creator<MessageReceipt>() {

		@Override
		public MessageReceipt createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			String to = source.readString();
			String messageId = source.readString();

			// The status id is passed as the constructor id. setId then replaces it with the
			// parceled id, and setMessageStatusId restores the status id. For example, id "a" with
			// status id "b" comes back as exactly those two.
			MessageReceipt message = new MessageReceipt(messageId, from, to);
			message.setId(id);
			message.setMessageStatusId(messageId);
			return message;
		}

		@Override
		public MessageReceipt[] newArray(int size) {
			return new MessageReceipt[size];
		}
	};

}
