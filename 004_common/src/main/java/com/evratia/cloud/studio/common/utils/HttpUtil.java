package com.evratia.cloud.studio.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class HttpUtil {

    private HttpUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Value of an HTTP Basic "Authorization" header, e.g. "Basic cm9vdDo=" for "root" and "".
     */
    public static String basicAuthHeader(String userName, String password) {
        // A null password becomes empty, while a null userName becomes the text "null".
        String credentials = userName + ":" + (password == null ? "" : password);
        // The credentials are UTF-8 encoded before Base64, so non-ASCII names are kept.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
