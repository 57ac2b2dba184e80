/*
 * Models a push element in the urn:ccs:push namespace with type, caller, server, timestamp,
 * checksum, collapse key and an optional call id. PushProvider creates it from parsed attributes,
 * and IncomingCallHandler reads it through the getters. serializeContent writes the same
 * attributes back, skipping the call id when it is null.
 */
package com.quasatec.android.client.messaging.internal.extension.push;

import com.quasatec.android.client.messaging.internal.PacketExtension;
import com.quasatec.android.client.messaging.internal.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Push extends PacketExtension {

	public static final String ELEMENT_NAME = "push";

	public static final String NAMESPACE = "urn:ccs:push";

	public static final String PUSHTYPE_ATTRIBUTE = "pushtype";

	public static final String CALLFROM_ATTRIBUTE  = "callfrom";

	public static final String SERVER_ATTRIBUTE  = "server";

	public static final String TIMESTAMP_ATTRIBUTE  = "timestamp";

	public static final String COLLAPSE_KEY  = "collapse_key";

	public static final String CHECKSUM  = "checksum";

	public static final String CALL_ID  = "cid";

	private final String pushType;

	private final String callFrom;

	private final String server;

	private final String timestamp;

	private final String collapseKey;

	private final String checksum;

	private final String callid;

	/**
	 * The constructor takes checksum before collapseKey, and PushProvider passes its arguments in
	 * that order. Swapping them at a call site would silently exchange the two values.
	 */
	public Push(String pushType, String callFrom, String server, String timestamp, String checksum, String collapseKey, String callid) {
		this.pushType = pushType;
		this.callFrom = callFrom;
		this.server = server;
		this.timestamp = timestamp;
		this.collapseKey = collapseKey;
		this.checksum = checksum;
		this.callid = callid;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public void serializeContent(XmlSerializer serializer) throws IOException {
		SerializerUtils.setTextAttribute(serializer, PUSHTYPE_ATTRIBUTE, pushType);
		SerializerUtils.setTextAttribute(serializer, CALLFROM_ATTRIBUTE, callFrom);
		SerializerUtils.setTextAttribute(serializer, SERVER_ATTRIBUTE, server);
		SerializerUtils.setTextAttribute(serializer, TIMESTAMP_ATTRIBUTE, timestamp);
		SerializerUtils.setTextAttribute(serializer, CHECKSUM, checksum);
		SerializerUtils.setTextAttribute(serializer, COLLAPSE_KEY, collapseKey);
		// The call id is the only attribute skipped when null. The other six are always handed to
		// SerializerUtils.
		if (callid != null) {
			SerializerUtils.setTextAttribute(serializer, CALL_ID, callid);
		}
	}

	@Override
	public boolean isValid() {
		// Only type, caller and server are required. Timestamp, checksum, collapse key and call id
		// may be null in a valid push.
		return this.pushType != null && this.callFrom != null && this.server != null;
	}

	public String getPushType() {
		return pushType;
	}

	public String getCallFrom() {
		return callFrom;
	}

	public String getServer() {
		return server;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getCollapseKey() {
		return collapseKey;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getCallId() {
		return callid;
	}
}
