/*
 * Fallback Sa-Token logic whose token name is the configured one, shared by every user key.
 */
package com.evratia.cloud.studio.common.auth;

import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

public class DefaultStpLogic extends StpLogicExtension {
    public DefaultStpLogic(String loginType) {
        super(loginType);
    }

    @Override
    public String genTokenName(UserSpaceUserKey userKey) {
        return getTokenName();
    }
}
