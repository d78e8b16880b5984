/*
 * Token handling for the enterprise and desktop space types, where each user in a user space has a
 * distinct token cookie. Its name joins the token name, user space id and user name with dots.
 * Writing the cookie uses TokenUtil's thread-local user key. Reading does not derive the name but
 * takes it whole from the target-token-name request attribute.
 */
package com.evratia.cloud.studio.common.auth;

import cn.dev33.satoken.config.SaCookieConfig;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaCookie;
import cn.dev33.satoken.context.model.SaRequest;

import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioEnterpriseDesktopStpLogic extends StpLogicExtension {
    private static final Logger log = LoggerFactory.getLogger(StudioEnterpriseDesktopStpLogic.class);

    public static final String USERSPACE_HEADER_KEY = "X-Userspace";
    // override token name attribute key if it exists
    public static final String TARGET_TOKEN_NAME_ATTR_KEY = "target-token-name";

    public StudioEnterpriseDesktopStpLogic(String loginType) {
        super(loginType);
    }

    @Override
    public String genTokenName(UserSpaceUserKey userKey) {
        return genTokenName(userKey.getUserSpaceId(), userKey.getUserName());
    }

    public String genTokenName(String userspaceId, String userName) {
        // Example: token name "satoken", space "ws1" and user "u1" give "satoken.ws1.u1".
        return String.format("%s.%s.%s", getConfig().getTokenName(), userspaceId, userName);
    }

    public void setTokenValueToCookie(String tokenValue, int cookieTimeout) {
        UserSpaceUserKey userKey = TokenUtil.USER_KEY_THREAD_LOCAL.get();
        // Without a user key on this thread, no cookie is written.
        if (userKey == null) {
            return;
        }

        String tokenName = genTokenName(userKey.getUserSpaceId(), userKey.getUserName());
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
        // Only the token cookie is set here; no user space header or id cookie is added.
        SaHolder.getResponse().addCookie(cookie);
    }

    public String getTokenValueNotCut() {
        SaRequest request = SaHolder.getRequest();
        HttpServletRequest servletRequest = (HttpServletRequest) request.getSource();
        // When the attribute is missing, a debug line is logged and the cookie looked up is the
        // one named by the empty string.
        String tokenName = Option.of(servletRequest.getAttribute(TARGET_TOKEN_NAME_ATTR_KEY))
                .map(e -> (String) e)
                .getOrElse(() -> {
                    log.debug("Empty token name");
                    return "";
                });
        return request.getCookieValue(tokenName);
    }

    @Override
    public void logout(Object loginId) {
        // Delegates unchanged to the base logout.
        super.logout(loginId);
    }
}
