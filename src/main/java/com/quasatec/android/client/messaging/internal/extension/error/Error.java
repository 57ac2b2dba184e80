/*
 * Holds a failure notice carried inside a message as a "fail" element in the urn:ccs:fail
 * namespace. It has a code, a name, the id of the affected message and optional text.
 * ErrorProvider builds it from parsed attributes, and ReceiptExtensionManager turns it into a
 * MessageFailure. serializeContent writes the three attributes back in the order code, name, id.
 */
package com.quasatec.android.client.messaging.internal.extension.error;

import com.quasatec.android.client.messaging.internal.PacketExtension;
import com.quasatec.android.client.messaging.internal.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Error extends PacketExtension {

	public static final String ELEMENT_NAME = "fail";

	public static final String NAMESPACE = "urn:ccs:fail";

	public static final String CODE_ATTRIBUTE  = "code";
	
	public static final String NAME_ATTRIBUTE = "name";
	
	public static final String MESSAGE_ID_ATTRIBUTE = "id";

	private final String code;
	
	private final String name;
	
	private final String messageID;
	
	/**
	 * Element text is set after construction, and only when the parser has text. It is not written
	 * by serializeContent and is not checked by isValid.
	 */
	private String text;

	public Error(String code, String name, String messageID) {
		this.code = code;
		this.name = name;
		this.messageID = messageID;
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
		SerializerUtils.setTextAttribute(serializer, CODE_ATTRIBUTE, code);
		SerializerUtils.setTextAttribute(serializer, NAME_ATTRIBUTE, name);
		SerializerUtils.setTextAttribute(serializer, MESSAGE_ID_ATTRIBUTE, messageID);
	}
	
	@Override
	public boolean isValid() {
		// An Error is valid only when code, name and message id are all non-null.
		return this.code != null && this.messageID != null && this.name != null;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}

	public String getMessageID() {
		return messageID;
	}
}
