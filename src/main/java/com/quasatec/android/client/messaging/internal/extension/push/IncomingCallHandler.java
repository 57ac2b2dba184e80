/*
 * Watches incoming messages on account connections for push extensions of type "1" and passes
 * their fields in a Bundle directly to a GoogleCloudMessageReceiver. The Bundle also carries
 * "from" set to "IM". A single instance registers itself with CcsClient when the class is loaded.
 * It keeps a map of missed calls keyed by call id, and onDisconnect empties it. onMissedCall hands
 * a missed call to both listener types on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.extension.push;

import android.os.Bundle;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.call.receiver.GoogleCloudMessageReceiver;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.common.listener.MessagingListener;
import com.quasatec.android.client.messaging.common.listener.MissedCallListener;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;
import com.quasatec.android.client.messaging.internal.connection.OnDisconnectListener;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class IncomingCallHandler implements OnPacketListener, OnDisconnectListener {
	private static final String TAG = IncomingCallHandler.class.getSimpleName();

	private final int TOLERANCE = 10;

	private static final IncomingCallHandler instance = new IncomingCallHandler();

	/**
	 * Missed calls keyed by call id. Entries are added only by inBufferAlreadyExist and removed
	 * only when a disconnect clears the whole map.
	 */
	private final Map<String, MissedCall> buffer = new HashMap<String, MissedCall>();

	public static IncomingCallHandler getInstance() {
		return instance;
	}

	static {
		// Static initializers run in textual order, so instance is already set when this block
		// runs and getInstance does not return null here.
		CcsClient.getInstance().addManager(getInstance());
	}

	private IncomingCallHandler() {
	}

	public void onMissedCall(final MissedCall missedCall) {
		// Listeners run on the UI thread: all MissedCallListener instances first, then all
		// MessagingListener instances.
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				for (MissedCallListener listener : CcsClient.getInstance().getListeners(MissedCallListener.class)) {
					listener.onMissedCall(missedCall);
				}
				
				for (MessagingListener listener : CcsClient.getInstance().getListeners(MessagingListener.class)) {
					listener.onMissedCall(missedCall);
				}
			}
		});
	}

	/**
	 * Checks and inserts in one step. The first call with a given id records it and returns false,
	 * and later calls with the same id return true. This holds until a disconnect clears the map.
	 */
	public boolean inBufferAlreadyExist(MissedCall call) {
		if (buffer.get(call.getCallId()) != null) {
			return true;
		}
		buffer.put(call.getCallId(), call);
		return false;
	}
	
	@Override
	public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
		// Only messages on account connections that have a known bare address are examined.
		if (!(connection instanceof AccountItem)) {
			return;
		}
		if (bareAddress == null) {
			return;
		}

		if (packet instanceof Message) {
			Message message = (Message) packet;
			for (PacketExtension packetExtension : message.getExtensions()) {
				if (packetExtension instanceof Push) {
					Push pushExtension = (Push) packetExtension;
					
					String pushType = pushExtension.getPushType();
					String callFrom = pushExtension.getCallFrom();
					String server = pushExtension.getServer();
					String timestamp = pushExtension.getTimestamp();
					String collapseKey = pushExtension.getCollapseKey();
					String checksum = pushExtension.getChecksum();
					String cid = pushExtension.getCallId();

					if (pushType.equalsIgnoreCase("1")) {
						// Bundle keys match the push attribute names. Every extras key except
						// "cid" is always set, even when its value is null.
						Bundle extras = new Bundle();
						extras.putString("pushtype", pushType);
						extras.putString("checksum", checksum);
						extras.putString("timestamp", timestamp);
						extras.putString("server", server);
						extras.putString("callfrom", callFrom);
						extras.putString("collapse_key", collapseKey);
						extras.putString("from", "IM");

						// cid is optional and is left out of the Bundle when the push has none.
						if (cid != null) {
							extras.putString("cid", cid);
						}
						
						// A new receiver is created for each push and its onReceive is called
						// directly with the configured context and service class.
						GoogleCloudMessageReceiver incomingCallReceiver = new GoogleCloudMessageReceiver();
						incomingCallReceiver.onReceive(
								CcsClient.getInstance().getConfiguration().getContext(),
								CcsClient.getInstance().getConfiguration().getService().getClass(),
								extras);
					}
				}
			}
		}
	}

	@Override
	public void onDisconnect(ConnectionItem connection) {
		// Any disconnect drops every buffered missed call, so ids seen earlier count as new
		// afterwards.
		buffer.clear();
	}
}
