/*
 * Parsing side of Undelivered: it reads nothing from the parser and returns a new marker whenever
 * the element appears.
 */
package com.quasatec.android.client.messaging.internal.extension.undelivered;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class UndeliveredProvider extends AbstractExtensionProvider<Undelivered> {

	@Override
	protected Undelivered createInstance(XmlPullParser parser) {
		// The marker carries no data.
		return new Undelivered();
	}
}
