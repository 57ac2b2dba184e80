/*
 * Builds a Received from a parsed element using only its "id" attribute, with no namespace. A
 * missing id gives null, and ReceiptExtensionManager then falls back to the packet id.
 */
package com.quasatec.android.client.messaging.internal.extension.receipt;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class ReceivedProvider extends AbstractExtensionProvider<Received> {

	public ReceivedProvider() {
		super();
	}
	
	@Override
	protected Received createInstance(XmlPullParser parser) {
		return new Received(parser.getAttributeValue(null, "id"));
	}

}
