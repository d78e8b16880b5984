/*
 * Declares the studio's settings as typed ConfOption constants, each built with a fluent chain: a
 * key, a description, a parse type, and either a default or none. Some options are marked
 * required, or required only under a condition. The fields are static and initialize in textual
 * order. Several defaults call SPACE_TYPE.value() or STUDIO_HOME.value() during class loading, so
 * those two fields must stay declared above their users, or the static initializer would read a
 * null field. Callers read a setting with value(), or with valueOptional() for options that have
 * no default.
 */
package com.evratia.cloud.studio.common.conf;

import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import io.vavr.CheckedFunction1;
import io.vavr.control.Option;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Defaults built from other options are evaluated once, during class initialization, not each time
 * the option is read.
 */
public class ConfOptions {

    /**
     * The value is parsed through SpaceTypeEnum.from. The port, actuator, NodeJs binding and
     * root-prefix defaults below read it while the class loads, so it must stay above them.
     */
    public static final ConfOption<SpaceTypeEnum> SPACE_TYPE = ConfOption.key("SPACE_TYPE")
            .description("User space type: see com.evratia.cloud.studio.common.constans.SpaceTypeEnum").required()
            .customType(SpaceTypeEnum::from).defaultValue(SpaceTypeEnum.Enterprise);

    /**
     * LOG_PATH, DATA_PATH, TEMP_QUERY_FILE_DIR and NODEJS_WEBUI_PATH derive their defaults from
     * this home. With the relative default, those defaults are relative to the working directory
     * as well.
     */
    public static final ConfOption<String> STUDIO_HOME = ConfOption.key("STUDIO_HOME")
            .description("Studio application home path").required().stringType().defaultValue("./selectdb-studio");

    /**
     * The default depends on the space type: 8006 for the enterprise family and 8003 for any other
     * type. WEBUI_PORT is given as a fallback key besides its own key.
     */
    public static final ConfOption<Integer> STUDIO_PORT = ConfOption.key("STUDIO_PORT")
            .fallbackKey("WEBUI_PORT")
            .description("Studio web server port").intType()
            .defaultValue(SPACE_TYPE.value().isEnterpriseFamily() ? 8006 : 8003);

    /**
     * Paths.get joins with the platform separator, so a home of "/opt/studio" gives a default of
     * "/opt/studio/log" on Unix.
     */
    public static final ConfOption<String> LOG_PATH = ConfOption.key("LOG_PATH")
            .description("Studio log files directory").stringType()
            .defaultValue(Paths.get(STUDIO_HOME.value(), "log").toString());

    public static final ConfOption<Boolean> ENABLE_H2_CONSOLE = ConfOption.key("ENABLE_H2_CONSOLE")
            .description("Whether to enable h2 console at path: /h2-console").booleanType().defaultValue(false);

    public static final ConfOption<Boolean> ENABLE_SWAGGER_UI = ConfOption.key("ENABLE_SWAGGER_UI")
            .description("Whether to enable swagger ui").booleanType().defaultValue(false);

    /**
     * On by default only for the cloud family. PropertyResolver exposes all endpoints when this is
     * true and disables endpoints by default when it is false.
     */
    public static final ConfOption<Boolean> ENABLE_ACTUATOR = ConfOption.key("ENABLE_ACTUATOR")
            .description("Whether to enable metrics actuator").booleanType().defaultValue(SPACE_TYPE.value().isCloudFamily());

    public static final ConfOption<String> DATA_PATH = ConfOption.key("DATA_PATH")
            .description("H2 directory for studio data storage").stringType()
            .defaultValue(Paths.get(STUDIO_HOME.value(), "data").toString());

    /**
     * The default is 14 * 24 * 60 * 60 = 1,209,600 seconds. PropertyResolver passes it on as the
     * token timeout.
     */
    public static final ConfOption<Integer> TOKEN_TIME_OUT_SEC = ConfOption.key("TOKEN_TIME_OUT_SEC")
            .description("Token timeout in seconds, default 14days").intType().defaultValue(14 * 24 * 60 * 60);

