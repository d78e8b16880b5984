/*
 * Manages a warehouse's object storage stages, external hms catalogs and sample data imports by
 * running SQL through the current user's FE connection. The methods that reach the FE take the
 * user key from TokenUtil, open a JdbcOpConnection, switch to the internal catalog and run
 * statements from IntegrationSql. Names are quoted, and property values are rendered as escaped,
 * single-quoted literals. Reads turn stage and catalog rows, and SHOW CREATE CATALOG text parsed
 * with regular expressions, into response objects. IAM user, RAM user and object storage details
 * come from the connection key that UserSpaceManager holds for the user's space, and sample data
 * imports are tracked in the record repository as Pending, then Success or Fail.
 */
package com.evratia.cloud.studio.server.impl;

import static com.evratia.cloud.studio.common.sqls.SqlHelper.quoteName;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.api.integration.CreateHiveCatalogProperties;
import com.evratia.cloud.studio.api.integration.ExternalCatalogTypeEnum;
import com.evratia.cloud.studio.api.integration.IntegrationProperties;
import com.evratia.cloud.studio.api.integration.IntegrationTypeEnum;
import com.evratia.cloud.studio.api.integration.ObjectStorageIntegrationTypeEnum;
import com.evratia.cloud.studio.api.integration.SampleDataImportStatusEnum;
import com.evratia.cloud.studio.api.integration.SampleDataSizeEnum;
import com.evratia.cloud.studio.api.integration.SampleDataTypeEnum;
import com.evratia.cloud.studio.api.integration.request.CreateExternalCatalogRequest;
import com.evratia.cloud.studio.api.integration.request.CreateIntegrationRequest;
import com.evratia.cloud.studio.api.integration.request.CreateSampleDataRequest;
import com.evratia.cloud.studio.api.integration.response.BucketAclRamUserResponse;
import com.evratia.cloud.studio.api.integration.response.ExternalCatalogDetailResponse;
import com.evratia.cloud.studio.api.integration.response.IamAccountResponse;
import com.evratia.cloud.studio.api.integration.response.IamArnResponse;
import com.evratia.cloud.studio.api.integration.response.IntegrationDetailResponse;
import com.evratia.cloud.studio.api.integration.response.IntegrationsResponse;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.SampleDataOSSecretResolver;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.WarehouseSampleDataRecordRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.ExternalCatalogException;
import com.evratia.cloud.studio.common.pojo.WarehouseSampleDataRecordEntity;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.model.SelectdbCloudAccountInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbObjectInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbWarehosueRamUserInfo;
import com.evratia.cloud.studio.common.rest.MessageReturnKey;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.sqls.IntegrationSql;
import com.evratia.cloud.studio.common.sqls.SqlSplitter;
import com.evratia.cloud.studio.server.IntegrationService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Object storage integrations (stages), external catalogs, the cloud accounts of the warehouse and
 * sample data. Exists exactly when IntegrationController does.
 */
@Slf4j
@Service
@OnlyEnableBeanOnEnv(value = {SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal, SpaceTypeEnum.Desktop}, isController = true)
public class IntegrationServiceImpl implements IntegrationService {

    // Left out of catalog listings and lookups, so asking for the details of "internal" answers
    // that the catalog does not exist.
    private static final String INTERNAL_CATALOG = "internal";

    /** The head of SHOW CREATE CATALOG up to "PROPERTIES (", skipping a quoted comment. */
    private static final Pattern CREATE_CATALOG_HEAD = Pattern.compile("^\\s*CREATE\\s+CATALOG\\s+(?:`(?:[^`]|``)*`|\\S+)"
            + "(?:\\s+COMMENT\\s+(?:\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'))?\\s+PROPERTIES\\s*\\(",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** Each sample data set's folder under STUDIO_HOME/sql, which holds its sample queries and its tables' DDL. */
    private static final Map<SampleDataTypeEnum, String> SAMPLE_DATA_FOLDERS = Map.of(SampleDataTypeEnum.TpcH, "tpch",
            SampleDataTypeEnum.SsbFlat, "ssb", SampleDataTypeEnum.ClickBench, "clickbench", SampleDataTypeEnum.GithubEvent, "github_events");
    /** The DDL file, hidden so that the sample query loader passes it by. */
    private static final String SAMPLE_DATA_DDL = ".ddl.sql";
    // find with ^ and no MULTILINE matches only at the very start of a statement, after spaces.
    // For example, CREATE TABLE IF NOT EXISTS `t1` ( gives t1; other statements do not match and
    // are only executed. Names are word characters.
    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?`?(\\w+)`?",
            Pattern.CASE_INSENSITIVE);
    /** One "key" = "value" pair of SHOW CREATE CATALOG. */
    private static final Pattern CATALOG_PROPERTY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Autowired
    private UserSpaceManager userSpaceManager;

