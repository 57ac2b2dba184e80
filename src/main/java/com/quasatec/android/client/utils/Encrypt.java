/*
 * Two standalone javax.crypto helpers: one turns a hex string into bytes and AES-decrypts them,
 * the other returns a hex HMAC-SHA256. Both take UTF-8 string keys and let any crypto or format
 * error escape as Exception. The asset reader always throws.
 */
package com.quasatec.android.client.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decoding of link passwords and the push checksum.
 */
public class Encrypt {

    /** Decodes a link's password: enc is lowercase hex of AES/ECB/PKCS5Padding ciphertext, the AES key is the UTF-8 bytes of key (16, 24 or 32 chars). */
    public static String AES_Decode(String enc, String key) throws Exception {
        // Two hex digits per byte: "0aff" gives 0x0a and 0xff; an odd last digit is dropped by the
        // integer division.
        byte[] data = new byte[enc.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(enc.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A key that is not 16, 24 or 32 UTF-8 bytes long makes init throw InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /** Lowercase hex HmacSHA256 of msg with key (both UTF-8). */
    public static String checksum(String msg, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))) {
            // Formatting a Byte with %02x treats it as unsigned, so -1 becomes "ff"; the result is
            // always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The SDK's encrypted asset files are not decoded here. */
    public static String readEncryptedFile(InputStream in, File file) {
        throw new UnsupportedOperationException("encrypted assets are not decoded here");
    }
}
