/*
 * A status whose getStatus returns FAILURE and which also carries an ErrorType. Its constructor
 * draws a fresh id from MessageManager and stores the given message id as the status id, so the
 * object's own id and its status id stay separate. Parcels carry the id, from, to, status id and
 * the error type's ordinal, and CREATOR reads them in that same order.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.messaging.internal.message.MessageManager;

public class MessageFailure extends MessageStatus {

	private ErrorType errorType;

	public MessageFailure(String messageId, String from, String to) {
		super(MessageManager.getInstance().generateUIDMessage(), from, to);
		setMessageStatusId(messageId);
	}

	@Override
	public int getStatus() {
		return MessageStatus.FAILURE;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	// PARCEBLE

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId() != null ? getId() : "");
		dest.writeString(getFrom());
		dest.writeString(getTo());
		dest.writeString(getMessageStatusId());
		dest.writeInt(errorType.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MessageFailure> CREATOR = new Parcelable.Creator<MessageFailure>() {

		@Override
		public MessageFailure createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			String to = source.readString();
			String messageId = source.readString();
			ErrorType errorType = ErrorType.values()[source.readInt()];

			// The first parameter is the opposite
			MessageFailure message = new MessageFailure(messageId, from, to);
			// Overwrites the id generated in the constructor with the one read from the parcel, so
			// the round trip keeps the written id.
			message.setId(id);
			message.setErrorType(errorType);
			return message;
		}

		@Override
		public MessageFailure[] newArray(int size) {
			return new MessageFailure[size];
		}
	};

}
