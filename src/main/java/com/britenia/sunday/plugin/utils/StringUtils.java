/*
 * Small string helpers: an emptiness check over several values, random UUID strings and an MD5 hex
 * digest.
 */
package com.britenia.sunday.plugin.utils;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class StringUtils {

    /**
     * True when any of the values is null or empty.
     */
    public static boolean isAnyEmpty(String... values) {
        // With no arguments the loop does not run and the result is false.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String calMD5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff gives 0 to 255, so each byte becomes exactly two digits, e.g.
                // 10 becomes "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected.
            throw new RuntimeException(e);
        }
    }
}
