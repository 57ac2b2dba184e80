/*
 * Each implementation gets every packet and does its own filtering, as the chat state and seen
 * managers do by connection type, address and packet type.
 */
package com.quasatec.android.client.messaging.internal.listener;

import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;

import org.jivesoftware.smack.packet.Packet;

public interface OnPacketListener extends BaseManagerInterface {

	/** Every incoming packet; bareAddress is the sender's bare JID (null when it has none). */
	void onPacket(ConnectionItem connection, String bareAddress, Packet packet);
}