    @Autowired
    private WarehouseSampleDataRecordRepository sampleDataRecordRepo;

    @Autowired
    private MessageSourceHandler messageSourceHandler;

    // Supplies the access and secret keys for reading the sample data bucket.
    @Autowired
    private SampleDataOSSecretResolver sampleDataOSSecretResolver;

    // Both lists come from one connection, but listCatalogs runs a SHOW CREATE CATALOG for every
    // catalog, so the answer costs one query per catalog beyond the two listings.
    @Override
    public IntegrationsResponse getIntegrationList() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            return new IntegrationsResponse(listStages(conn), listCatalogs(conn));
        }
    }

    @Override
    public Boolean createIntegration(CreateIntegrationRequest request) throws Exception {
        // Same path as testIntegrationConnection, only without dry_run.
        return createStage(request, false);
    }

    @Override
    public Boolean testIntegrationConnection(CreateIntegrationRequest request) throws Exception {
        return createStage(request, true);
    }

    /**
     * CREATE STAGE; with dry_run the FE only validates the properties. A stage that exists is
     * refused by the FE.
     */
    private Boolean createStage(CreateIntegrationRequest request, boolean dryRun) throws Exception {
        if (request == null) {
            throw new BusinessException("请求参数非法: request");
        }
        // Whatever checkIllegal throws becomes a BusinessException with the same message.
        try {
            request.checkIllegal();
        } catch (Exception e) {
            throw new BusinessException(e.getMessage());
        }
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Insertion order is the order of the rendered properties, and renderProperties drops null
        // or empty values; for example, a request without a prefix leaves prefix out entirely.
        Map<String, String> props = new LinkedHashMap<>();
        props.put("endpoint", request.getEndpoint());
        props.put("region", request.getRegion());
        props.put("bucket", request.getBucket());
        props.put("prefix", request.getPrefix());
        props.put("provider", request.getProvider().name());
        props.put("access_type", request.getAccessType().name());
        // AKSK adds the key pair; IAM adds role_name and arn, plus the external id of the space's
        // IAM user when there is one; any other access type adds no credentials.
        if (request.getAccessType() == ObjectStorageIntegrationTypeEnum.AKSK) {
            props.put("ak", request.getAk());
            props.put("sk", request.getSk());
        } else if (request.getAccessType() == ObjectStorageIntegrationTypeEnum.IAM) {
            props.put("role_name", request.getRoleName());
            props.put("arn", request.getArn());
            SelectdbCloudAccountInfo iamUser = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey).getIamUser();
            if (iamUser != null) {
                props.put("external_id", iamUser.getExternalId());
            }
        }
        // These puts come after the fixed keys, so a property with the same name replaces that
        // key's value while keeping its position.
        if (request.getProperties() != null) {
            // fastjson renders the default.file.* / default.copy.* names; unset ones are left out
            ((JSONObject) JSON.toJSON(request.getProperties()))
                    .forEach((key, value) -> props.put(key, value == null ? null : value.toString()));
        }
        // The comment goes in as a property here, not as a COMMENT clause as it does for catalogs.
        props.put("comment", request.getComment());
        if (dryRun) {
            props.put("dry_run", "true");
        }
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // quoteName quotes the name; renderProperties escapes the values.
            jdbcOpProxy.execute(conn, IntegrationSql.createStage(quoteName(request.getName()), renderProperties(props)));
            return true;
        }
    }

    @Override
    public Boolean createExternalCatalog(CreateExternalCatalogRequest request) throws Exception {
        return createCatalog(request, false);
    }

    @Override
    public Boolean testExternalCatalogConnection(CreateExternalCatalogRequest request) throws Exception {
        return createCatalog(request, true);
    }

    /**
     * CREATE CATALOG; with dry_run the FE only tries the settings. A catalog that exists is refused
     * by the FE.
     */
    private Boolean createCatalog(CreateExternalCatalogRequest request, boolean dryRun) throws Exception {
        checkCatalogRequest(request);
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        CreateHiveCatalogProperties props = toCatalogProperties(request, userKey, dryRun);
        String target = quoteName(request.getName());
        // A non-empty comment becomes a clause after the name; for example, it's gives COMMENT
        // 'it\'s'.
        if (StringUtils.isNotEmpty(request.getComment())) {
            target += " COMMENT '" + escapeLiteral(request.getComment()) + "'";
        }
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // The properties text comes from CreateHiveCatalogProperties.toString.
            jdbcOpProxy.execute(conn, IntegrationSql.createCatalog(target, props.toString()));
            return true;
        }
    }

    /**
     * ALTER CATALOG ... SET PROPERTIES with the properties of the request, the other access types'
     * credentials emptied; the comment is not changed.
     */
    @Override
    public Boolean updateExternalCatalog(CreateExternalCatalogRequest request) throws Exception {
        checkCatalogRequest(request);
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Never a dry run here, so neither the provider nor dry_run is set.
        CreateHiveCatalogProperties props = toCatalogProperties(request, userKey, false);
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // ALTER CATALOG keeps the properties it is not given, so the other access types' credentials are emptied.
            String properties = props.toString();
            // Example: IAM empties the AWS key pair; AKSK empties arn and role_name; an access
            // type that is neither, such as BUCKET_ACL, empties all four.
            if (request.getAccessType() != ObjectStorageIntegrationTypeEnum.AKSK) {
                properties += ",\n'AWS_ACCESS_KEY' = '',\n'AWS_SECRET_KEY' = ''";
            }
            if (request.getAccessType() != ObjectStorageIntegrationTypeEnum.IAM) {
                properties += ",\n'arn' = '',\n'role_name' = ''";
            }
            jdbcOpProxy.execute(conn, IntegrationSql.alterCatalog(quoteName(request.getName()), properties));
            return true;
        }
    }

    /**
     * Only metastore (hms) catalogs can be described by the request, so the others are refused.
     */
    private void checkCatalogRequest(CreateExternalCatalogRequest request) {
        // Checked in this order: the request is present, its own checkIllegal passes, the catalog
        // type is hms, then the host is not blank and the port is from 1 to 65535; for example,
        // port 0 or 70000 is refused.
        if (request == null) {
            throw new BusinessException("请求参数非法: request");
        }
        try {
            request.checkIllegal();
        } catch (Exception e) {
            throw new BusinessException(e.getMessage());
        }
        if (!"hms".equals(request.getCatalogType().getName())) {
            // Only the message of ExternalCatalogException is used.
            throw new BusinessException(new ExternalCatalogException("catalogType " + request.getCatalogType()).getMessage());
        }
        if (StringUtils.isBlank(request.getMetastoreHost()) || request.getMetastorePort() <= 0 || request.getMetastorePort() > 65535) {
            throw new BusinessException("请求参数非法: metastoreHost/metastorePort");
        }
    }

    /**
     * Region and endpoint are those of the warehouse's object storage, when the space has one. The
     * provider, which adds short timeouts so that an unreachable metastore fails fast, is set only
     * for a dry run, so that created catalogs keep the default timeouts.
     */
    private CreateHiveCatalogProperties toCatalogProperties(CreateExternalCatalogRequest request, UserSpaceUserKey userKey,
            boolean dryRun) throws Exception {
        CreateHiveCatalogProperties props = new CreateHiveCatalogProperties();
        props.setCatalogType(request.getCatalogType());
        // The host is trimmed and the port appended; for example, " h1 " and 9083 give h1:9083.
        props.setMetastoreUrl(request.getMetastoreHost().trim() + ":" + request.getMetastorePort());
        props.setVersion(request.getVersion());
        props.setAccessType(request.getAccessType());
        // All four credentials are copied whatever the access type is.
        props.setAk(request.getAk());
        props.setSk(request.getSk());
        props.setRoleName(request.getRoleName());
        props.setArn(request.getArn());
        // Without object storage info, region and endpoint stay unset.
        SelectdbObjectInfo objectInfo = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey).getObjectInfo();
        if (objectInfo != null) {
            props.setRegion(objectInfo.getRegion());
            props.setEndpoint(objectInfo.getEndpoint());
            if (dryRun) {
                props.setProvider(objectInfo.getProvider());
            }
        }
        if (dryRun) {
            props.setDryRun("true");
        }
        return props;
    }

    @Override
    public IntegrationDetailResponse getIntegrationDetail(String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // Lists all stages and takes the first with an equal name; if there is none, a
            // BusinessException names it.
            return listStages(conn).stream()
                    .filter(stage -> Objects.equals(stage.getName(), name))
                    .findFirst()
                    .orElseThrow(() -> new BusinessException("integration(%s) does not exist", name));
        }
    }

    @Override
    public ExternalCatalogDetailResponse getCatalogDetail(String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // Only one SHOW CREATE CATALOG runs, for the matching row.
            JdbcOpResultSet.Row row = jdbcOpProxy.executeQuery(conn, IntegrationSql.showCatalogs()).getRows().stream()
                    .filter(r -> !INTERNAL_CATALOG.equals(str(r, "CatalogName")) && Objects.equals(str(r, "CatalogName"), name))
                    .findFirst()
                    .orElseThrow(() -> new BusinessException("catalog(%s) does not exist", name));
            return toCatalogDetail(conn, row);
        }
    }

    @Override
    public IamArnResponse getArnList() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // Stages without an arn are skipped; the LinkedHashSet keeps listing order and holds
            // each equal role-and-arn pair once.
            return new IamArnResponse(listStages(conn).stream()
                    .filter(stage -> StringUtils.isNotEmpty(stage.getArn()))
                    .map(stage -> new IamArnResponse.IamArnInfo(stage.getRoleName(), stage.getArn()))
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }

    @Override
    public IamArnResponse getCatalogArnList() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // Same as getArnList, but for catalogs, whose arn comes from their SHOW CREATE CATALOG
            // properties.
            return new IamArnResponse(listCatalogs(conn).stream()
                    .filter(catalog -> StringUtils.isNotEmpty(catalog.getArn()))
                    .map(catalog -> new IamArnResponse.IamArnInfo(catalog.getRoleName(), catalog.getArn()))
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }

    /**
     * The fields are null when the space has no IAM account (desktop, or none in the metaservice).
     */
    @Override
    public IamAccountResponse getIamAccountInfo() throws Exception {
        ConnectionKey connKey = userSpaceManager.getConnectionKeyByUserSpaceKey(TokenUtil.getCurrentUserKey());
        SelectdbCloudAccountInfo iamUser = connKey.getIamUser();
        return iamUser == null ? new IamAccountResponse() : new IamAccountResponse(iamUser.getUserId(), iamUser.getExternalId());
    }

    /**
     * The id is null when the space has no RAM user (desktop, or none in the metaservice).
     */
    @Override
    public BucketAclRamUserResponse getBucketAclRamUserInfo() throws Exception {
        ConnectionKey connKey = userSpaceManager.getConnectionKeyByUserSpaceKey(TokenUtil.getCurrentUserKey());
        SelectdbWarehosueRamUserInfo ramUser = connKey.getRamUser();
        return new BucketAclRamUserResponse(ramUser == null ? null : ramUser.getUserId());
    }

    @Override
    public Boolean deleteIntegration(String name) throws Exception {
        return drop(name, IntegrationSql::dropStage);
    }

    @Override
    public Boolean deleteCatalog(String name) throws Exception {
        return drop(name, IntegrationSql::dropCatalog);
    }

    /** Drops a stage or a catalog; the IntegrationSql text puts the name in backticks itself. */
    private Boolean drop(String name, Function<String, String> dropSql) throws Exception {
        // A null or empty name is refused before connecting.
        if (StringUtils.isEmpty(name)) {
            throw new BusinessException("请求参数非法: name");
        }
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // Backticks are doubled so that the builder's backticks enclose the whole name; for
            // example, a`b becomes a``b.
            jdbcOpProxy.execute(conn, dropSql.apply(name.replace("`", "``")));
            return true;
        }
    }

    /**
     * Creates the database, but cannot create the sample tables nor load their rows: both come from
     * the sample data object store, which this server does not load from. The import is recorded
     * as Pending while it runs and ends as Fail, and the caller gets a business error saying so.
     */
    @Override
    public Boolean createSampleData(CreateSampleDataRequest request) throws Exception {
        // Refused before any record is written when the type or database is missing.
        if (request == null || request.getType() == null || StringUtils.isBlank(request.getDatabase())) {
            throw new BusinessException("请求参数非法: type/database");
        }
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Records are keyed by the user space id, as warehouse id, and by the type's enum name.
        String warehouseId = userKey.getUserSpaceId();
        String name = request.getType().name();
        // a Pending record older than a day counts as abandoned
        Timestamp since = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        // Only records created since one day ago are fetched, so a Pending record 25 hours old no
        // longer blocks a new import.
        boolean running = sampleDataRecordRepo.getLastDayByWarehouseIdAndName(warehouseId, name, since).stream()
                .anyMatch(record -> SampleDataImportStatusEnum.Pending.name().equals(record.getStatus()));
        if (running) {
            throw new BusinessException("sample data %s is already being imported", name);
        }
        WarehouseSampleDataRecordEntity record = new WarehouseSampleDataRecordEntity();
        record.setWarehouseId(warehouseId);
        record.setName(name);
        record.setCreateTime(new Date());
        record.setStatus(SampleDataImportStatusEnum.Pending.name());
        // The saved entity is kept and saved again in finally with the outcome.
        record = sampleDataRecordRepo.save(record);
        // Turns true only after every statement has run, so any failure records Fail.
        boolean loaded = false;
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            // The database is created if missing and then selected, so the DDL's unqualified table
            // names land in it.
            jdbcOpProxy.execute(conn, "CREATE DATABASE IF NOT EXISTS " + quoteName(request.getDatabase()));
            jdbcOpProxy.useDatabase(conn, request.getDatabase());
            String folder = SAMPLE_DATA_FOLDERS.get(request.getType());
            // Read as UTF-8 from STUDIO_HOME/sql/<folder>/.ddl.sql; a missing file fails the
            // import just as a failing statement does.
            String ddl = new String(Files.readAllBytes(Paths.get(ConfOptions.STUDIO_HOME.value(), "sql", folder, SAMPLE_DATA_DDL)),
                    StandardCharsets.UTF_8);
            Map<String, String> source = sampleDataSource(userKey);
            String objects = "s3://" + ConfOptions.CLOUD_PROVIDER_SAMPLE_DATA_BUCKET_NAME.valueOptional().orElse("") + "/" + folder
                    + "/" + (request.getSize() == null ? "" : request.getSize().getSize() + "/");
            // Statements run in file order; right after a CREATE TABLE for t1, its rows are
            // inserted from <prefix>t1.csv. The same map serves every table: only uri changes, and
            // because the key already exists, the put keeps it first.
            for (String statement : SqlSplitter.splitSqlScript(ddl)) {
                jdbcOpProxy.execute(conn, statement);
                Matcher table = CREATE_TABLE.matcher(statement);
                if (table.find()) {
                    source.put("uri", objects + table.group(1) + ".csv");
                    jdbcOpProxy.execute(conn, "INSERT INTO " + quoteName(table.group(1)) + " SELECT * FROM S3("
                            + renderProperties(source) + ")");
                }
            }
            loaded = true;
        } catch (Exception e) {
            throw new BusinessException("%s: %s", messageSourceHandler.getMessage(MessageReturnKey.DATA_IMPORT_ERROR), e.getMessage());
        } finally {
            record.setStatus(loaded ? SampleDataImportStatusEnum.Success.name() : SampleDataImportStatusEnum.Fail.name());
            sampleDataRecordRepo.save(record);
        }
        // Reached only on success; every failure throws.
        return true;
    }

    /**
     * The S3 table function's properties for the tables of a sample data set: each table's object
     * s3://bucket/set/size/table.csv in the sample data bucket ("uri", first, set per table), read with the sample
     * data keys through the endpoint and region of the warehouse's object storage, which a space without one
     * (desktop) leaves out.
     */
    private Map<String, String> sampleDataSource(UserSpaceUserKey userKey) throws Exception {
        // An empty uri goes in first only to hold the first position; createSampleData sets it for
        // each table before rendering.
        Map<String, String> props = new LinkedHashMap<>();
        props.put("uri", "");
        SelectdbObjectInfo objectInfo = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey).getObjectInfo();
        if (objectInfo != null) {
            props.put("s3.endpoint", objectInfo.getEndpoint());
            props.put("s3.region", objectInfo.getRegion());
        }
        props.put("s3.access_key", sampleDataOSSecretResolver.getAK());
        props.put("s3.secret_key", sampleDataOSSecretResolver.getSK());
        // CSV with | between columns.
        props.put("format", "csv");
        props.put("column_separator", "|");
        return props;
    }

    /**
     * Sizes (SampleDataSizeEnum names) exist only for the scalable benchmarks TpcH and SsbFlat;
     * ClickBench and GithubEvent have one fixed data set, so none is offered. supportTls (the
     * controller's trialWarehouse) true offers only the smallest size.
     */
    @Override
    public List<String> getSampleDataSize(SampleDataTypeEnum sampleDataType, Boolean supportTls) throws Exception {
        if (sampleDataType == null) {
            throw new BusinessException("请求参数非法: type");
        }
        // Any type other than TpcH and SsbFlat gets an empty list.
        if (sampleDataType != SampleDataTypeEnum.TpcH && sampleDataType != SampleDataTypeEnum.SsbFlat) {
            return Collections.emptyList();
        }
        // Sizes come in enum declaration order.
        Stream<SampleDataSizeEnum> sizes = Arrays.stream(SampleDataSizeEnum.values());
        // A null supportTls counts as false; limit(1) keeps only the first declared size.
        if (Boolean.TRUE.equals(supportTls)) {
            sizes = sizes.limit(1);
        }
        return sizes.map(Enum::name).collect(Collectors.toList());
    }

    private List<IntegrationDetailResponse> listStages(JdbcOpConnection conn) throws Exception {
        // One response per stage row, in row order.
        return jdbcOpProxy.executeQuery(conn, IntegrationSql.showStages()).getRows().stream()
                .map(this::toIntegrationDetail)
                .collect(Collectors.toList());
    }

    private IntegrationDetailResponse toIntegrationDetail(JdbcOpResultSet.Row row) {
        IntegrationDetailResponse detail = new IntegrationDetailResponse();
        detail.setName(str(row, "StageName"));
        detail.setComment(str(row, "Comment"));
        detail.setType(IntegrationTypeEnum.ObjectStorage);
        detail.setProvider(str(row, "Provider"));
        detail.setEndpoint(str(row, "EndPoint"));
        detail.setRegion(str(row, "Region"));
        detail.setBucket(str(row, "Bucket"));
        detail.setPrefix(str(row, "Prefix"));
        String accessType = str(row, "AccessType");
        // Matches the enum name or its getType text, ignoring case; an unknown value leaves the
        // access type null.
        detail.setAccessType(Arrays.stream(ObjectStorageIntegrationTypeEnum.values())
                .filter(e -> e.name().equalsIgnoreCase(accessType) || e.getType().equalsIgnoreCase(accessType))
                .findFirst()
                .orElse(null));
        detail.setRoleName(str(row, "RoleName"));
        detail.setArn(str(row, "Arn"));
        String defaults = str(row, "DefaultProperties");
        // Unreadable DefaultProperties are only logged, leaving properties null, so one bad stage
        // does not fail the whole listing.
        if (StringUtils.isNotBlank(defaults)) {
            try {
                detail.setProperties(JSON.parseObject(defaults, IntegrationProperties.class));
            } catch (Exception e) {
                log.warn("stage {} has unreadable default properties: {}", detail.getName(), e.getMessage());
            }
        }
        detail.setCreateTime(str(row, "CreateTime"));
        return detail;
    }

    private List<ExternalCatalogDetailResponse> listCatalogs(JdbcOpConnection conn) throws Exception {
        List<ExternalCatalogDetailResponse> catalogs = new ArrayList<>();
        for (JdbcOpResultSet.Row row : jdbcOpProxy.executeQuery(conn, IntegrationSql.showCatalogs()).getRows()) {
            if (!INTERNAL_CATALOG.equals(str(row, "CatalogName"))) {
                catalogs.add(toCatalogDetail(conn, row));
            }
        }
        return catalogs;
    }

    /**
     * Name, comment and create time from the SHOW CATALOGS row, the rest from the properties of
     * SHOW CREATE CATALOG. A catalog whose properties cannot be read keeps only the former.
     */
    private ExternalCatalogDetailResponse toCatalogDetail(JdbcOpConnection conn, JdbcOpResultSet.Row row) {
        ExternalCatalogDetailResponse detail = new ExternalCatalogDetailResponse();
        detail.setName(str(row, "CatalogName"));
        detail.setComment(str(row, "Comment"));
        detail.setCreateTime(str(row, "CreateTime"));
        Map<String, String> props;
        try {
            // The name is quoted; with no row the text is "", which gives an empty map.
            props = parseCatalogProperties(jdbcOpProxy.executeQuery(conn, IntegrationSql.showCreateCatalog(quoteName(detail.getName())))
                    .getFirstRow()
                    .map(r -> str(r, "CreateCatalog"))
                    .orElse(""));
        } catch (Exception e) {
            // Any failure here also leaves an empty map, so only the type can still come from the
            // row.
            log.warn("cannot read the properties of catalog {}: {}", detail.getName(), e.getMessage());
            props = Collections.emptyMap();
        }
        // The type from the properties wins over the row's Type column; it is matched to
        // ExternalCatalogTypeEnum ignoring case, and is null when nothing matches.
        String type = props.getOrDefault("type", str(row, "Type"));
        detail.setCatalogType(Arrays.stream(ExternalCatalogTypeEnum.values())
                .filter(e -> e.getName().equalsIgnoreCase(type))
                .findFirst()
                .orElse(null));
        CreateHiveCatalogProperties hive = new CreateHiveCatalogProperties();
        hive.fromCreateString(props);
        // host:port, the first of a list
        String uri = StringUtils.substringBefore(StringUtils.removeStart(hive.getMetastoreUrl(), "thrift://"), ",");
        if (StringUtils.isNotEmpty(uri)) {
            int colon = uri.lastIndexOf(':');
            detail.setMetastoreHost(colon < 0 ? uri : uri.substring(0, colon));
            if (colon >= 0 && StringUtils.isNumeric(uri.substring(colon + 1))) {
                detail.setMetastorePort(Long.valueOf(uri.substring(colon + 1)));
            }
        }
        detail.setVersion(hive.getVersion());
        detail.setRegion(hive.getRegion());
        detail.setEndpoint(hive.getEndpoint());
        detail.setRoleName(hive.getRoleName());
        detail.setArn(hive.getArn());
        // Checked in this order, so an arn wins over keys; an hms catalog with neither counts as
        // BUCKET_ACL, and any other type gets no access type.
        if (StringUtils.isNotEmpty(hive.getArn())) {
            detail.setAccessType(ObjectStorageIntegrationTypeEnum.IAM);
        } else if (StringUtils.isNotEmpty(hive.getAk())) {
            detail.setAccessType(ObjectStorageIntegrationTypeEnum.AKSK);
        } else if ("hms".equalsIgnoreCase(type)) {
            detail.setAccessType(ObjectStorageIntegrationTypeEnum.BUCKET_ACL);
        }
        return detail;
    }

    /**
     * The "key" = "value" pairs after PROPERTIES ( of a SHOW CREATE CATALOG text.
     */
    private static Map<String, String> parseCatalogProperties(String createSql) {
        Map<String, String> props = new LinkedHashMap<>();
        Matcher head = CREATE_CATALOG_HEAD.matcher(createSql);
        // Without a matching head the whole text is scanned. Example: CREATE CATALOG c PROPERTIES
        // ("type" = "hms", "a\"b" = "c") gives type=hms and a"b=c; a key seen twice keeps its
        // later value.
        Matcher pair = CATALOG_PROPERTY.matcher(head.find() ? createSql.substring(head.end()) : createSql);
        while (pair.find()) {
            props.put(unescape(pair.group(1)), unescape(pair.group(2)));
        }
        return props;
    }

    private static String unescape(String text) {
        // Removes the backslash before any character, so \" becomes " and \\ becomes \; "$1" puts
        // the matched character back as it is.
        return text.replaceAll("\\\\(.)", "$1");
    }

    /**
     * The text of a cell; a DATETIME cell as yyyy-MM-dd HH:mm:ss, as the FE writes its time texts.
     */
    private static String str(JdbcOpResultSet.Row row, String column) {
        // A Timestamp is first turned into a LocalDateTime so that both are formatted the same
        // way; null stays null, and other values use toString.
        Object value = row.get(column);
        if (value instanceof Timestamp) {
            value = ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return value == null ? null : value.toString();
    }

    /**
     * 'key' = 'value' pairs, leaving out empty values.
     */
    private static String renderProperties(Map<String, String> props) {
        // Example: {a=x, b=null, c=it's} renders as 'a' = 'x', 'c' = 'it\'s', in map order.
        return props.entrySet().stream()
                .filter(e -> StringUtils.isNotEmpty(e.getValue()))
                .map(e -> "'" + escapeLiteral(e.getKey()) + "' = '" + escapeLiteral(e.getValue()) + "'")
                .collect(Collectors.joining(", "));
    }

    private static String escapeLiteral(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added, turning ' into \\' and ending the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
