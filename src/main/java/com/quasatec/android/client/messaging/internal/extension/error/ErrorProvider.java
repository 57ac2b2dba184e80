/*
 * Turns a parsed fail element into an Error by reading its code, name and id attributes with no
 * namespace, then copies the parser's text when there is any.
 */
package com.quasatec.android.client.messaging.internal.extension.error;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class ErrorProvider extends AbstractExtensionProvider<Error> {

	public ErrorProvider() {
		super();
	}
	
	@Override
	protected Error createInstance(XmlPullParser parser) {
		Error error = new Error(parser.getAttributeValue(null, Error.CODE_ATTRIBUTE),
				parser.getAttributeValue(null, Error.NAME_ATTRIBUTE),
				parser.getAttributeValue(null, Error.MESSAGE_ID_ATTRIBUTE));
		
		// When the parser reports no text, the Error's text stays null.
		if (parser.getText() != null) {
			error.setText(parser.getText());
		}
		
		return error;
	}

}
