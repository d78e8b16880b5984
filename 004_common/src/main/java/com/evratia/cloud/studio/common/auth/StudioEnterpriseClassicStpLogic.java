/*
 * Token handling for the classic enterprise space type. The token cookie name is the configured
 * token name plus the user space id, and a second cookie, cur-userspace-id, records the current
 * user space. Writing a token sets both cookies, using the thread-local user key set by TokenUtil.
 * Reading resolves the user space id and returns the matching token cookie's value.
 */
package com.evratia.cloud.studio.common.auth;

import cn.dev33.satoken.config.SaCookieConfig;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaCookie;
import cn.dev33.satoken.context.model.SaRequest;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import io.vavr.control.Option;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class StudioEnterpriseClassicStpLogic extends StpLogicExtension {
    // user space id cookie key
    public static final String CUR_USERSPACE_ID_COOKIE_KEY = "cur-userspace-id";

    // user space id attribute key
    // overrides the user space id cookie if it exists
    public static final String OVERRIDE_USERSPACE_ID_ATTRIBUTE_KEY = "override-userspace-id";

    public StudioEnterpriseClassicStpLogic(String loginType) {
        super(loginType);
    }

    @Override
    public String genTokenName(UserSpaceUserKey userKey) {
        return genTokenName(userKey.getUserSpaceId());
    }

    String genTokenName(String userspaceId) {
        return getConfig().getTokenName() + "." + userspaceId;
    }

    public void setTokenValueToCookie(String tokenValue, int cookieTimeout) {
        UserSpaceUserKey userKey = TokenUtil.USER_KEY_THREAD_LOCAL.get();
        // With no user key on this thread, neither cookie is written.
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

        // The id cookie is a servlet Cookie added on the raw servlet response, so it takes the
        // settings genUserspaceIdCookie chooses rather than the token cookie's.
        HttpServletResponse servletRsp = (HttpServletResponse) SaHolder.getResponse().getSource();
        Cookie spaceIdCookie = genUserspaceIdCookie(userKey.getUserSpaceId());
        servletRsp.addCookie(spaceIdCookie);
    }

    public String getTokenValueNotCut() {
        SaRequest request = SaHolder.getRequest();
        HttpServletRequest servletRequest = (HttpServletRequest) request.getSource();
        // Resolution order is the override attribute, then the cur-userspace-id cookie, then an
        // empty id. With an empty id, the name looked up is the token name followed by a bare dot.
        String userspaceId = Option.of(servletRequest.getAttribute(OVERRIDE_USERSPACE_ID_ATTRIBUTE_KEY))
                .map(e -> (String) e)
                .orElse(() -> Option.of(request.getCookieValue(CUR_USERSPACE_ID_COOKIE_KEY))
                ).getOrElse("");
        String tokenName = genTokenName(userspaceId);
        return request.getCookieValue(tokenName);
    }

    /**
     * Gen user space id cookie from config
     *
     * @param userSpaceId The user space id
     * @return The pre-generated user space id cookie object
     */
    public Cookie genUserspaceIdCookie(String userSpaceId) {
        SaCookieConfig cfg = getConfig().getCookie();
        Cookie cookie = new Cookie(CUR_USERSPACE_ID_COOKIE_KEY, userSpaceId);
        // The path is always root, whatever the configured cookie path.
        cookie.setPath("/");
        // Domain, secure and httpOnly are copied only when set; an empty domain or a false flag
        // leaves the servlet default.
        Option.of(cfg.getDomain()).filter(StringUtils::isNotEmpty).forEach(cookie::setDomain);
        Option.of(cfg.getSecure()).filter(Boolean::booleanValue).forEach(cookie::setSecure);
        Option.of(cfg.getHttpOnly()).filter(Boolean::booleanValue).forEach(cookie::setHttpOnly);
        // Max age follows the token timeout only when it is zero or more. A negative timeout keeps
        // the servlet default of -1, which makes a browser-session cookie.
        Option.of(ConfOptions.TOKEN_TIME_OUT_SEC.value()).filter(e -> e >= 0).forEach(cookie::setMaxAge);
        return cookie;
    }
}
