/*
 * Attaches a user space id to cluster query requests by looking up the space from the front-end
 * address and ports given in the query string. The id is stored as a request attribute under the
 * override key and is also sent back as a cookie. The method returns true on every path, so it
 * never stops a request.
 */
package com.evratia.cloud.studio.interfaces.interceptor;

import com.evratia.cloud.studio.common.auth.StudioEnterpriseClassicStpLogic;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;

import io.vavr.control.Try;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class SwitchUserspaceInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SwitchUserspaceInterceptor.class);

    @Autowired
    private UserSpaceRepository userSpaceRepository;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {


        String url = request.getRequestURI();
        // Only URIs ending in /cluster/query are handled, and every other request passes through
        // untouched.
        if (!url.endsWith("/cluster/query")) {
            return true;
        }

        String feIp = request.getParameter("feIp");
        String jdbcPort = request.getParameter("jdbcPort");
        String httpPort = request.getParameter("httpPort");

        // All three parameters must be present; if any one is missing, nothing is set.
        if (feIp == null || jdbcPort == null || httpPort == null) {
            return true;
        }
        // A non-numeric port becomes -1 instead of throwing. For example, jdbcPort=abc makes the
        // lookup run with -1.
        int iJdbcPort = Try.of(() -> Integer.valueOf(jdbcPort)).getOrElse(() -> -1);
        int iHttpPort = Try.of(() -> Integer.valueOf(httpPort)).getOrElse(() -> -1);

        List<UserSpaceEntity> userSpaceEntities = userSpaceRepository.getByAddressAndJdbcPort(feIp, iJdbcPort, iHttpPort);
        // The first matching space is used. When nothing matches, an empty id is still stored and
        // written to the cookie below.
        String userSpaceId = userSpaceEntities.isEmpty() ? "" : userSpaceEntities.get(0).getId();

        request.setAttribute(StudioEnterpriseClassicStpLogic.OVERRIDE_USERSPACE_ID_ATTRIBUTE_KEY, userSpaceId);

        Cookie space = TokenUtil.ENTERPRISE_CLASSIC_LOGIC.genUserspaceIdCookie(userSpaceId);
        response.addCookie(space);

        return true;
    }


}
