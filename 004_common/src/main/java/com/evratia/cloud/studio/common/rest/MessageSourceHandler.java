/*
 * Resolves the locale of the current HTTP request and looks up localized messages in it. As a
 * request-scoped bean it gets that request injected. getCurrentRequestLocale tries an i18next
 * cookie, then a Locale header, then Spring's request-context locale. Both getMessage overloads
 * resolve the locale again on every call.
 */
package com.evratia.cloud.studio.common.rest;

import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
@RequestScope
public class MessageSourceHandler {

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private MessageSource messageSource;

    public Locale getCurrentRequestLocale() {


        if (request != null) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null && cookies.length > 0) {
                for (int i = 0; i < cookies.length; i++) {
                    // Finding the cookie only selects this branch; a fresh CookieLocaleResolver
                    // bound to the same cookie name parses its value.
                    if (Objects.equals("i18next", cookies[i].getName())) {
                        CookieLocaleResolver localeResolver = new CookieLocaleResolver();
                        localeResolver.setCookieName("i18next");
                        localeResolver.resolveLocale(request);
                        return localeResolver.resolveLocale(request);
                    }
                }
            }

            // The header must match exactly: "zh_CN" gives SIMPLIFIED_CHINESE and "en_US" gives
            // US, while any other value, such as "en", falls through to the request-context
            // locale.
            String localeValue = request.getHeader("Locale");
            if ("zh_CN".equals(localeValue)) {
                return Locale.SIMPLIFIED_CHINESE;
            }

            if ("en_US".equals(localeValue)) {
                return Locale.US;
            }
        }
        return RequestContextUtils.getLocale(request);
    }

    public String getMessage(String messageKey) {
        return messageSource.getMessage(messageKey, null, getCurrentRequestLocale());
    }

    public String getMessage(String messageKey, Object... args) {
        return messageSource.getMessage(messageKey, args, getCurrentRequestLocale());
    }

}
