/*
 * Routes the root path and error handling to the static index.html, picks the editor asset to
 * forward to from the configured space type, and answers health and version checks with plain-text
 * bodies.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class IndexController implements ErrorController {
    @RequestMapping("/")
    public String index() {
        return "forward:/index.html";
    }

    /**
     * Because this class implements ErrorController, Spring Boot does not register its default
     * error controller, so requests that end in /error get index.html instead of an error page.
     */
    @RequestMapping("/error")
    public String error() {
        return "forward:/index.html";
    }

    @RequestMapping("/assets/monaco-editor/min/vs/")
    public String getAssets() {
        // In EnterpriseClassic space mode the editor directory request is served by loader.js
        // rather than the directory path itself; the other space types get index.html, as the
        // root path does.
        if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.EnterpriseClassic) {
            return "forward:/assets/monaco-editor/min/vs/loader.js";
        }

        return "forward:/index.html";
    }

    @RequestMapping(value = "/health", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody
    public String health() {
        return "OK";
    }

    @RequestMapping(value = "/version", method = RequestMethod.GET)
    @ResponseBody
    public String version() {
        // The version string comes from a constant, not from configuration.
        return Constants.STUDIO_VERSION;
    }

}
