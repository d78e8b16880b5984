/*
 * Spring configuration, active only when the swagger property is "true", that registers an OpenAPI
 * 3.0 Docket for every path of the handlers in the interfaces.controller package. It also
 * registers a post-processor that edits springfox's WebMvcRequestHandlerProvider once Spring has
 * initialized it. That provider's handler mapping list is the shared state the two pieces meet on:
 * the Docket documents what the pruned list still holds.
 */
package com.evratia.cloud.studio.interfaces;

import com.evratia.cloud.studio.common.conf.SettingKey;

import java.lang.reflect.Field;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.spring.web.plugins.WebMvcRequestHandlerProvider;

/**
 * The swagger documentation of the controllers, on when ENABLE_SWAGGER_UI sets studio.enable-swagger.
 */
@Configuration
@ConditionalOnProperty(name = SettingKey.ENABLE_SWAGGER_KEY, havingValue = "true")
public class SwaggerConfig {
    @Bean
    public Docket studioApi() {
        // basePackage matches handler classes by package prefix, so controllers in subpackages are
        // documented too.
        return new Docket(DocumentationType.OAS_30).select()
                .apis(RequestHandlerSelectors.basePackage("com.evratia.cloud.studio.interfaces.controller"))
                .paths(PathSelectors.any()).build();
    }

    /**
     * Springfox reads the ant-style patterns of every handler mapping; the actuator's endpoint
     * mappings use path patterns instead (which springfox cannot read), so they are left out.
     */
    @Bean
    public static BeanPostProcessor springfoxHandlerMappings() {
        // The bean method is static, so Spring can create this post-processor early without first
        // building SwaggerConfig, and it then applies to beans created after it.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                if (bean instanceof WebMvcRequestHandlerProvider) {
                    // handlerMappings is a private field reached by reflection; this relies on the
                    // springfox class keeping that field name and a List type.
                    Field field = ReflectionUtils.findField(bean.getClass(), "handlerMappings");
                    ReflectionUtils.makeAccessible(field);
                    @SuppressWarnings("unchecked")
                    List<RequestMappingInfoHandlerMapping> mappings = (List<RequestMappingInfoHandlerMapping>) ReflectionUtils.getField(field, bean);
                    // removeIf edits the provider's own list in place, so the bean returned
                    // unchanged already carries the pruned list; any mapping with a
                    // PathPatternParser set is dropped.
                    mappings.removeIf(mapping -> mapping.getPatternParser() != null);
                }
                return bean;
            }
        };
    }
}
