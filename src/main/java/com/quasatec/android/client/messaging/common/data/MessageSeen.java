/*
 * A status whose getStatus returns SEEN. The constructor draws a fresh id from MessageManager and
 * keeps the given message id as the status id. writeToParcel and CREATOR share the order id, from,
 * to, status id.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.messaging.internal.message.MessageManager;

public class MessageSeen extends MessageStatus {

	public MessageSeen(String messageId, String from, String to) {
		super(MessageManager.getInstance().generateUIDMessage(), from, to);
		setMessageStatusId(messageId);
	}

	@Override
	public int getStatus() {
		return MessageStatus.SEEN;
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

	public static final Parcelable.Creator<MessageSeen> CREATOR = new Parcelable.Creator<MessageSeen>() {

		@Override
		public MessageSeen createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			String to = source.readString();
			String messageId = source.readString();
			MessageSeen message = new MessageSeen(messageId, from, to);
			// Replaces the freshly generated id with the parceled one. The constructor has already
			// set the status id, so no setMessageStatusId call follows.
			message.setId(id);
			return message;
		}

		@Override
		public MessageSeen[] newArray(int size) {
			return new MessageSeen[size];
		}
	};

}
