/*
 * Scans a Spannable for text that starts with xmpp: and puts a URLSpan on each match, using the
 * matched text as the span's URL.
 */
package com.quasatec.android.client.utils;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links xmpp: URIs in a text.
 */
public class XMPPUri {

    /**
     * The match runs up to the next whitespace, so trailing punctuation such as a full stop
     * becomes part of the link.
     */
    private static final Pattern XMPP_URI = Pattern.compile("xmpp:[^\\s]+");

    /** Puts a URLSpan over every xmpp: URI in the text. */
    public static void addLinks(Spannable text) {
        Matcher matcher = XMPP_URI.matcher(text);
        while (matcher.find()) {
            text.setSpan(new URLSpan(matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
