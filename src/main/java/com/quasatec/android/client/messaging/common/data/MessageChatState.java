/*
 * A Message that carries a Smack ChatState and reports itself as MessageType.CHAT_STATE. The
 * constructor taking a ChatState draws a fresh id from MessageManager. The constructor taking an
 * explicit id leaves the state null; CREATOR uses it and then calls setState. Parcels hold the id,
 * from, to and the state's ordinal, in that order, and CREATOR reads them back in the same order.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.messaging.internal.message.MessageManager;

import org.jivesoftware.smackx.ChatState;

public class MessageChatState extends Message {

	private ChatState state;

	public MessageChatState(String id, String from, String to) {
		super(id, from, to);
	}

	public MessageChatState(String from, String to, ChatState state) {
		super(MessageManager.getInstance().generateUIDMessage(), from, to);
		this.state = state;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.CHAT_STATE;
	}

	public ChatState getState() {
		return state;
	}

	public void setState(ChatState state) {
		this.state = state;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null id is written as an empty string, so it comes back from the parcel as "" rather
		// than null.
		dest.writeString(getId() != null ? getId() : "");
		dest.writeString(getFrom());
		dest.writeString(getTo());
		dest.writeInt(state.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MessageChatState> CREATOR = new Parcelable.Creator<MessageChatState>() {

		@Override
		public MessageChatState createFromParcel(Parcel source) {
			String id = source.readString();
			String from = source.readString();
			String to = source.readString();
			// Decoding by ordinal relies on ChatState keeping the same constant order on both
			// sides of the parcel.
			ChatState state = ChatState.values()[source.readInt()];

			MessageChatState message = new MessageChatState(id, from, to);

			if (state != null) {
				message.setState(state);
			}

			return message;
		}

		@Override
		public MessageChatState[] newArray(int size) {
			return new MessageChatState[size];
		}
	};

}
