/*
 * Moves a local file into a table in two steps. First, copyUpload PUTs the file over HTTP to the
 * frontend's copy upload endpoint under a staged name. Then copyQuery runs a COPY INTO statement
 * over JDBC that loads that staged name into the requested database and table. Both steps derive
 * the staged name through getSelectdbStudioPath, so they refer to the same file only when given
 * the same local path. A failure in either step raises a BusinessException that joins the
 * localized data-import error with the server's message.
 */
package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.api.sqlquery.request.TableDataImportRequest;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.common.porxy.model.DorisHttpResponse;
import com.evratia.cloud.studio.common.porxy.model.SelectdbCopyQueryProperties;
import com.evratia.cloud.studio.common.rest.MessageReturnKey;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.sqls.IntegrationSql;
import com.evratia.cloud.studio.common.utils.HttpUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternalStageProxy {
    private static final Logger log = LoggerFactory.getLogger(InternalStageProxy.class);
    private static final String SELECTDB_STUDIO_PATH = "selectdb-studio";
    public static final int FE_COPY_INTO_PORT = 8080;

    /**
     * Only this exact state in the COPY result row counts as a successful load; any other value,
     * including null, raises an error.
     */
    private static final String COPY_QUERY_STATE_SUCCESS = "FINISHED";

    @Autowired
    private MessageSourceHandler messageSourceHandler;
    @Autowired
    private HttpClientPoolManager clientPoolManager;

    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Data
    @Accessors(fluent = true)
    @EqualsAndHashCode
    @ToString
    public static class CopyUploadParam {
        private String localFile;
        private String userName;
        private String password;
        private String feHost;
        private int feHttpPort;
    }

    public void copyUpload(CopyUploadParam param) throws Exception {
        // Plain HTTP to the frontend host and HTTP port from the parameter, authenticated with
        // basic auth built from the same user name and password.
        String reqUrl = String.format("http://%s:%s/copy/upload", param.feHost, param.feHttpPort);
        String fileName = getSelectdbStudioPath(param.localFile);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", HttpUtil.basicAuthHeader(param.userName, param.password));
        headers.put("filename", fileName);
        String result = clientPoolManager.doPutFile(reqUrl, headers, new File(param.localFile));
        // An empty response body means success; any non-empty body is parsed as a JSON error
        // response, and its msg is shown to the user.
        if (StringUtils.isEmpty(result)) {
            log.info("copy upload file {} success.", param.localFile);
        } else {
            log.error("copy upload file {} error {}.", param.localFile, result);
            DorisHttpResponse response = JSON.parseObject(result, DorisHttpResponse.class);
            throw new BusinessException(messageSourceHandler.getMessage(MessageReturnKey.DATA_IMPORT_ERROR) + ":" + response.getMsg());
        }
    }

    public void copyQuery(String localFile, TableDataImportRequest request, UserSpaceUserKey userKey) throws Exception {
        String fileName = getSelectdbStudioPath(localFile);
        SelectdbCopyQueryProperties queryProps = new SelectdbCopyQueryProperties();
        queryProps.setFileType(request.getFileType());
        queryProps.setColumnSeparator(request.getColumnSeparator());
        // Set to non-async; the state column of the first returned row is what decides success
        // below.
        queryProps.setCopyAsync("false");
        String copySql = IntegrationSql.baseCopyInto(request.getSqlDatabase(), request.getTable(), fileName, queryProps.toString());
        // The connection is closed when the block ends. Catalog and database are set first so that
        // the COPY INTO runs against the internal catalog and the request's database and cluster.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchCatalog(conn, Constants.INTERNAL_CATALOG);
            jdbcOpProxy.useDatabase(conn, request.getSqlDatabase(), request.getCluster());
            JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, copySql);
            // Only the first result row is read; its state, msg, id and type columns describe the
            // outcome.
            JdbcOpResultSet.Row row = rs.getFirstRow().get();
            String state = row.typedGet("state", String.class);
            if (!COPY_QUERY_STATE_SUCCESS.equals(state)) {
                String msg = row.typedGet("msg", String.class);
                String id = row.typedGet("id", String.class);
                String type = row.typedGet("type", String.class);
                log.error("copy query file {} error,  id={}, type={}, msg={}.", localFile, id, type, msg);
                throw new BusinessException(messageSourceHandler.getMessage(MessageReturnKey.DATA_IMPORT_ERROR) + ":" + msg);
            }
            log.info("copy query file {} success.", localFile);
        }
    }

    /**
     * Desktop spaces keep only the file name after a hyphen, so /tmp/a.csv becomes
     * selectdb-studio-a.csv. Other spaces append the whole path with no separator, giving
     * selectdb-studio/tmp/a.csv.
     */
    public String getSelectdbStudioPath(String localFile) {
        if (SpaceTypeEnum.Desktop == ConfOptions.SPACE_TYPE.value()) {
            String fName = Paths.get(localFile).getFileName().toString();
            return SELECTDB_STUDIO_PATH + "-" + fName;
        } else {
            return SELECTDB_STUDIO_PATH + localFile;
        }
    }
}
