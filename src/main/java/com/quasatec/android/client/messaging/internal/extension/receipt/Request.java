/*
 * Empty extension asking the recipient for a receipt; it has no content to check, so it is always
 * valid.
 */
package com.quasatec.android.client.messaging.internal.extension.receipt;

import com.quasatec.android.client.messaging.internal.PacketExtension;

import org.xmlpull.v1.XmlSerializer;

/** XEP-0184 receipt request. */
public class Request extends PacketExtension {

	public static final String ELEMENT_NAME = "request";

	/**
	 * Received reuses this namespace.
	 */
	public static final String NAMESPACE = "urn:xmpp:receipts";

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public void serializeContent(XmlSerializer serializer) {
		// The request element is empty.
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
