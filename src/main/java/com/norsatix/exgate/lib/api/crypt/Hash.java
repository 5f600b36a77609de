/*
 * Hashes text with SHA-1 and returns the digest as lower-case hexadecimal.
 */
package com.norsatix.exgate.lib.api.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    /**
     * SHA-1 of the UTF-8 bytes as 40 lower-case hex digits; null for null.
     */
    public static String SHA1(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The %02x format pads each byte to two digits, so a byte of -1 gives "ff" and the
                // 20-byte digest gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is reached only on a broken runtime.
            throw new RuntimeException(e);
        }
    }
}
