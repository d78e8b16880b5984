package com.evratia.cloud.studio.common.auth;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.config.SaCookieConfig;
import cn.dev33.satoken.config.SaTokenConfig;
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

    /**
     * The subclasses read the token name and cookie settings here: this logic's own config, else
     * the global one (sa-token's StpLogic gives null when no own config was set).
     */
    @Override
    public SaTokenConfig getConfig() {
        SaTokenConfig config = super.getConfig();
        return config != null ? config : SaManager.getConfig();
    }

    /**
     * Must return the same name for the same key every time, or clearCookie deletes a different
     * cookie.
     */
    public abstract String genTokenName(UserSpaceUserKey userKey);

    /**
     * Deletes the user's token cookie, with the configured path and domain the subclasses set it with.
     */
    public void clearCookie(UserSpaceUserKey userKey) {
        SaCookieConfig cfg = getConfig().getCookie();
        // Browsers match a cookie by name, path and domain, so all three must equal those used
        // when it was set. This needs a current request for SaHolder to answer.
        SaHolder.getResponse().deleteCookie(genTokenName(userKey), cfg.getPath(), cfg.getDomain());
    }
}
