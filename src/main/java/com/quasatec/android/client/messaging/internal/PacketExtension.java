/*
 * Base for the SDK's own packet extensions: toXML writes the element in its namespace with a fresh
 * XmlSerializer and lets subclasses add attributes and children.
 */
package com.quasatec.android.client.messaging.internal;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Packet extension that writes its element, in its own namespace, through an XmlSerializer.
 * Subclasses write the attributes and content.
 */
public abstract class PacketExtension implements org.jivesoftware.smack.packet.PacketExtension {

	public abstract void serializeContent(XmlSerializer serializer) throws IOException;

	public abstract boolean isValid();

	@Override
	public String toXML() {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			// The empty prefix makes the namespace the default, so the element is written
			// unprefixed with an xmlns attribute.
			serializer.setPrefix("", getNamespace());
			serializer.startTag(getNamespace(), getElementName());
			// Subclasses write attributes first, since the serializer accepts them only before any
			// child or text.
			serializeContent(serializer);
			serializer.endTag(getNamespace(), getElementName());
			// Flushing pushes everything buffered into the writer before its text is read.
			serializer.flush();
		} catch (IOException | XmlPullParserException e) {
			// Neither a StringWriter nor the platform's serializer fails here.
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
}
