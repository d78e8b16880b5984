/*
 * Contract for resolving a ConnectionKey from a user space ID, user name and token.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.ConnectionKey;

public interface CloudManagerProxy {

    ConnectionKey getConnectionKey(String userSpaceId, String userName, String token) throws Exception;

}
