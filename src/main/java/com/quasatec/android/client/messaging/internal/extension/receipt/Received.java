/*
 * Receipt for one message: the id is written as the element's id attribute, and a receipt without
 * an id is invalid. It shares Request's namespace, so a request and its receipt use the same
 * urn:xmpp:receipts URI.
 */
package com.quasatec.android.client.messaging.internal.extension.receipt;

import com.quasatec.android.client.messaging.internal.PacketExtension;
import com.quasatec.android.client.messaging.internal.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/** XEP-0184 receipt; id names the acknowledged message. */
public class Received extends PacketExtension {

	public static final String ELEMENT_NAME = "received";

	public static final String NAMESPACE = Request.NAMESPACE;

	public static final String ID_ATTRIBUTE = "id";

	private final String id;

	public Received(String id) {
		this.id = id;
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
		SerializerUtils.setTextAttribute(serializer, ID_ATTRIBUTE, id);
	}

	@Override
	public boolean isValid() {
		return id != null;
	}

	public String getId() {
		return id;
	}
}
