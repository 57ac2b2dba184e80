/*
 * Smack extension provider that asks the subclass for the object from the start tag, then skips
 * everything up to the element's own end tag.
 */
package com.quasatec.android.client.messaging.internal;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack provider that builds the extension from its start tag, then leaves the parser on the
 * element's end tag as Smack expects.
 */
public abstract class AbstractExtensionProvider<T extends PacketExtension> implements PacketExtensionProvider {

	@Override
	public T parseExtension(XmlPullParser parser) throws Exception {
		T instance = createInstance(parser);
		// The start tag's depth equals its end tag's; nested end tags are deeper, e.g. in
		// <a><b/></a> the end of b (depth 2) is skipped and the end of a (depth 1) stops the loop.
		int depth = parser.getDepth();
		while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			parser.next();
		}
		return instance;
	}

	protected abstract T createInstance(XmlPullParser parser);
}
