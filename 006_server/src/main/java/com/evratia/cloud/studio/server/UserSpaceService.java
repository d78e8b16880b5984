/*
 * Declares connecting to and disconnecting from a user space, reading the current one, and listing
 * clusters. Connecting has a plain form taking an id plus a request and an advanced form taking
 * only its request, while the other calls declare Exception.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.user.space.ConnectResponse;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.DisconnectSpecialUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.UserSpaceResponse;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.common.exception.LoginFailException;

import java.util.Set;

import org.springframework.lang.Nullable;

public interface UserSpaceService {

    /**
     * userSpaceId may be null, as marked by the annotation; the plain connect calls throw only
     * LoginFailException.
     */
    ConnectResponse connectUserSpace(@Nullable String userSpaceId, ConnectUserSpaceRequest connectUserSpaceRequest)
            throws LoginFailException;

    ConnectResponse connectUserSpaceAdvanced(AdvancedConnectUserSpaceRequest advancedConnectUserSpaceRequest)
            throws LoginFailException;

    Boolean disConnect() throws Exception;

    Boolean disConnectSpecial(DisconnectSpecialUserSpaceRequest disconnectSpecialUserSpaceRequest) throws Exception;

    UserSpaceResponse getCurrentUserSpace() throws Exception;

    /**
     * Returns a Set, so each cluster name appears at most once.
     */
    Set<String> getClusters() throws Exception;
}
