/*
 * Handles delivery receipts and failure notices for account messages. updateOutgoingMessage adds a
 * receipt request to each outgoing message it is called with, and each new Smack connection
 * advertises the request namespace through service discovery. In onPacket, an error-type message
 * with a fail extension becomes a MessageFailure. Otherwise each Received extension becomes a
 * MessageReceipt, and each Request is answered with a Received message sent to the sender on the
 * same account. Failures and receipts both go to MessageManager.onMessageStatusChanged.
 */
package com.quasatec.android.client.messaging.internal.extension.receipt;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.messaging.common.data.MessageFailure;
import com.quasatec.android.client.messaging.common.data.MessageReceipt;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.NetworkException;
import com.quasatec.android.client.messaging.internal.extension.error.Error;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;
import com.quasatec.android.client.messaging.internal.message.AbstractChat;
import com.quasatec.android.client.messaging.internal.message.MessageItem;
import com.quasatec.android.client.messaging.internal.message.MessageManager;
import com.quasatec.android.client.utils.Log;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/**
 * 
 * Manager for XEP-0184 Message Delivery Receipts.
 * Not thread-safe
 * 
 */
public class ReceiptExtensionManager implements OnPacketListener {
	
	private static final String TAG = ReceiptExtensionManager.class.getSimpleName();
	
	private static final ReceiptExtensionManager instance = new ReceiptExtensionManager();
	
	public static ReceiptExtensionManager getInstance() {
		return instance;
	}
	
	static {
		// Runs once at class load. The connection listener it adds applies only to connections
		// created after this point.
		CcsClient.getInstance().addManager(getInstance());
		
		Connection
		        .addConnectionCreationListener(new ConnectionCreationListener() {
		                public void connectionCreated(Connection connection) {
		                	// Advertise receipt support on every new connection
		                	ServiceDiscoveryManager.getInstanceFor(connection).addFeature(Request.NAMESPACE);
		                }
		        });
	}
	
	private ReceiptExtensionManager() {
		super();
	}
	
	/**
	 * Attaching a Request asks the peer to reply with a Received element for this message.
	 */
	public void updateOutgoingMessage(AbstractChat chat, Message message, MessageItem item) {
		message.addExtension(new Request());
	}
	
	@Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
		
		if (!(connection instanceof AccountItem)) {
			return;
		}
		// The account is kept so that a receipt reply goes out through the same account.
		String account = ((AccountItem) connection).getAccount();
        
        // The sender's full address, which is also where any receipt reply is sent.
        String user = packet.getFrom();
        if (user == null) {
        	return;
        }

        if (!(packet instanceof Message)) {
        	return;
        }
        
        Message message  = (Message)packet;
        
        // Error-type messages always stop here, whether or not a fail extension is found, so
        // receipt extensions inside them are never processed.
        if (message.getType() == Message.Type.error) {
        	Error error = null;
        	// Only the first fail extension is used.
        	for (PacketExtension extension : message.getExtensions()) {
        		if (extension instanceof Error) {
        			error = (Error)extension;
        			break;
        		}
        	}
        	
        	if (error != null) {
        		String code = error.getCode();
        		String name = error.getName();
        		String messageID = error.getMessageID();
        		
        		// parseName keeps only the local part of the from and to addresses.
        		MessageFailure messageFailure = new MessageFailure(messageID, StringUtils.parseName(message.getFrom()), StringUtils.parseName(message.getTo()));
        		
        		// The value stays -1 when the code is not numeric. Integer.parseInt also throws
        		// NumberFormatException for null, so a null code ends up the same way.
        		int errorCode = -1;
        		try {
        			errorCode = Integer.parseInt(code);
        		} catch (NumberFormatException e) {
        			Log.e(TAG, e.toString(), Log.SDK);
        		}
        		
        		// For example, code "201" sets UNREGISTERED_RECIPIENT and "202" sets
        		// FORBIDDEN_MESSAGE. Any other value, including -1, leaves the error type unset by
        		// this code.
        		if (errorCode == 201) {
        			messageFailure.setErrorType(ErrorType.UNREGISTERED_RECIPIENT);
        		}
        		else
        		if (errorCode == 202) {
        			messageFailure.setErrorType(ErrorType.FORBIDDEN_MESSAGE);
        		}

        		MessageManager.getInstance().onMessageStatusChanged(bareAddress, messageFailure);
        	}
        	
        	return;
        }
        
        // search for received request
        for (PacketExtension extension : message.getExtensions()) {
        	if (extension instanceof Received) {
        		Received received = (Received)extension;
        		// The acknowledged id comes from the Received element. When that id is missing,
        		// the message's own packet id is used instead, and the extension is skipped only
        		// if both are null.
        		String sourceId = received.getId();
        		if (sourceId == null) {
        			sourceId = message.getPacketID();
        		}
        		
        		if (sourceId == null) {
        			// invalid packet 
        			continue;
        		}
        		
        		// The receipt's own id is the incoming packet id. The acknowledged id goes in the
        		// message status id.
        		MessageReceipt messageReceipt = new MessageReceipt(message.getPacketID(), 
        				StringUtils.parseName(message.getFrom()), StringUtils.parseName(message.getTo()));
        		messageReceipt.setMessageStatusId(sourceId);
        		MessageManager.getInstance().onMessageStatusChanged(bareAddress, messageReceipt);
        	}
        	else
        	if (extension instanceof Request) {
    			// A request is answered only when the message has a packet id to echo back.
    			String sourceId = message.getPacketID();
    			
    			if (sourceId == null) {
    				// invalid packet 
    				continue;
    			}

        		// wrap it in an 'Received' package and send it back
        		Message receiptMessage = new Message(user);
        		receiptMessage.addExtension(new Received(sourceId));
        		// The reply carries the original message's thread.
        		receiptMessage.setThread(message.getThread());
        		
        		try {
        			// A failed send is logged and the loop moves on to the next extension.
        			ConnectionManager.getInstance().sendPacket(account, receiptMessage);
        		} catch (NetworkException e) {
        			Log.e(TAG, e.toString(), Log.SDK);
				}
        	}
        }
    }
}
