/*
 * Registers Spring MVC interceptors by the configured space type. EnterpriseClassic gets
 * SwitchUserspaceInterceptor on the cluster query path only. Enterprise and Desktop get
 * UserspaceExtractInterceptor on every path under /api. Any other space type registers neither.
 * Both path patterns start with the configured root URL prefix.
 */
package com.evratia.cloud.studio.interfaces;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.interfaces.interceptor.SwitchUserspaceInterceptor;
import com.evratia.cloud.studio.interfaces.interceptor.UserspaceExtractInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configure interceptors
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebConfig.class);

    @Autowired
    private SwitchUserspaceInterceptor switchUserspaceInterceptor;

    @Autowired
    private UserspaceExtractInterceptor userspaceExtractInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The space type is read only when MVC configuration runs, so a later change to it does
        // not alter which interceptors apply.
        SpaceTypeEnum spaceType = ConfOptions.SPACE_TYPE.value();
        if (SpaceTypeEnum.EnterpriseClassic == spaceType) {
            log.info("register SwitchUserspaceInterceptor");
            registry.addInterceptor(switchUserspaceInterceptor)
                .addPathPatterns(ConfOptions.ROOT_URL_PREFIX.value() + "/cluster/query");
        }
        if (SpaceTypeEnum.Enterprise == spaceType || SpaceTypeEnum.Desktop == spaceType) {
            log.info("register UserspaceExtractInterceptor");
            registry.addInterceptor(userspaceExtractInterceptor)
                .addPathPatterns(ConfOptions.ROOT_URL_PREFIX.value() + "/api/**");
        }
    }
}
