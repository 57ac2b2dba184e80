/*
 * Builds outgoing packets as chat messages with a body addressed to the user. Accepts incoming
 * chat or normal messages with a body from exactly that user, stores each as an incoming item and
 * forwards a MessageChat to MessageManager.
 */
package com.quasatec.android.client.messaging.internal.message;

import com.quasatec.android.client.messaging.common.data.MessageChat;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/** One-to-one chat with a user. */
public class RegularChat extends AbstractChat {

	public RegularChat(String account, String user) {
		super(account, user);
	}

	@Override
	protected Message createMessagePacket(String text) {
		Message message = new Message(getUser(), Message.Type.chat);
		message.setBody(text);
		return message;
	}

	/** A chat or normal message with a body from this chat's user becomes an unread item. */
	@Override
	public boolean onPacket(String bareAddress, Packet packet) {
		// Exact string match on the bare address; packets from anyone else are refused.
		if (!getUser().equals(bareAddress) || !(packet instanceof Message)) {
			return false;
		}
		Message message = (Message) packet;
		// Body-less messages, such as chat state or seen notices, are refused too, as are the
		// error, headline and groupchat types.
		if ((message.getType() != Message.Type.chat && message.getType() != Message.Type.normal)
				|| message.getBody() == null) {
			return false;
		}
		messages.add(new MessageItem(message.getPacketID(), message.getBody(), true));
		MessageChat messageChat = new MessageChat(StringUtils.parseName(message.getFrom()),
				StringUtils.parseName(message.getTo()), message.getBody());
		messageChat.setId(message.getPacketID());
		messageChat.setIncoming(true);
		// The time of arrival here, not a time sent by the other side.
		messageChat.setTime(new Date());
		MessageManager.getInstance().onMessageChat(getUser(), messageChat);
		return true;
	}
}
