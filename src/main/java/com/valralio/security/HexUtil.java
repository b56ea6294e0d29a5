/*
 * Converts between byte arrays and lowercase hex strings, two characters per byte.
 */
package com.valralio.security;

public class HexUtil {

    public static String toHexString(byte[] hash) {
        if (hash == null)
            return null;

        final char[] hexChars = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The high nibble is written first: the byte 0xAB becomes "ab". Masking with 0xf0
            // before shifting keeps negative bytes from sign-extending.
            builder.append(hexChars[(b & 0xf0) >> 4]).append(hexChars[b & 0x0f]);
        }
        return builder.toString();
    }

    public static byte[] convertBytes(String hex) {
        return convertBytes(hex, 0);
    }

    public static byte[] convertBytes(String hex, int start) {
        // A trailing odd character is ignored, so "abc" gives 1 byte. Fewer than two characters
        // from start gives null rather than an empty array.
        int length = (hex.length() - start) / 2;
        if (length <= 0) {
            return null;
        }

        byte[] ret = new byte[length];
        for (int i = 0, j = start; i < length; i++, j += 2) {
            ret[i] = (byte) ((Character.digit(hex.charAt(j), 16) << 4) + Character.digit(hex.charAt(j + 1), 16));
        }
        return ret;
    }
}
