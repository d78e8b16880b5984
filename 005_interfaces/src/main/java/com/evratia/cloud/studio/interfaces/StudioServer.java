/*
 * Boots the studio as a Spring Boot application, either from main as a standalone process or
 * through the servlet initializer when deployed to an external container. Both paths register this
 * class as the configuration source through configure. Only main also seeds the builder with
 * properties resolved by PropertyResolver before running. Component scanning, JPA repositories and
 * entities are limited to the studio packages, and caching, async execution and scheduling are
 * turned on.
 */
package com.evratia.cloud.studio.interfaces;

import com.evratia.cloud.studio.common.conf.PropertyResolver;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableCaching
@EnableAsync
@EnableScheduling
@SpringBootApplication(scanBasePackages = {"com.evratia.cloud.studio.interfaces",
        "com.evratia.cloud.studio.common", "com.evratia.cloud.studio.server"})
@ImportResource(locations = {"classpath:spring/spring-config.xml"})
@EnableJpaRepositories(basePackages = {"com.evratia.cloud.studio.common"})
@EntityScan(basePackages = {"com.evratia.cloud.studio.common"})
public class StudioServer extends SpringBootServletInitializer {
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(StudioServer.class);
    }

    public static void main(String[] args) throws Exception {
        StudioServer studio = new StudioServer();
        // Properties go onto the builder before configure adds the source, so both are in place
        // when run creates the context.
        SpringApplicationBuilder builder = getBuilder();
        studio.configure(builder);
        builder.run(args);
    }

    public static SpringApplicationBuilder getBuilder() throws Exception {
        Map<String,Object> properties = PropertyResolver.resolveProperties();
        // Builder properties become default properties, which other environment sources such as
        // command-line arguments can override.
        return new SpringApplicationBuilder().properties(properties);
    }

    @Bean
    MeterRegistryCustomizer<MeterRegistry> configurer(
            @Value("${spring.application.name}") String applicationName) {
        // Every meter gets an application tag holding spring.application.name, so metrics from
        // separate services can be told apart.
        return registry -> registry.config().commonTags("application", applicationName);
    }
}