    /**
     * 1L << 30 = 1,073,741,824 bytes. The long literal keeps the shift in long arithmetic.
     */
    public static final ConfOption<Long> QUERY_DOWNLOAD_FILE_SIZE_LIMIT = ConfOption.key("QUERY_DOWNLOAD_FILE_SIZE_LIMIT")
            .description("SQL query result download file size limitation, unit: bytes, -1 means unlimited, default 1GB")
            .longType().defaultValue(1L << 30);

    public static final ConfOption<String> EXTERNAL_AUDIT_LOG_PLUGIN_PATH = ConfOption.key("EXTERNAL_AUDIT_LOG_PLUGIN_PATH")
            .description("External Doris audit log plugin path for SelectDB 3.x.x").stringType().noDefaultValue();

    public static final ConfOption<Boolean> ENABLE_ALL_INTERFACE = ConfOption.key("ENABLE_ALL_INTERFACE")
            .description("Whether to enable all interfaces").booleanType().defaultValue(false);

    /**
     * Unlike the other directories, this default hangs off the JVM's user.dir (the working
     * directory at startup), not STUDIO_HOME.
     */
    public static final ConfOption<String> UPLOAD_FILE_DIR = ConfOption.key("UPLOAD_FILE_DIR")
            .description("The directory to upload file").stringType()
            .defaultValue(Paths.get(System.getProperty("user.dir"), "temp").toString());

    public static final ConfOption<Integer> UPLOAD_FILE_AUTO_DELETED_DAYS = ConfOption.key("UPLOAD_FILE_AUTO_DELETED_DAYS")
            .description("The days to auto delete the uploaded file").intType().defaultValue(5);

    public static final ConfOption<String> TEMP_QUERY_FILE_DIR = ConfOption.key("TEMP_QUERY_FILE_DIR")
            .description("User SQL query result temporary directory").stringType()
            .defaultValue(Paths.get(STUDIO_HOME.value(), "temp_query").toString());

    /**
     * 6 * 60 * 60L = 21,600 seconds. The L makes the last multiply long, to match longType.
     */
    public static final ConfOption<Long> SQL_QUERY_SESSION_EXPIRED_SEC = ConfOption.key("SQL_QUERY_SESSION_EXPIRED_SEC")
            .description("SQL query session expired time(seconds), default 6h").longType().defaultValue(6 * 60 * 60L);

    /**
     * 15 * 60 = 900 seconds.
     */
    public static final ConfOption<Integer> SQL_QUERY_SESSION_IDLE_SEC = ConfOption.key("SQL_QUERY_SESSION_IDLE_SEC")
            .description("SQL query session idle time(seconds), default 15min").intType().defaultValue(15 * 60);

    public static final ConfOption<Boolean> ENABLE_WHITE_USER_LIST = ConfOption.key("ENABLE_WHITE_USER_LIST")
            .description("Whether to enable white login user list").booleanType().defaultValue(false);

