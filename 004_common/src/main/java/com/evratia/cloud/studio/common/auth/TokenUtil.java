/*
 * Routes login, logout and current-user lookups to one of four Sa-Token logic instances, chosen by
 * the configured space type. A user is identified by a login id that joins user space id, user
 * name and identify with colons. The id is encoded on login and decoded back into a
 * UserSpaceUserKey on lookup. Login and logout first place the user key in a thread local, so the
 * chosen logic can name its cookies after it.
 */
package com.evratia.cloud.studio.common.auth;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stp logic wrapper that picks the logic by the configured space type.
 */
public class TokenUtil {
    private static final DefaultStpLogic DEFAULT_LOGIC = new DefaultStpLogic("default");
    private static final StudioCloudStpLogic CLOUD_LOGIC = new StudioCloudStpLogic("cloud");

    /**
     * Studio enterprise classic logic implementation
     */
    public static final StudioEnterpriseClassicStpLogic ENTERPRISE_CLASSIC_LOGIC = new StudioEnterpriseClassicStpLogic("enterprise-classic");

    /**
     * Studio enterprise desktop logic implementation
     */
    public static final StudioEnterpriseDesktopStpLogic ENTERPRISE_DESKTOP_LOGIC = new StudioEnterpriseDesktopStpLogic("enterprise-desktop");

    /**
     * Starts as null on every thread; the cookie writers skip their work until loginUserKey or
     * logoutUserKey sets it.
     */
    static final ThreadLocal<UserSpaceUserKey> USER_KEY_THREAD_LOCAL = ThreadLocal.withInitial(() -> null);

    private static StpLogicExtension chooseLogic() {
        // Enterprise and Desktop share the per-user logic. Any unlisted type falls back to the
        // default, whose token name ignores the user key.
        switch (ConfOptions.SPACE_TYPE.value()) {
            case EnterpriseClassic:
                return ENTERPRISE_CLASSIC_LOGIC;
            case Enterprise:
            case Desktop:
                return ENTERPRISE_DESKTOP_LOGIC;
            case Cloud:
                return CLOUD_LOGIC;
            default:
                return DEFAULT_LOGIC;
        }
    }

    public static TokenInfo loginUserKey(UserSpaceUserKey userKey) {
        // Must precede login, because the cookie-writing overrides read this value to name the
        // token cookie.
        USER_KEY_THREAD_LOCAL.set(userKey);
        String loginId = encodeTokenLoginId(userKey);
        chooseLogic().login(loginId);
        String tokenName = chooseLogic().genTokenName(userKey);
        String tokenValue = chooseLogic().getTokenValueByLoginId(loginId);
        return new TokenInfo(tokenName, tokenValue);
    }

    public static void logoutUserKey(UserSpaceUserKey userKey) {
        USER_KEY_THREAD_LOCAL.set(userKey);
        String loginId = encodeTokenLoginId(userKey);
        chooseLogic().logout(loginId);
        chooseLogic().clearCookie(userKey);
    }

    /**
     * Get the current user info.
     *
     * @return The current user key.
     */
    public static UserSpaceUserKey getCurrentUserKey() {
        return decodeTokenLoginId(getLogId());
    }

    /**
     * The user keys of every login of the user in the user space, whatever their identify.
     */
    public static List<UserSpaceUserKey> searchUserKeys(String userSpaceId, String userName) {
        // Each session id is the session key prefix followed by the login id, so the prefix length
        // is cut off before decoding.
        String prefix = chooseLogic().splicingKeySession("");
        // A keyword such as "ws1:u1:" matches every identify of that user; start 0 and size -1 ask
        // for all matches.
        return chooseLogic().searchSessionId(userSpaceId + ':' + userName + ':', 0, -1, false).stream()
                .map(sessionId -> decodeTokenLoginId(sessionId.substring(prefix.length())))
                .collect(Collectors.toList());
    }

    public static String getLogId() {
        return chooseLogic().getLoginId().toString();
    }

    private static String encodeTokenLoginId(UserSpaceUserKey userKey) {
        return userKey.getUserSpaceId()
                + ':'
                + userKey.getUserName()
                + ':'
                + userKey.getIdentify();
    }

    private static UserSpaceUserKey decodeTokenLoginId(String loginId) {
        // A user space id or user name containing a colon yields more than three parts and is
        // rejected here.
        String[] split = loginId.split(":");
        if (split.length != 3) {
            throw new IllegalArgumentException("Invalid token loginId: " + loginId);
        }

        return new UserSpaceUserKey(split[0], split[1], split[2]);
    }

    @Data
    @AllArgsConstructor
    public static class TokenInfo {
        private String tokenName;

        private String tokenValue;
    }
}
