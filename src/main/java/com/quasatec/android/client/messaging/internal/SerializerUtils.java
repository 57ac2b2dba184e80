/*
 * Static helpers for writing XML with an XmlSerializer.
 */
package com.quasatec.android.client.messaging.internal;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SerializerUtils {

	private SerializerUtils() {
	}

	/** Writes the attribute; a null value writes nothing. */
	public static void setTextAttribute(XmlSerializer serializer, String name, String value)
			throws IOException {
		if (value != null) {
			// An empty string is not null, so it still writes the attribute with an empty value.
			serializer.attribute(null, name, value);
		}
	}
}