    public static final ConfOption<Set<String>> WHITE_USER_LIST = ConfOption.key("WHITE_USER_LIST")
            .description("White login user lis with comma separated").customType((CheckedFunction1<String, Set<String>>) given -> {
                // isEmpty is null-safe. Without it a null value would fail on split, while an
                // empty one would end up empty anyway after the blank filter.
                if (StringUtils.isEmpty(given)) {
                    return new HashSet<>();
                }
                // Each item is trimmed, blanks are dropped and duplicates merge in the set, so "
                // a, b,,a" becomes {a, b}.
                return Arrays.stream(given.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
            }).noDefaultValue();

    public static final ConfOption<Integer> MAX_CONNECT_PER_USER = ConfOption.key("MAX_CONNECT_PER_USER")
            .description("Maximum number of doris jdbc connections per user").intType().defaultValue(50);

    public static final ConfOption<Integer> MAX_CONNECT_IDLE_SEC = ConfOption.key("MAX_CONNECT_IDLE_SEC")
            .description("Maximum idle time of doris jdbc connection in seconds").intType().defaultValue(30);

    /**
     * 6 * 60 * 60L = 21,600 seconds, a long as with the query session expiry.
     */
    public static final ConfOption<Long> MAX_CONNECT_LIFETIME_SEC = ConfOption.key("MAX_CONNECT_LIFETIME_SEC")
            .description("Maximum lifetime of doris jdbc connection in seconds, default 6h").longType().defaultValue(6 * 60 * 60L);

    public static final ConfOption<Integer> MAX_CONNECT_TIMEOUT_SEC = ConfOption.key("MAX_CONNECT_TIMEOUT_SEC")
            .description("Maximum timeout of connection to doris in seconds").intType().defaultValue(5);

    public static final ConfOption<Integer> MAX_CONNECT_POOL_WAIT_SEC = ConfOption.key("MAX_CONNECT_POOL_WAIT_SEC")
            .description("Maximum wait time of doris jdbc connection pool in seconds").intType().defaultValue(60);

    /**
     * Built by string concatenation with "/", not Paths.get, so the separator is always a forward
     * slash whatever the platform.
     */
    public static final ConfOption<String> NODEJS_WEBUI_PATH = ConfOption.key("NODEJS_WEBUI_PATH")
            .description("Path of the webui node application package").stringType().defaultValue(STUDIO_HOME.value() + "/lib/node");

    /**
     * True by default only for exactly Enterprise, not the whole enterprise family.
     * PropertyResolver checks this together with the space type before writing the port file.
     */
    public static final ConfOption<Boolean> BIND_NODEJS_PROC = ConfOption.key("BIND_NODEJS_PROC")
            .description("Whether to bind webui NodeJs process to the studio Java process").booleanType().defaultValue(SPACE_TYPE.value() == SpaceTypeEnum.Enterprise);

    public static final ConfOption<Boolean> USE_SYS_NODEJS = ConfOption.key("USE_SYS_NODEJS")
            .description("Whether to use system NodeJs to run webui NodeJs process").booleanType().defaultValue(false);

    /**
     * The merge function overrides the usual value choice. Enterprise always gets "" whatever is
     * configured. For other types a configured "/" becomes "", any other configured value is kept,
     * and a null one falls back to the default.
     */
    public static final ConfOption<String> ROOT_URL_PREFIX = ConfOption.key("ROOT_URL_PREFIX")
            .description("Prefix portion of the webui http server root route").stringType()
            .customMergeValueFc((envValue, defaultValue) -> SPACE_TYPE.value() == SpaceTypeEnum.Enterprise ? ""
                    : Option.of(envValue).map(value -> "/".equals(value) ? "" : value).getOrElse(defaultValue))
            .defaultValue(SPACE_TYPE.value() == SpaceTypeEnum.EnterpriseClassic ? "/webui" : "/");

    /**
     * PropertyResolver accepts only "h2", "mysql" and "sqlite", compared case-sensitively; any
     * other value makes resolveProperties throw.
     */
    public static final ConfOption<String> DB_TYPE = ConfOption.key("DB_TYPE")
            .description("Data storage engine type").stringType().defaultValue("h2");

    /**
     * These connection options have no defaults. PropertyResolver supplies fallbacks through
     * valueOptional when they are unset, and all three backends read DB_PASS.
     */
    public static final ConfOption<String> DB_HOST = ConfOption.key("DB_HOST")
            .description("Data store connection host (Mysql)").stringType().noDefaultValue();

    public static final ConfOption<Integer> DB_PORT = ConfOption.key("DB_PORT")
            .description("Data store connection port (Mysql)").intType().noDefaultValue();

    public static final ConfOption<String> DB_DBNAME = ConfOption.key("DB_DBNAME")
            .description("Data store database name (Mysql)").stringType().noDefaultValue();

    public static final ConfOption<String> DB_USER = ConfOption.key("DB_USER")
            .description("Data store connection user (Mysql)").stringType().noDefaultValue();

    public static final ConfOption<String> DB_PASS = ConfOption.key("DB_PASS")
            .description("Data store connection password").stringType().noDefaultValue();

    /**
     * For Cloud, this selects which group of options is required: true requires the four cloud
     * manager options, false requires the two MetaService options.
     */
    public static final ConfOption<Boolean> DISABLE_MS = ConfOption.key("DISABLE_MS")
            .description("When set to true, use cloud manager instead of ms to obtain fe cluster information").booleanType().defaultValue(false);

    /**
     * The requirement is a supplier, so its condition reads SPACE_TYPE and DISABLE_MS when it is
     * invoked rather than at field initialization.
     */
    public static final ConfOption<String> CLOUD_MANAGER_ENDPOINT = ConfOption.key("CLOUD_MANAGER_ENDPOINT")
            .description("Cloud manager openapi endpoint").requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && DISABLE_MS.value()).stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_MANAGER_TOKEN = ConfOption.key("CLOUD_MANAGER_TOKEN")
            .description("Cloud manager openapi token").requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && DISABLE_MS.value()).stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_MANAGER_AGENT_ID = ConfOption.key("CLOUD_MANAGER_AGENT_ID")
            .description("Cloud manager open api agent id").requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && DISABLE_MS.value()).stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_MANAGER_VPC_ID = ConfOption.key("CLOUD_MANAGER_VPC_ID")
            .description("Cloud manager open api vpc id").requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && DISABLE_MS.value()).stringType().noDefaultValue();

    /**
     * This is the complement of the cloud manager condition. For Cloud exactly one of the two
     * groups is required, and for other space types neither is.
     */
    public static final ConfOption<String> METASERVICE_URL = ConfOption.key("METASERVICE_URL")
            .description("MetaService url, such as '172.16.6.194:5000'").requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && !DISABLE_MS.value()).stringType().noDefaultValue();

    public static final ConfOption<String> METASERVICE_TOKEN = ConfOption.key("METASERVICE_TOKEN")
            .requiredWhen(() -> SPACE_TYPE.value() == SpaceTypeEnum.Cloud && !DISABLE_MS.value()).description("MetaService token").stringType().noDefaultValue();

    /**
     * Field names differ from their keys here: ConfOption.key receives "PROVIDER_NAME" and so on,
     * not the field name.
     */
    public static final ConfOption<String> CLOUD_PROVIDER_NAME = ConfOption.key("PROVIDER_NAME")
            .description("Cloud provider name, such as 'aliyun'").stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_PROVIDER_OS_PROTOCOL = ConfOption.key("PROVIDER_OS_PROTOCOL")
            .description("Cloud provider object storage protocol, such as 'OSS'").stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_PROVIDER_SAMPLE_DATA_BUCKET_NAME = ConfOption.key("PROVIDER_SAMPLE_DATA_BUCKET_NAME")
            .description("Cloud provider object storage bucket name for sample data integration").stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_PROVIDER_SAMPLE_DATA_AK = ConfOption.key("PROVIDER_SAMPLE_DATA_AK")
            .description("Cloud provider object storage AK for sample data integration").stringType().noDefaultValue();

    public static final ConfOption<String> CLOUD_PROVIDER_SAMPLE_DATA_SK = ConfOption.key("PROVIDER_SAMPLE_DATA_SK")
            .description("Cloud provider object storage SK for sample data integration").stringType().noDefaultValue();

    public static final ConfOption<Boolean> IS_YAOCHI_ENV = ConfOption.key("YAOCHI_ENV")
            .description("Is it currently in yaochi environment").booleanType().defaultValue(false);

    /**
     * These options have no description and plain keys such as REGION and ENDPOINT, unlike their
     * prefixed field names.
     */
    public static final ConfOption<String> BYOC_REGION = ConfOption.key("REGION")
            .stringType().noDefaultValue();

    public static final ConfOption<String> BYOC_ENDPOINT = ConfOption.key("ENDPOINT")
            .stringType().noDefaultValue();

    public static final ConfOption<String> BYOC_EXT_ENDPOINT = ConfOption.key("EXT_ENDPOINT")
            .stringType().noDefaultValue();

    public static final ConfOption<String> BYOC_FE_HOSTS = ConfOption.key("FE_HOSTS")
            .stringType().noDefaultValue();

    /**
     * Unset, the JDBC port defaults to 9030 and, below, the HTTP port to 8080.
     */
    public static final ConfOption<Integer> BYOC_FE_JDBC_PORT = ConfOption.key("FE_JDBC_PORT")
            .intType().defaultValue(9030);

    public static final ConfOption<Integer> BYOC_FE_HTTP_PORT = ConfOption.key("FE_HTTP_PORT")
            .intType().defaultValue(8080);

}
