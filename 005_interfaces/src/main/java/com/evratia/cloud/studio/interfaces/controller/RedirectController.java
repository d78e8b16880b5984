/*
 * Redirects static-asset requests that arrive under the configured root path to their root-level
 * locations, and answers a health check there. The whole controller is registered only when the
 * ENABLE_STATIC_REDIRECT_KEY setting is "true".
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.SettingKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@ConditionalOnProperty(name = SettingKey.ENABLE_STATIC_REDIRECT_KEY, havingValue = "true")
public class RedirectController {

    @RequestMapping("${studio.root-path}/_next/static/**")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // String.replace removes every occurrence of the prefix, not just the leading one: with a
        // prefix of /studio, /studio/_next/static/a.js becomes /_next/static/a.js.
        String newPath = request.getRequestURI().replace(ConfOptions.ROOT_URL_PREFIX.value(), "");
        response.sendRedirect(newPath);
    }

    @RequestMapping("${studio.root-path}/iconfonts/iconfont.js")
    public void redirectIconfonts(HttpServletResponse response) throws IOException {
        response.sendRedirect("/iconfonts/iconfont.js");
    }

    @RequestMapping("${studio.root-path}/empty.svg")
    public void redirectEmptySvg(HttpServletResponse response) throws IOException {
        response.sendRedirect("/empty.svg");
    }

    @RequestMapping(value = "${studio.root-path}/health",
            method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody
    public String healthDynamic() {
        return "OK";
    }
}
