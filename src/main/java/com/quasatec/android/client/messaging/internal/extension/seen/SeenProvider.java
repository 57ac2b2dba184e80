/*
 * Makes a Seen from the parsed element's raw id attribute; when the attribute is absent the parser
 * returns null, which Seen.isValid rejects.
 */
package com.quasatec.android.client.messaging.internal.extension.seen;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class SeenProvider extends AbstractExtensionProvider<Seen> {

	@Override
	protected Seen createInstance(XmlPullParser parser) {
		return new Seen(parser.getAttributeValue(null, Seen.ID_ATTRIBUTE));
	}
}
