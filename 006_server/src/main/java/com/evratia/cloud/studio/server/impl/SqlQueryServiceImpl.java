/*
 * Runs users' SQL through the JDBC execute component and records every finished run, whether it
 * succeeded or failed, as a query-history row. It also serves paged history, query profiles and
 * file-based table imports. Every public method first resolves the caller with
 * TokenUtil.getCurrentUserKey(), and that key scopes connections, history lookups and thread
 * interruption. sqlExecute registers its run under the request key, and sqlInterrupt, called later
 * with the same key by the same user, interrupts that thread. Imports take two calls: uploadFile
 * writes the upload into the configured upload directory and returns a generated name, and
 * dataImportForTable resolves that name inside the same directory before loading it by stream load
 * or by an internal-stage copy, chosen by cluster version.
 */
package com.evratia.cloud.studio.server.impl;

import com.aliyun.securitysdk.SecurityUtil;
import com.evratia.cloud.studio.api.sqlquery.DorisProfileInfo;
import com.evratia.cloud.studio.api.sqlquery.QueryHistoryType;
import com.evratia.cloud.studio.api.sqlquery.request.GetQueryHistorySqlsRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteRequest;
import com.evratia.cloud.studio.api.sqlquery.request.TableDataImportRequest;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentInstancesResponse;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentsResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.RuntimeEvaluator;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.QueryHistoryRepository;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.pojo.QueryHistoryEntity;
import com.evratia.cloud.studio.common.porxy.InternalStageProxy;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.StreamLoadProxy;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.common.utils.AliSecurityUtil;
import com.evratia.cloud.studio.common.utils.IdGenerator;
import com.evratia.cloud.studio.server.SqlQueryService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;
import com.evratia.cloud.studio.server.component.HttpSqlExecteComponent;
import com.evratia.cloud.studio.server.component.JdbcSqlExecuteComponent;
import com.evratia.cloud.studio.server.component.UserSqlExecuteThreadManager;
import com.evratia.cloud.studio.server.util.SqlQueryDownloadTool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * SQL query related interfaces.
 *
 */
@Component
public class SqlQueryServiceImpl implements SqlQueryService {

    private static final Logger log = LoggerFactory.getLogger(SqlQueryServiceImpl.class);

    @Autowired
    private QueryHistoryRepository queryHistoryRepository;

    @Autowired
    private IdGenerator idGenerator;

    @Autowired
    private JdbcSqlExecuteComponent jdbcSqlExecuteComponent;

    @Autowired
    private HttpSqlExecteComponent httpSqlExecteComponent;

    @Autowired
    private UserSpaceSessionRepository sessionRepository;

    @Autowired
    private StreamLoadProxy streamLoadProxy;

    @Autowired
    private InternalStageProxy internalStageProxy;

    @Autowired
    private ClusterVersionComponent clusterVersionComponent;

    @Autowired
    private JdbcOpProxy dorisJdbcOpProxy;

    /**
     * Registry of running query threads, keyed by the user's identify string and the request key;
     * sqlExecute runs through it indirectly and sqlInterrupt asks it to interrupt.
     */
    @Autowired
    private UserSqlExecuteThreadManager sqlExecThreadCache;

    @Autowired
    private UserSpaceManager userSpaceManager;

    @Autowired
    private MessageSourceHandler messageSourceHandler;

    /**
     * Upper bound that checkPageSize clamps history page sizes to, e.g. a requested 500 becomes
     * 100.
     */
    private final static Integer MAX_PAGE_SIZE = 100;

