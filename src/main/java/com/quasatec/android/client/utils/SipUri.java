/*
 * String helpers for SIP: three builders put the user, server, port and transport into URIs, and
 * parseSipContact pulls a display name and a user out of a contact header value with one regex.
 * normalizeNumber strips the separators from numbers.
 */
package com.quasatec.android.client.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the SIP URIs of an account and a callee, and reads a caller's contact.
 */
public class SipUri {

    /**
     * Indexed by the transport argument; values outside 0 to 2 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TRANSPORTS = {"udp", "tcp", "tls"};
    /**
     * An optional (quoted) display name, then sip: or sips:, the user and the rest of the URI, in
     * optional angle brackets.
     */
    private static final Pattern CONTACT = Pattern.compile("\"?([^\"<]*)\"?\\s*<?sips?:([^@>;]*)[^>]*>?");

    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
    }

    /**
     * Empty fields when the contact is not a SIP URI.
     */
    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        // Example: "Desk" <sip:100@host;transport=udp> gives the display name Desk and the user
        // 100; sip:100@host gives an empty name and the user 100.
        Matcher m = CONTACT.matcher(contact == null ? "" : contact.trim());
        if (m.matches()) {
            infos.displayName = m.group(1).trim();
            infos.userName = m.group(2);
        }
        return infos;
    }

    /**
     * Drops the separators people write in numbers (spaces, dashes, dots, brackets); null gives "".
     */
    public static String normalizeNumber(String number) {
        // Example: "(555) 123-4567" becomes "5551234567"; a leading + stays.
        return number == null ? "" : number.replaceAll("[\\s\\-.()]", "");
    }

    /**
     * sip:user@server:port;transport=udp|tcp|tls for transport 0, 1, 2.
     */
    public static String generateIdUri(String user, String server, String port, int transport) {
        // Example: ("100", "host", "5060", 1) gives sip:100@host:5060;transport=tcp.
        return "sip:" + user + "@" + server + ":" + port + ";transport=" + TRANSPORTS[transport];
    }

    public static String generateRegistrarUri(String server, String port, int transport) {
        return "sip:" + server + ":" + port + ";transport=" + TRANSPORTS[transport];
    }

    public static String generateBuddyUri(String number, String server, String port) {
        // Adds no transport parameter, unlike the two builders above.
        return "sip:" + number + "@" + server + ":" + port;
    }
}
