/*
 * Hashes text with SHA-1 and renders the digest as upper-case hexadecimal; SHA1 returns null if
 * the algorithm or UTF-8 is unavailable.
 */
package de.jalviria.subliminal.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

    /**
     * Indexed by a 4-bit value to give that value's upper-case hex digit.
     */
    private final static String HEX = "0123456789ABCDEF";

    public static String SHA1(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = new byte[40];
            md.update(text.getBytes("UTF-8"), 0, text.length());
            sha1hash = md.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param raw
     *            bytes to convert into string of hex characters
     * @return String of hex characters
     */
    public static String toHex(byte[] raw) {
        if(raw==null) {
            return "";
        }
        // Each byte gives exactly two characters, so the buffer is sized to twice the input
        // length.
        StringBuffer hex = new StringBuffer(2 * raw.length);
        for (int i = 0; i < raw.length; i++) {
            appendHex(hex, raw[i]);
        }
        return hex.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Writes the high nibble first. Masking with 0x0f keeps negative bytes, which sign-extend
        // when shifted, in the index range 0 to 15, so byte -1 gives FF.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
