/*
 * Encodes text as UTF-8 bytes in padded standard Base64; for example, "ab" gives "YWI=".
 */
package com.zallavik.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Codec {

    private Base64Codec() {
    }

    /**
     * @return the Base64 form of the text's UTF-8 bytes
     */
    public static String encodeToString(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
