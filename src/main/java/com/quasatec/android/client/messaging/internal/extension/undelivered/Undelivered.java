/*
 * Marker with no attributes or content: only its presence under this name and namespace matters,
 * so every instance is valid and serialises as an empty element.
 */
package com.quasatec.android.client.messaging.internal.extension.undelivered;

import com.quasatec.android.client.messaging.internal.PacketExtension;

import org.xmlpull.v1.XmlSerializer;

/**
 * Marks, in the "urn:ccs:undelivered" namespace, a message the server hands back undelivered;
 * such a message opens no chat.
 */
public class Undelivered extends PacketExtension {

	public static final String ELEMENT_NAME = "undelivered";

	public static final String NAMESPACE = "urn:ccs:undelivered";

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
		// The marker element is empty.
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
