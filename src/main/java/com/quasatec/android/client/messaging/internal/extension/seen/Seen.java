/*
 * Carries read notices for several messages in one element: the joined id string is stored as
 * given and written unchanged as the id attribute, and SeenExtensionManager splits it again when
 * it arrives.
 */
package com.quasatec.android.client.messaging.internal.extension.seen;

import com.quasatec.android.client.messaging.internal.PacketExtension;
import com.quasatec.android.client.messaging.internal.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Seen notice in the "urn:ccs:seen" namespace. The id attribute holds the ids of the messages
 * that were read, joined with ";".
 */
public class Seen extends PacketExtension {

	public static final String ELEMENT_NAME = "seen";

	public static final String NAMESPACE = "urn:ccs:seen";

	public static final String ID_ATTRIBUTE = "id";

	/**
	 * Example: the ids "m1;m2" mark two messages as read.
	 */
	public static final String SEPARATOR = ";";

	private final String ids;

	public Seen(String ids) {
		this.ids = ids;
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
		SerializerUtils.setTextAttribute(serializer, ID_ATTRIBUTE, ids);
	}

	@Override
	public boolean isValid() {
		// Only a missing id attribute makes it invalid; an empty string passes.
		return ids != null;
	}

	public String getIds() {
		return ids;
	}
}
