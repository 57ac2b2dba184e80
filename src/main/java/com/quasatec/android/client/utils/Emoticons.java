/*
 * Holds two static tables mapping patterns to integers, both empty here but public and mutable. It
 * wraps text as a Spannable through one shared Spannable.Factory instance.
 */
package com.quasatec.android.client.utils;

import android.text.Spannable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class descripe all emoticons and text-patterns
 * available for the ccs-client.
 */
public class Emoticons {

    public final static Map<Pattern, Integer> NONE_EMOTICONS = new HashMap<Pattern, Integer>();
    public final static Map<Pattern, Integer> ANDROID_EMOTICONS = new HashMap<Pattern, Integer>();

    private static final Spannable.Factory spannableFactory = Spannable.Factory
            .getInstance();

    private Emoticons() {
    }

    public static Spannable newSpannable(CharSequence text) {

        return spannableFactory.newSpannable(text);
    }
}
