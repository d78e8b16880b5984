/*
 * Chooses the login token name for a request from the user space header. That header packs a
 * front-end address, a JDBC port, an HTTP port and a user name, separated by "|". The matching
 * space is looked up by address and ports, and the token name built from its id and the user name
 * is stored as a request attribute. A missing, malformed or unmatched header only logs and goes
 * on, and the method returns true on every path.
 */
package com.evratia.cloud.studio.interfaces.interceptor;

import com.evratia.cloud.studio.common.auth.StudioEnterpriseDesktopStpLogic;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;

import io.vavr.control.Try;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class UserspaceExtractInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(UserspaceExtractInterceptor.class);

    @Autowired
    private UserSpaceRepository userSpaceRepository;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String userSpaceMask = request.getHeader(StudioEnterpriseDesktopStpLogic.USERSPACE_HEADER_KEY);

        if (StringUtils.isEmpty(userSpaceMask)) {
            log.debug("Empty header X-Userspace");
            return true;
        }

        // Parts are trimmed and empty ones are dropped before counting. So "h||9030|8030|u" still
        // yields four parts, while "h|9030|8030" yields three and is rejected below.
        List<String> masks = Arrays.stream(userSpaceMask.split("\\|")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (masks.size() != 4) {
            log.warn("Illegal header X-Userspace: {}", userSpaceMask);
            return true;
        }

        String feIp = masks.get(0);
        // An unparsable port falls back to -1 instead of failing the request, and that -1 is still
        // used in the lookup.
        int jdbcPort = Try.of(() -> Integer.parseInt(masks.get(1))).getOrElse(-1);
        int httpPort = Try.of(() -> Integer.parseInt(masks.get(2))).getOrElse(-1);
        String userName = masks.get(3);

        List<UserSpaceEntity> userSpaces = userSpaceRepository.getByAddressAndJdbcPort(feIp, jdbcPort, httpPort);
        if (userSpaces.isEmpty()) {
            log.warn("User space not found from Header X-Userspace: {}", userSpaceMask);
            return true;
        }

        // When several spaces match, the first one returned by the repository is used.
        String userSpaceId = userSpaces.get(0).getId();

        // The name is built from the matched space id and the fourth header part.
        String tokenName = TokenUtil.ENTERPRISE_DESKTOP_LOGIC.genTokenName(userSpaceId, userName);

        request.setAttribute(StudioEnterpriseDesktopStpLogic.TARGET_TOKEN_NAME_ATTR_KEY, tokenName);
        log.debug("Current token name: {}", tokenName);
        return true;
    }

}