    /**
     * Runs an editor query that can be interrupted and writes one history row of type SqlEditor on
     * success or failure, but none when interrupted.
     */
    @Override
    public SqlExecuteResponse sqlExecute(SqlExecuteRequest request, HttpServletResponse response) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Validation runs before the try block, so a blank statement, blank database or
        // out-of-range limit throws without writing any history row.
        checkQueryRequestParams(request);
        try {
            JdbcSqlExecuteComponent.ExecuteSqlParam param = new JdbcSqlExecuteComponent.ExecuteSqlParam()
                    .setUserKey(userKey)
                    .setCatalog(request.getCatalog())
                    .setDatabase(request.getSqlDatabase())
                    .setSql(request.getSqlStatement())
                    .setPreview(request.getPreview())
                    .setDownload(false)
                    .setKey(request.getKey())
                    .setServletResponse(response)
                    .setCluster(request.getCluster());
            // The run is registered under the user's identify and the request key, the same pair
            // sqlInterrupt uses, so a second request can stop it while this one waits.
            SqlExecuteResponse executeResponse = jdbcSqlExecuteComponent.executeSqlInterruptibly(param,
                    userKey.getIdentify(), request.getKey());
            executeResponse.setKey(request.getKey());
            // Success row has status 1; sqlRows counts the returned data rows, and is 0 when the
            // list is null or empty, e.g. 3 rows gives 3.
            QueryHistoryEntity queryHistoryEntity = new QueryHistoryEntity()
                    .setId(idGenerator.snowflakeId())
                    .setQueryId(executeResponse.getQueryId())
                    .setUserId(userKey.getUserName())
                    .setSqlDatabase(request.getSqlDatabase())
                    .setSqlRows(CollectionUtils.isNotEmpty(executeResponse.getDatas())
                        ? executeResponse.getDatas().size() : 0)
                    .setSqlStatement(request.getSqlStatement())
                    .setSessionId(executeResponse.getSqlSessionId())
                    .setTimeConsuming(executeResponse.getTimeConsuming())
                    .setStatus(1)
                    .setType(QueryHistoryType.SqlEditor.name())
                    .setSubmitId(request.getSubmitId())
                    .setStartTime(new Date());
            // In cloud-family spaces the user space id is stored as warehouse id and the request's
            // cluster as cluster id; otherwise the user space id itself goes into cluster id,
            // which is the field getQueryHistorySqls filters on for that space type.
            if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
                queryHistoryEntity.setWarehouseId(userKey.getUserSpaceId());
                queryHistoryEntity.setClusterId(request.getCluster());
            } else {
                queryHistoryEntity.setClusterId(userKey.getUserSpaceId());
            }
            queryHistoryRepository.save(queryHistoryEntity);
            return executeResponse;
        } catch (InterruptedException e) {
            log.info("sql query has been interrupted, key={}", request.getKey());
            SqlExecuteResponse rsp = new SqlExecuteResponse();
            rsp.setKey(request.getKey());
            return rsp;
        } catch (Exception e) {
            // Failure row has status 0, zero rows, "0ms" and the exception message, and has no
            // queryId or session id, so a later profile download for it depends on
            // compatibleCalHasProfile.
            QueryHistoryEntity queryHistoryEntity = new QueryHistoryEntity()
                    .setId(idGenerator.snowflakeId())
                    .setUserId(userKey.getUserName())
                    .setSqlDatabase(request.getSqlDatabase())
                    .setSqlRows(0)
                    .setSqlStatement(request.getSqlStatement())
                    .setSessionId(null)
                    .setTimeConsuming(0 + "ms")
                    .setStartTime(new Date())
                    .setStatus(0)
                    .setSubmitId(request.getSubmitId())
                    .setType(QueryHistoryType.SqlEditor.name())
                    .setErrorMessage(e.getMessage());
            if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
                queryHistoryEntity.setWarehouseId(userKey.getUserSpaceId());
                queryHistoryEntity.setClusterId(request.getCluster());
            } else {
                queryHistoryEntity.setClusterId(userKey.getUserSpaceId());
            }

            queryHistoryRepository.save(queryHistoryEntity);
            // Stores the request key as an attribute of the current servlet request before
            // rethrowing; this needs the call to run on a thread bound to a servlet request, or
            // getRequestAttributes yields null and the cast chain fails.
            final HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes()).getRequest();
            servletRequest.setAttribute("key", request.getKey());

            throw e;
        }

    }

    /**
     * Always returns true once the interrupt call returns; it does not report whether a thread
     * with that key was running.
     */
    @Override
    public Boolean sqlInterrupt(String key) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        String userId = userKey.getIdentify();

        // interrupt sql query thread
        sqlExecThreadCache.interruptThread(userId, key);

        return true;
    }

    /**
     * Same flow as sqlExecute, but it runs through the plain executeSql without a servlet
     * response, records type Discover without a submit id, and has no separate interrupted branch.
     */
    @Override
    public SqlExecuteResponse sqlDiscover(SqlExecuteRequest request) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkQueryRequestParams(request);
        try {
            JdbcSqlExecuteComponent.ExecuteSqlParam param = new JdbcSqlExecuteComponent.ExecuteSqlParam()
                    .setUserKey(userKey)
                    .setCatalog(request.getCatalog())
                    .setDatabase(request.getSqlDatabase())
                    .setSql(request.getSqlStatement())
                    .setDownload(false)
                    .setPreview(request.getPreview())
                    .setKey(request.getKey())
                    .setCluster(request.getCluster());
            SqlExecuteResponse executeResponse = jdbcSqlExecuteComponent.executeSql(param);
            executeResponse.setKey(request.getKey());
            QueryHistoryEntity queryHistoryEntity = new QueryHistoryEntity()
                    .setId(idGenerator.snowflakeId())
                    .setQueryId(executeResponse.getQueryId())
                    .setUserId(userKey.getUserName())
                    .setSqlDatabase(request.getSqlDatabase())
                    .setSqlRows(CollectionUtils.isNotEmpty(executeResponse.getDatas())
                        ? executeResponse.getDatas().size() : 0)
                    .setSqlStatement(request.getSqlStatement())
                    .setSessionId(executeResponse.getSqlSessionId())
                    .setTimeConsuming(executeResponse.getTimeConsuming())
                    .setStatus(1)
                    .setType(QueryHistoryType.Discover.name())
                    .setStartTime(new Date());
            if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
                queryHistoryEntity.setWarehouseId(userKey.getUserSpaceId());
                queryHistoryEntity.setClusterId(request.getCluster());
            } else {
                queryHistoryEntity.setClusterId(userKey.getUserSpaceId());
            }
            queryHistoryRepository.save(queryHistoryEntity);
            return executeResponse;
        } catch (Exception e) {
            QueryHistoryEntity queryHistoryEntity = new QueryHistoryEntity()
                    .setId(idGenerator.snowflakeId())
                    .setUserId(userKey.getUserName())
                    .setSqlDatabase(request.getSqlDatabase())
                    .setSqlRows(0)
                    .setSqlStatement(request.getSqlStatement())
                    .setSessionId(null)
                    .setTimeConsuming(0 + "ms")
                    .setStartTime(new Date())
                    .setStatus(0)
                    .setType(QueryHistoryType.Discover.name())
                    .setErrorMessage(e.getMessage());
            if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
                queryHistoryEntity.setWarehouseId(userKey.getUserSpaceId());
                queryHistoryEntity.setClusterId(request.getCluster());
            } else {
                queryHistoryEntity.setClusterId(userKey.getUserSpaceId());
            }
            queryHistoryRepository.save(queryHistoryEntity);
            final HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes()).getRequest();
            servletRequest.setAttribute("key", request.getKey());
            throw e;
        }
    }

    /**
     * Streams the query result as a download through the servlet response (preview off, download
     * type from the request) and writes no new history row.
     */
    @Override
    public void downloadSqlExecute(SqlExecuteRequest request, HttpServletResponse response) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkQueryRequestParams(request);
        JdbcSqlExecuteComponent.ExecuteSqlParam param = new JdbcSqlExecuteComponent.ExecuteSqlParam()
                .setUserKey(userKey)
                .setCatalog(request.getCatalog())
                .setDatabase(request.getSqlDatabase())
                .setSql(request.getSqlStatement())
                .setDownload(true)
                .setDownType(request.getType())
                .setServletResponse(response)
                .setPreview(false)
                .setKey(request.getKey())
                .setCluster(request.getCluster());
        jdbcSqlExecuteComponent.executeSql(param);

        // mark the history records of this submission as downloaded
        List<QueryHistoryEntity> records = queryHistoryRepository.selectBySubmitId(request.getSubmitId());
        for (QueryHistoryEntity record : records) {
            record.setHasDownloaded(1);
            queryHistoryRepository.save(record);
        }
    }

    /**
     * Download query profile.
     */
    @Override
    public void downloadQueryProfile(final String queryId, final Long historySqlId,
                                     HttpServletResponse response) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        String curQueryId = queryId;
        // At least one identifier is required; when historySqlId is given, the history row's
        // queryId replaces any queryId passed in.
        if (StringUtils.isBlank(curQueryId) && historySqlId == null) {
            throw new ParameterException("The queryId and historySqlId is empty.");
        }
        if (null != historySqlId) {
            QueryHistoryEntity entity = queryHistoryRepository.findById(historySqlId)
                    .orElseThrow(() -> new Exception("The history sql is not exist."));
            // Derives hasProfile for the loaded row before it is tested; a value of 0 turns the
            // stored noProfileReason, used as a message key, into the error text.
            entity.compatibleCalHasProfile();
            if (entity.getHasProfile() == 0) {
                throw new BusinessException(messageSourceHandler.getMessage(entity.getNoProfileReason()));
            } else if (StringUtils.isEmpty(entity.getQueryId())) {
                if (StringUtils.isEmpty(entity.getSessionId())) {
                    throw new BusinessException(messageSourceHandler.getMessage("NoProfile.ExchangeTraceIdFail"));
                }
                try {
                    entity.setQueryId(httpSqlExecteComponent.getQueryId(userKey, entity.getSessionId()));
                } catch (Exception e) {
                    log.error("Fail to exchange traceId and queryId, traceId={}, sql={}",
                            entity.getSessionId(), entity.getSqlStatement(), e);
                    throw new BusinessException(messageSourceHandler.getMessage("NoProfile.ExchangeTraceIdFail"));
                }
            }
            curQueryId = entity.getQueryId();
       }
        final DorisProfileInfo profileInfo = httpSqlExecteComponent.getProfileInfo(userKey, curQueryId);
        String profile = profileInfo.getProfile();
        // The download name is the query id plus current millis, e.g. "q1-<millis>.txt", so
        // repeated downloads of one profile get distinct names.
        String fileName = curQueryId + "-" + System.currentTimeMillis() + ".txt";
        SqlQueryDownloadTool.doDownloadProfile(response, profile, fileName);
    }

    /**
     * Returns the caller's history within one space, newest filters applied, with page values
     * normalized and profile reasons translated for display.
     */
    @Override
    public PageDTO<QueryHistoryEntity> getQueryHistorySqls(GetQueryHistorySqlsRequest request) {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        request.setCurrentPage(checkCurrentPage(request.getCurrentPage()));
        request.setPageSize(checkPageSize(request.getPageSize()));
        // Spring pages are zero-based, so the one-based page from the request is shifted, e.g.
        // page 1 becomes index 0.
        PageRequest pageRequest = PageRequest.of(request.getCurrentPage() - 1, request.getPageSize());
        // If either time bound is missing, both are replaced with the 30 days ending now, so a
        // lone start time is discarded.
        if (null == request.getStartTime() || null == request.getEndTime()) {
            request.setEndTime(new Date());
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DATE, -30);
            request.setStartTime(calendar.getTime());
        }
        // A null keyword becomes the empty string and any other is lower-cased before it reaches
        // the repository query.
        String sqlKeyWord = Optional.ofNullable(request.getSql()).map(String::toLowerCase).orElse("");
        Page<QueryHistoryEntity> historySqlPages;
        if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            historySqlPages = queryHistoryRepository.selectByUserAndWarehouseIdAndTimeRange(
                    userKey.getUserName(), userKey.getUserSpaceId(),
                    new Timestamp(request.getStartTime().getTime()),
                    new Timestamp(request.getEndTime().getTime()),
                    sqlKeyWord, pageRequest);
        } else {
            historySqlPages = queryHistoryRepository.selectByUserAndClusterIdAndTimeRange(
                    userKey.getUserName(), userKey.getUserSpaceId(),
                    new Timestamp(request.getStartTime().getTime()),
                    new Timestamp(request.getEndTime().getTime()),
                    sqlKeyWord, pageRequest);
        }
        List<QueryHistoryEntity> historySqls = historySqlPages.getContent();
        // Each row's noProfileReason is a message key and is replaced in place by its localized
        // text; the list sent back holds the same entities.
        for (QueryHistoryEntity historySql : historySqls) {
            historySql.compatibleCalHasProfile();
            if (StringUtils.isNotEmpty(historySql.getNoProfileReason())) {
                historySql.setNoProfileReason(messageSourceHandler.getMessage(historySql.getNoProfileReason()));
            }
        }
        PageDTO<QueryHistoryEntity> pageDTO = new PageDTO<>();
        pageDTO.setTotalPage(historySqlPages.getTotalPages());
        pageDTO.setList(historySqlPages.toList());
        pageDTO.setCode(1);
        pageDTO.setCurrentPage(request.getCurrentPage());
        pageDTO.setPageSize(request.getPageSize());
        return pageDTO;
    }

    @Override
    public GetProfileFragmentsResponse getProfileFragments(String queryId) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        return httpSqlExecteComponent.getProfileFragments(userKey, queryId);
    }

    @Override
    public String getProfileGraph(String queryId) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        return httpSqlExecteComponent.getProfileGraph(userKey, queryId);
    }

    @Override
    public String getProfileInstanceInfo(String queryId, String fragmentId, String instanceId) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        return httpSqlExecteComponent.getProfileInstanceInfo(userKey, queryId, fragmentId, instanceId);
    }

    /**
     * Unlike the other profile lookups, which use the HTTP component, fragment instances come from
     * the JDBC component.
     */
    @Override
    public GetProfileFragmentInstancesResponse getProfileFragmentInstances(String queryId, String fragmentId)
            throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        return jdbcSqlExecuteComponent.getProfileFragmentInstances(userKey, queryId, fragmentId);
    }

    /**
     * Saves one multipart upload under the upload directory and returns the generated file name
     * that a later dataImportForTable call passes back as fileTempName.
     */
    @Override
    public String uploadFile(MultipartFile uploadFile) throws Exception {
        // The returned key is discarded; the call only resolves the current user.
        TokenUtil.getCurrentUserKey();
        if (uploadFile.isEmpty()) {
            log.warn("The import file is empty.");
            throw new Exception("The import file is empty");
        }
        // In the Ali cloud environment the client's file name is passed through
        // SecurityUtil.pathFilter before use; elsewhere it is used as given.
        final String originalFileName = RuntimeEvaluator.isInAliCloudEnv() ? SecurityUtil.pathFilter(
                uploadFile.getOriginalFilename()) : uploadFile.getOriginalFilename();
        // A millisecond prefix keeps names apart, e.g. "data.csv" becomes "<millis>-data.csv".
        String tempFile = System.currentTimeMillis() + "-" + originalFileName;
        String tempDir = ConfOptions.UPLOAD_FILE_DIR.value();
        //Ali Security checking
        if (RuntimeEvaluator.isInAliCloudEnv() && AliSecurityUtil.filePathContainsTwoConsecutiveDots(tempDir)) {
            log.error("uploadFile tempDir don't satisfy Ali security demand. tempDir:{}", tempDir);
            throw new RuntimeException("uploadFile tempDir don't satisfy Ali security demand.");
        }
        // mkdir creates only the last path level and its result is ignored, so the parent of the
        // upload directory must already exist.
        File folder = new File(tempDir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // Rejects names that normalize outside the upload directory, such as "../x.csv", before
        // anything is written.
        checkPathInUploadDir(tempDir, tempFile);
        String tempFilePath = tempDir + File.separator + tempFile;
        //Ali Security checking
        if (RuntimeEvaluator.isInAliCloudEnv() && AliSecurityUtil.filePathContainsTwoConsecutiveDots(tempFilePath)) {
            log.error("uploadFile tempFilePath don't satisfy Ali security demand. tempFilePath:{}", tempFilePath);
            throw new RuntimeException("uploadFile tempFilePath don't satisfy Ali security demand.");
        }
        File file = new File(tempFilePath);
        //阿里云临时文件大小按照100MB来安全测试检查
        if (RuntimeEvaluator.isInAliCloudEnv() && uploadFile.getSize() > 100 * 1024 * 1024) {
            log.error("uploadFile tempFile size don't satisfy Ali security demand. tempFilePath:{}", tempFilePath);
            throw new RuntimeException("uploadFile tempFile size don't satisfy Ali security demand.");
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // The whole upload is read into memory with getBytes and written in one call.
            fileOutputStream.write(uploadFile.getBytes());
            log.debug("write upload file to temp file success");
        } catch (Exception e) {
            log.error("Write upload file to temp file error", e);
            throw e;
        } finally {
            try {
                fileOutputStream.close();
            } catch (Exception e) {
                log.error("Close file error", e);
            }
        }
        // Returns the bare file name, not the full path; dataImportForTable rebuilds the path from
        // the same configured directory.
        return tempFile;
    }

    /**
     * Loads a previously uploaded file into a table, using the front-end address, HTTP port and
     * cached password of the caller's space connection, and returns true when no step throws.
     */
    @Override
    public Boolean dataImportForTable(TableDataImportRequest request) throws Exception {
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        ConnectionKey connKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        String feAddress = connKey.getAddress();
        int feHttpPort = connKey.getHttpPort();
        String password = userSpaceManager.getPasswordCache(userKey);
        boolean isCloudEnv = ConfOptions.SPACE_TYPE.value().isCloudFamily();

        String tempFile;
        boolean isInAliCloudEnv = RuntimeEvaluator.isInAliCloudEnv();
        // Both branches build the file path from the upload directory and fileTempName; the Ali
        // cloud branch checks and filters its inputs first, and the other branch checks the name
        // with checkPathInUploadDir.
        if (isInAliCloudEnv) {
            securityDetectionForTableDataImport(request,userKey,feAddress,String.valueOf(feHttpPort));
            final String fileTempName = SecurityUtil.pathFilter(request.getFileTempName());
            Path filePath = Paths.get(ConfOptions.UPLOAD_FILE_DIR.value(), fileTempName);
            tempFile = filePath.toString();
            if (AliSecurityUtil.filePathContainsTwoConsecutiveDots(tempFile)) {
                log.error("dataImportForTable tempFile don't satisfy Ali security demand. tempFile:{}", tempFile);
                throw new Exception("dataImportForTable tempFile don't satisfy Ali security demand.");
            }
        } else {
            final String fileTempName = request.getFileTempName();
            checkPathInUploadDir(ConfOptions.UPLOAD_FILE_DIR.value(), fileTempName);
            tempFile = Paths.get(ConfOptions.UPLOAD_FILE_DIR.value(), fileTempName).toString();
        }

        boolean shouldUseStreamLoad;
        // A JDBC connection is opened only to choose the load method and is closed by
        // try-with-resources before any data moves.
        try (JdbcOpConnection conn = dorisJdbcOpProxy.connect(userKey)) {
            boolean isCloudConnect = clusterVersionComponent.isSelectDBCloudConnection(conn);
            // A desktop-type space connected to a cloud cluster never uses stream load, whatever
            // the cluster version.
            if (SpaceTypeEnum.Desktop.equals(ConfOptions.SPACE_TYPE.value()) && isCloudConnect) {
                // local desktop env can't use stream load to connect cloud env (self check)
                shouldUseStreamLoad = false;
            } else {
                // The minimum version for stream load depends on whether the connection is a cloud
                // one; at or above it, stream load is chosen.
                String supportStreamLoadVer = isCloudConnect ? ClusterVersionComponent.SELECTDB_CLOUD_STREAM_LOAD_SUPPORT_VERSION
                        : ClusterVersionComponent.DORIS_STREAM_LOAD_SUPPORT_VERSION;
                shouldUseStreamLoad = clusterVersionComponent.isCurClusterVerGreaterThanEqual(conn,
                        supportStreamLoadVer);
            }
        }
        if (shouldUseStreamLoad) {
            // In the Ali cloud environment the database and table names are passed through
            // SecurityUtil.pathFilter before they go into the stream-load request.
            String database = isInAliCloudEnv ?
                    SecurityUtil.pathFilter(request.getSqlDatabase()) : request.getSqlDatabase();
            String table = isInAliCloudEnv ?
                    SecurityUtil.pathFilter(request.getTable()) : request.getTable();
            streamLoadProxy.streamLoad(new StreamLoadProxy.StreamLoadParam()
                    .database(database)
                    .table(table)
                    .filePath(tempFile)
                    .columnSeparator(request.getColumnSeparator())
                    .feHost(feAddress)
                    .feHttpPort(feHttpPort)
                    .userName(userKey.getUserName())
                    .password(password)
            );
        } else {
            // Fallback path: the file is first uploaded to the internal stage, then copyQuery
            // loads it into the table; cloud-family spaces use the fixed port 8080 instead of the
            // connection's HTTP port.
            internalStageProxy.copyUpload(new InternalStageProxy.CopyUploadParam()
                    .localFile(tempFile)
                    .userName(userKey.getUserName())
                    .password(password)
                    .feHost(feAddress)
                    .feHttpPort(isCloudEnv ? 8080 : feHttpPort));
            // execute copy query
            internalStageProxy.copyQuery(tempFile, request, userKey);
        }
        return true;
    }

    /**
     * Security check
     * @param request user input of TableDataImportRequest.
     * @param userKey UserSpaceUserKey. To be checked for Alibaba security demand.
     * @param address to be checked for Alibaba security demand.
     * @param httpPort to be checked for Alibaba security demand.
     */
    private void securityDetectionForTableDataImport(TableDataImportRequest request,
                                                     UserSpaceUserKey userKey, String address,
                                                     String httpPort) {

        // Each of the eight values, including the address and the port as text, must come back
        // unchanged from trimCmdwithCh, or the whole check fails; all eight must be non-null,
        // since equals is called on each.
        boolean satisfyAliSecurityDemand = request.getFileTempName().equals(AliSecurityUtil
                        .trimCmdwithCh(request.getFileTempName()))
                && request.getFileType().equals(AliSecurityUtil.trimCmdwithCh(request.getFileType()))
                && request.getColumnSeparator().equals(AliSecurityUtil.trimCmdwithCh(request.getColumnSeparator()))
                && request.getSqlDatabase().equals(AliSecurityUtil.trimCmdwithCh(request.getSqlDatabase()))
                && request.getTable().equals(AliSecurityUtil.trimCmdwithCh(request.getTable()))
                && userKey.getUserName().equals(AliSecurityUtil.trimCmdwithCh(userKey.getUserName()))
                && address.equals(AliSecurityUtil.trimCmdwithCh(address))
                && httpPort.equals(AliSecurityUtil.trimCmdwithCh(httpPort));

        if (!satisfyAliSecurityDemand) {
            log.error("dataImportForTable method's input parametes don't satisfy Ali security demand. "
                            + "fileTempName:{}, fileType:{}, columnSeparator:{}, sqlDatabase:{}, table{}, "
                            + "userName:{}, passwd:{}, address:{}", request.getFileTempName(), request.getFileType(),
                    request.getColumnSeparator(), request.getSqlDatabase(), request.getTable(), userKey.getUserName()
                    , httpPort, address);
            throw new RuntimeException("dataImportForTable method's input parametes don't satisfy Ali security demand.");
        }

    }

    /**
     * Resolves fileName against the absolute, normalized base and requires the result to stay
     * strictly inside it; e.g. with base /data/up, "a.csv" gives /data/up/a.csv and passes, "../x"
     * gives /data/x and fails, and "" or "." equal the base and fail.
     */
    private static void checkPathInUploadDir(String baseDir, String fileName) throws Exception {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new ParameterException("Invalid file name.");
        }
    }

    /**
     * Null, zero or negative pages become 1; any positive page passes unchanged.
     */
    private Integer checkCurrentPage(Integer currentPage) {
        return (null == currentPage || 0 >= currentPage) ? 1 : currentPage;
    }

    /**
     * Null, zero or negative sizes become 10, sizes over 100 become 100, others pass, e.g. 0 gives
     * 10, 250 gives 100, 20 gives 20.
     */
    private Integer checkPageSize(Integer pageSize) {
        return (null == pageSize || 0 >= pageSize) ? 10 : (pageSize > MAX_PAGE_SIZE) ? MAX_PAGE_SIZE : pageSize;
    }

    private void checkQueryRequestParams(SqlExecuteRequest request) throws Exception {
        if (StringUtils.isBlank(request.getSqlStatement())) {
            throw new ParameterException("The sql is empty.");
        }
        if (StringUtils.isBlank(request.getSqlDatabase())) {
            throw new ParameterException("The database is empty");
        }
        // The limit range is inclusive, from 0 to 10000, so 10000 passes and 10001 or -1 are
        // rejected.
        if (request.getLimit() < 0 || request.getLimit() > 10000) {
            throw new ParameterException("The query limit out of range.");
        }
    }
}
