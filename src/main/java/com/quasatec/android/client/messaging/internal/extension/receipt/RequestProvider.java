/*
 * Builds a new Request for every parsed request element without reading anything from the parser,
 * since a Request holds no data.
 */
package com.quasatec.android.client.messaging.internal.extension.receipt;

import com.quasatec.android.client.messaging.internal.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class RequestProvider extends AbstractExtensionProvider<Request> {

	public RequestProvider() {
		super();
	}
	
	@Override
	protected Request createInstance(XmlPullParser parser) {
		return new Request();
	}

}
