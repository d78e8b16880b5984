/*
 * Token handling for the cloud space type, where each user space gets its own token cookie named
 * by the configured token name plus the user space id. Writing the cookie reads the user key that
 * TokenUtil places in a thread local, and also echoes the id in a response header. Reading takes
 * the id from the X-Userspace-Id header, falling back to X-Warehouse-Id, and returns the matching
 * cookie's value.
 */
package com.evratia.cloud.studio.common.auth;

import cn.dev33.satoken.config.SaCookieConfig;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaCookie;
import cn.dev33.satoken.context.model.SaRequest;

import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import io.vavr.control.Option;

class StudioCloudStpLogic extends StpLogicExtension {
    private static final String USERSPACE_ID_HEADER_KEY = "X-Userspace-Id";
    private static final String WAREHOUSE_ID_HEADER_KEY = "X-Warehouse-Id";

    public StudioCloudStpLogic(String loginType) {
        super(loginType);
    }

    @Override
    public String genTokenName(UserSpaceUserKey userKey) {
        return genTokenName(userKey.getUserSpaceId());
    }

    String genTokenName(String warehouseId) {
        // Example: token name "satoken" and id "ws1" give "satoken.ws1".
        return getConfig().getTokenName() + "." + warehouseId;
    }

    public void setTokenValueToCookie(String tokenValue, int cookieTimeout) {
        UserSpaceUserKey userKey = TokenUtil.USER_KEY_THREAD_LOCAL.get();
        // With no user key on this thread, neither the cookie nor the header is written.
        if (userKey == null) {
            return;
        }

        String tokenName = genTokenName(userKey.getUserSpaceId());
        SaCookieConfig cfg = getConfig().getCookie();
        SaCookie cookie = new SaCookie()
                .setName(tokenName)
                .setValue(tokenValue)
                .setMaxAge(cookieTimeout)
                .setDomain(cfg.getDomain())
                .setPath(cfg.getPath())
                .setSecure(cfg.getSecure())
                .setHttpOnly(cfg.getHttpOnly())
                .setSameSite(cfg.getSameSite());
        SaHolder.getResponse().addCookie(cookie);
        SaHolder.getResponse().addHeader(USERSPACE_ID_HEADER_KEY, userKey.getUserSpaceId());
    }

    public String getTokenValueNotCut() {
        SaRequest request = SaHolder.getRequest();
        // The X-Warehouse-Id header is consulted only when X-Userspace-Id is absent.
        String warehouseId = Option.of(request.getHeader(USERSPACE_ID_HEADER_KEY))
                .getOrElse(() -> request.getHeader(WAREHOUSE_ID_HEADER_KEY));
        String tokenName = genTokenName(warehouseId);
        return request.getCookieValue(tokenName);
    }
}
