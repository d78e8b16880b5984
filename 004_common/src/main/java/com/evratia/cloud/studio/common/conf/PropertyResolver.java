/*
 * Turns the resolved options into a flat map of Spring property names to values. resolveProperties
 * logs the key settings and picks the server port. It then fills fixed web, i18n, cache, token and
 * JPA settings, hands the datasource block to handleDataSourceProps according to DB_TYPE, and
 * finally adds the actuator and root-prefix settings. It has side effects beyond the map: for a
 * bound Enterprise setup it writes a port file under STUDIO_HOME/bin, and for SQLite it creates
 * the data folder. An unsupported DB_TYPE makes it throw instead of returning a map.
 */
package com.evratia.cloud.studio.common.conf;

import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyResolver {
    private static final Logger log = LoggerFactory.getLogger(PropertyResolver.class);

    /**
     * Static-only utility. The throwing constructor also blocks instantiation through reflection.
     */
    private PropertyResolver() {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a new HashMap on each call. It throws if the port file or the SQLite folder cannot be
     * written, or if DB_TYPE is unsupported.
     */
    public static Map<String, Object> resolveProperties() throws Exception {
        Map<String, Object> properties = new HashMap<>();

        log.info("Studio version: {}", Constants.STUDIO_VERSION);
        log.info("Studio space type: {}", ConfOptions.SPACE_TYPE.value().getName());
        log.info("Studio home: {}", ConfOptions.STUDIO_HOME.value());
        log.info("Studio log path: {}", ConfOptions.LOG_PATH.value());

        properties.put("logging.file.path", ConfOptions.LOG_PATH.value());

        // Both branches set server.port to RuntimeOptions.FINAL_STUDIO_PORT. Only exactly
        // Enterprise with binding on also writes that port to STUDIO_HOME/bin/port; STUDIO_PORT is
        // only logged here, as the NodeJs port.
        if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.Enterprise && ConfOptions.BIND_NODEJS_PROC.value()) {
            // bind the nodejs web server port to the java web server port and record it in the port file
            int nodePort = ConfOptions.STUDIO_PORT.value();
            int javaPort = RuntimeOptions.FINAL_STUDIO_PORT.value();

            properties.put("server.port", javaPort);
            log.info("Bind webui NodeJs process");
            log.info("NodeJS web server port: {}, Java webserver port: {}", nodePort, javaPort);

            Path portFilePath = Paths.get(ConfOptions.STUDIO_HOME.value(), "bin", "port");
            // createDirectories succeeds when bin already exists, so repeated starts do not fail
            // here.
            Files.createDirectories(portFilePath.getParent());
            // Files.write with no options creates or truncates the file, so it holds only the
            // current port's digits, e.g. "8006", with no newline.
            Files.write(portFilePath, String.valueOf(javaPort).getBytes());
            log.info("Overwritten Java webserver port to file: {}", portFilePath.toAbsolutePath());
        } else {
            int javaPort = RuntimeOptions.FINAL_STUDIO_PORT.value();

            log.info("Java webserver port: {}", javaPort);
            properties.put("server.port", javaPort);
        }

        log.info("Upload file directory path: {}", ConfOptions.UPLOAD_FILE_DIR.value());

        // The service language is fixed to "zh"; no option changes it.
        properties.put(SettingKey.SERVICE_LANGUAGE, "zh");

        properties.put("server.servlet.context-path", "/");
        properties.put("spring.resources.static-locations", "classpath:/static");
        properties.put("spring.servlet.multipart.max-file-size", "150MB");
        properties.put("spring.servlet.multipart.max-request-size", "150MB");
        properties.put("spring.mvc.pathmatch.matching-strategy", "ant_path_matcher");

        // swagger
        properties.put("springfox.documentation.swagger-ui.enabled", ConfOptions.ENABLE_SWAGGER_UI.value());
        // One flag drives both springfox switches and the studio's own swagger key, so they cannot
        // disagree.
        properties.put("springfox.documentation.enabled", ConfOptions.ENABLE_SWAGGER_UI.value());
        properties.put(SettingKey.ENABLE_SWAGGER_KEY, ConfOptions.ENABLE_SWAGGER_UI.value());

        // i18n
        properties.put("spring.messages.basename", "i18n/messages");
        // Message bundles are cached for 3600 seconds, one hour, before being re-checked.
        properties.put("spring.messages.cache-duration", 3600);
        properties.put("spring.messages.encoding", "UTF-8");
        properties.put("spring.messages.fallback-to-system-locale", true);

        // cache
        properties.put("spring.cache.type", "ehcache");
        properties.put("spring.cache.ehcache.config", "classpath:cache/ehcache.xml");

        properties.put("spring.jackson.date-format", "yyyy-MM-dd'T'HH:mm:ssZ");

        // sa-token
        properties.put("sa-token.token-name", "studio-token");
        // The timeout comes from TOKEN_TIME_OUT_SEC, 1,209,600 seconds by default.
        properties.put("sa-token.timeout", ConfOptions.TOKEN_TIME_OUT_SEC.value());
        properties.put("sa-token.activity-timeout", -1);
        properties.put("sa-token.is-concurrent", true);
        properties.put("sa-token.is-share", true);
        properties.put("sa-token.is-print", false);

        // hibernate
        properties.put("spring.jpa.show-sql", true);
        // Hibernate alters the schema to match the entities at startup rather than only validating
        // it, for every backend below.
        properties.put("spring.jpa.hibernate.ddl-auto", "update");
        properties.put("spring.jpa.generate-ddl", true);

        // Adds the driver, URL and credentials for DB_TYPE. An unknown type throws here, so the
        // remaining properties are never added.
        handleDataSourceProps(properties);

        properties.put("spring.application.name", "StudioServer");

        // actuator
        if (ConfOptions.ENABLE_ACTUATOR.value()) {
            properties.put("management.endpoints.web.exposure.include", "*");
            // Spring resolves this placeholder to the application name set above, "StudioServer".
            properties.put("management.metrics.tags.application", "${spring.application.name}");
            properties.put("management.endpoints.web.base-path", "/actuator");
        } else {
            // With actuator off, all management endpoints are disabled by default.
            properties.put("management.endpoints.enabled-by-default", "false");
        }

        // static redirection
        String rootUrlPrefix = ConfOptions.ROOT_URL_PREFIX.value();
        // Redirection is on only for a real prefix: off for Enterprise, whose prefix is merged to
        // "", and for the default "/", under which the redirects would point at themselves.
        properties.put(SettingKey.ENABLE_STATIC_REDIRECT_KEY, StringUtils.isNoneEmpty(rootUrlPrefix) && !"/".equals(rootUrlPrefix));
        // Set for every space type, including the "" that Enterprise always gets, so readers of
        // this key must handle an empty prefix.
        properties.put(SettingKey.HTTP_ROOT_PATH_KEY, rootUrlPrefix);

        return properties;
    }

    /**
     * Compares DB_TYPE case-sensitively, so "H2" or "MySQL" reach the final exception.
     */
    private static void handleDataSourceProps(Map<String, Object> properties) throws IOException {
        String dataType = ConfOptions.DB_TYPE.value();

        if ("h2".equals(dataType)) {
            properties.put("spring.jpa.database", "h2");
            properties.put("spring.datasource.driver-class-name", "org.h2.Driver");

            // With DATA_PATH "/opt/studio/data" the URL is
            // "jdbc:h2:file:/opt/studio/data/data;AUTO_SERVER=TRUE". AUTO_SERVER lets a second
            // process open the same file database through a server that the first process starts.
            String jdbcUrl = "jdbc:h2:file:" + ConfOptions.DATA_PATH.value() + "/data;AUTO_SERVER=TRUE";
            properties.put("spring.datasource.url", jdbcUrl);
            properties.put("spring.datasource.username", "sa");
            // DB_PASS is optional here: when it is unset a built-in password is used. The user is
            // always "sa".
            properties.put("spring.datasource.password", ConfOptions.DB_PASS.valueOptional().orElse("123456789"));
            properties.put("spring.datasource.sql-script-encoding", "UTF-8");
            properties.put("spring.datasource.initialization-mode", "ALWAYS");
            // Init scripts run on every start and their errors are ignored, so a statement that
            // fails on a rerun does not stop initialization.
            properties.put("spring.datasource.continue-on-error", true);

            properties.put("spring.jpa.properties.hibernate.connection.release_mode", "ON_CLOSE");

            properties.put("spring.h2.console.path", "/h2-console");
            properties.put("spring.h2.console.enabled", ConfOptions.ENABLE_H2_CONSOLE.value());
            // When enabled, the console accepts only local connections.
            properties.put("spring.h2.console.settings.web-allow-others", false);
            properties.put("spring.h2.console.settings.trace", true);
        } else if ("mysql".equals(dataType)) {
            properties.put("spring.jpa.database", "mysql");
            properties.put("spring.datasource.driver-class-name", "com.mysql.cj.jdbc.Driver");
            properties.put("spring.jpa.properties.hibernate.dialect", "org.hibernate.dialect.MySQL8Dialect");

            String host = ConfOptions.DB_HOST.valueOptional().orElse("127.0.0.1");
            int port = ConfOptions.DB_PORT.valueOptional().orElse(3306);
            String dbName = ConfOptions.DB_DBNAME.valueOptional().orElse("webui");
            String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName + "?useSSL=false&useUnicode=true&characterEncoding=UTF-8";
            String user = ConfOptions.DB_USER.valueOptional().orElse("root");
            String pass = ConfOptions.DB_PASS.valueOptional().orElse("qwert@12345");
            // Host and port are also exported under custom mysql.* keys, with the same fallbacks
            // applied.
            properties.put("mysql.host", host);
            properties.put("mysql.port", port);
            properties.put("spring.datasource.url", jdbcUrl);
            properties.put("spring.datasource.username", user);
            properties.put("spring.datasource.password", pass);
        } else if ("sqlite".equals(dataType)) {
            // A DATA_PATH ending in ".db" is used as the file itself. Otherwise webui-data.db is
            // placed inside it, so "/opt/studio/data" becomes "/opt/studio/data/webui-data.db".
            String dataFile = ConfOptions.DATA_PATH.value().endsWith(".db") ? ConfOptions.DATA_PATH.value() :
                    ConfOptions.DATA_PATH.value() + "/webui-data.db";
            // SQLite does not create missing folders, so the file's folder is made here.
            Files.createDirectories(Paths.get(dataFile).toAbsolutePath().getParent());
            String jdbcUrl = "jdbc:sqlite:" + dataFile;
            properties.put("spring.jpa.database-platform", "org.sqlite.hibernate.dialect.SQLiteDialect");
            properties.put("spring.datasource.driver-class-name", "org.sqlite.JDBC");
            properties.put("spring.datasource.url", jdbcUrl);
            properties.put("spring.datasource.sql-script-encoding", "UTF-8");

            // Unlike H2, the SQLite user can be set through DB_USER, defaulting to "sa".
            properties.put("spring.datasource.username", ConfOptions.DB_USER.valueOptional().orElse("sa"));
            properties.put("spring.datasource.password", ConfOptions.DB_PASS.valueOptional().orElse("123456789"));
            properties.put("spring.datasource.initialization-mode", "ALWAYS");
            properties.put("spring.datasource.continue-on-error", true);
        } else {
            // The message names both key and value, e.g. DB_TYPE=postgres, so the bad setting is
            // easy to find.
            throw new IllegalArgumentException(String.format("Unsupported database type from config, key=%s, value=%s",
                    ConfOptions.DB_TYPE.key(), dataType));
        }
    }
}
