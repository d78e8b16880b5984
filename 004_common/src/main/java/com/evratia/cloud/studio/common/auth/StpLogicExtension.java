package com.evratia.cloud.studio.common.auth;

import cn.dev33.satoken.config.SaCookieConfig;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.stp.StpLogic;

import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

/**
 * StpLogic whose token cookie name depends on the user space user.
 */
public abstract class StpLogicExtension extends StpLogic {

    public StpLogicExtension(String loginType) {
        super(loginType);
    }

    public abstract String genTokenName(UserSpaceUserKey userKey);

    /**
     * Deletes the user's token cookie, with the configured path and domain the subclasses set it with.
     */
    public void clearCookie(UserSpaceUserKey userKey) {
        SaCookieConfig cfg = getConfig().getCookie();
        SaHolder.getResponse().deleteCookie(genTokenName(userKey), cfg.getPath(), cfg.getDomain());
    }
}
