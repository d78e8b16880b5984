package com.aliyun.securitysdk.util.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in (see SecurityUtil): Base64 text in and out, on java.util.Base64.
 */
public class Base64 {
    private Base64() {
    }

    public static String decode(String base64Text) {
        return new String(java.util.Base64.getDecoder().decode(base64Text.trim()), StandardCharsets.UTF_8);
    }

    public static String encode(byte[] raw) {
        return java.util.Base64.getEncoder().encodeToString(raw);
    }
}
