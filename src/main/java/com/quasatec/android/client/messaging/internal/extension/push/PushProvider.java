/*
 * Builds a Push from the attributes of a parsed push element, read without a namespace. Any
 * attribute that is absent becomes null. Arguments follow the constructor order, with checksum
 * before collapse key.
 */
package com.quasatec.android.client.messaging.internal.extension.push;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class PushProvider extends AbstractExtensionProvider<Push> {

	public PushProvider() {
		super();
	}

	@Override
	protected Push createInstance(XmlPullParser parser) {
		return new Push(parser.getAttributeValue(null, Push.PUSHTYPE_ATTRIBUTE),
				parser.getAttributeValue(null, Push.CALLFROM_ATTRIBUTE),
				parser.getAttributeValue(null, Push.SERVER_ATTRIBUTE),
				parser.getAttributeValue(null, Push.TIMESTAMP_ATTRIBUTE),
				parser.getAttributeValue(null, Push.CHECKSUM),
				parser.getAttributeValue(null, Push.COLLAPSE_KEY),
				parser.getAttributeValue(null, Push.CALL_ID));
	}

}
