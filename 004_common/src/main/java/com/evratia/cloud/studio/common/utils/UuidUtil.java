package com.evratia.cloud.studio.common.utils;

import java.util.UUID;

public class UuidUtil {

    private UuidUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * get a new random UUID value
     * @return uuid String、ie, 4c08582b-cd40-4783-9371-557dafea590a
     */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * get a new random UUID value
     * @return uuid String、ie, 4c08582bcd4047839371557dafea590a
     */
    public static String newUuidString() {
        // Removing the hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
