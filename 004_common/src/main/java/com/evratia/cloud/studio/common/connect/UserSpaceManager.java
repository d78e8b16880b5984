/*
 * Contract for turning a user space key into connection details and for caching, fetching and
 * removing a user's password; every method may throw a checked Exception.
 */
package com.evratia.cloud.studio.common.connect;

public interface UserSpaceManager {
    ConnectionKey getConnectionKeyByUserSpaceKey(UserSpaceUserKey userSpaceUserKey) throws Exception;

    void putUserCache(UserSpaceUserKey user, String password) throws Exception;

    void putUserCache(UserSpaceUserKey user, ConnectionKey connectionKey, String password) throws Exception;

    String getPasswordCache(UserSpaceUserKey key) throws Exception;

    void removeUserCache(UserSpaceUserKey key) throws Exception;
}
