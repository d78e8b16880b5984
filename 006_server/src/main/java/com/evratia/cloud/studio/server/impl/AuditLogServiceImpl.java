/*
 * Exposes audit log settings and query history for the caller's own connection, which is opened
 * from the user key in the current token. Every public method opens its connection in
 * try-with-resources and picks a version-specific AuditLogHandler on it. It then hands the same
 * connection to that handler, so the handler is not kept between calls. There are two selectors,
 * and both switch to the internal catalog before probing the cluster. chooseAuditLogHandler
 * decides by cluster kind and version alone. chooseQueryAuditLogHandler also compares audit table
 * freshness on newer SelectDB cloud clusters and serves only the download and retrieve calls.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.api.sqlquery.response.HistoryQueryStatResponse;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ValidAuditLogAccessResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.server.AuditLogService;
import com.evratia.cloud.studio.server.auditlog.AuditLogHandler;
import com.evratia.cloud.studio.server.auditlog.DorisBuildInAuditLogHandler;
import com.evratia.cloud.studio.server.auditlog.DorisExternalAuditLogHandler;
import com.evratia.cloud.studio.server.auditlog.Selectdb3xxAuditLogHandler;
import com.evratia.cloud.studio.server.auditlog.Selectdb4xxAuditLogHandler;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuditLogServiceImpl implements AuditLogService {

    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Autowired
    private ClusterVersionComponent versionComp;

    /**
     * Handler for SelectDB cloud clusters at or above SELECTDB_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION;
     * the 3xx handler covers older SelectDB cloud clusters.
     */
    @Autowired
    @Qualifier("selectdb4xxAuditLogHandler")
    private Selectdb4xxAuditLogHandler selectdb4xxHandler;

    @Autowired
    private Selectdb3xxAuditLogHandler selectdb3xxHandler;

    /**
     * Handler for non-SelectDB clusters at or above DORIS_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION; the
     * external handler covers older ones.
     */
    @Autowired
    @Qualifier("dorisBuildInAuditLogHandler")
    private DorisBuildInAuditLogHandler buildInAuditLogHandler;

    @Autowired
    private DorisExternalAuditLogHandler externalAuditLogHandler;

    /**
     * Picks a handler from two facts. A SelectDB cloud cluster gets the 4xx handler if its version
     * meets the SelectDB threshold, else the 3xx handler. Any other cluster gets the built-in
     * handler if it meets the Doris threshold, else the external handler. Exceptions from the
     * version probes propagate to the caller.
     */
    private AuditLogHandler chooseAuditLogHandler(JdbcOpConnection conn) throws Exception {
        // The catalog is switched first because the handler later runs its statements on this same
        // connection, after the version probes.
        jdbcOpProxy.switchInternalCatalog(conn);
        boolean isSelectDBCloud = versionComp.isSelectDBCloudConnection(conn);
        if (isSelectDBCloud) {
            boolean greaterEqual400 = versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION);
            return greaterEqual400 ? selectdb4xxHandler : selectdb3xxHandler;
        } else {
            boolean greaterEquals210 = versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.DORIS_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION);
            return greaterEquals210 ? buildInAuditLogHandler : externalAuditLogHandler;
        }
    }


    /**
     * Same decision as chooseAuditLogHandler, except that a SelectDB cluster at or above the
     * threshold can still fall back to the 3xx handler when the older audit table holds fresher
     * data.
     */
    private AuditLogHandler chooseQueryAuditLogHandler(JdbcOpConnection conn) throws Exception {
        jdbcOpProxy.switchInternalCatalog(conn);
        boolean isSelectDBCloud = versionComp.isSelectDBCloudConnection(conn);
        if (isSelectDBCloud) {
            boolean greaterEqual400 = versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION);
            if (!greaterEqual400) {
                return selectdb3xxHandler;
            }
            // Prefer whichever audit log table was updated most recently
            Long auditLog4xxLastTs = selectdb4xxHandler.getAuditLogTableLastUpdateTimestamp(conn).orElse(0L);
            Long auditLog3xxLastTs = selectdb3xxHandler.getAuditLogTableLastUpdateTimestamp(conn).orElse(-1L);
            // The defaults decide the empty cases. With neither timestamp present, 0 > -1 picks
            // the 4xx handler. With only 3xx at 1000, 0 > 1000 is false, so 3xx wins. Equal
            // timestamps also pick 3xx, because the test is strictly greater.
            return auditLog4xxLastTs > auditLog3xxLastTs ? selectdb4xxHandler : selectdb3xxHandler;
        } else {
            boolean greaterEquals210 = versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.DORIS_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION);
            return greaterEquals210 ? buildInAuditLogHandler : externalAuditLogHandler;
        }
    }


    @Override
    public ValidAuditLogAccessResponse validAuditAccessible(boolean isEnLang) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // The connection is closed when the handler returns or throws.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return chooseAuditLogHandler(conn).validAuditLogAccessible(conn, isEnLang);
        }
    }

    @Override
    public Boolean switchAuditLog(boolean enable) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return chooseAuditLogHandler(conn).switchAuditLog(conn, enable);
        }
    }

    @Override
    public Boolean clearAuditLog() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // The cloud check runs before any handler is chosen, so the rejection happens without
            // switching catalog or probing versions.
            boolean isSelectDBCloud = versionComp.isSelectDBCloudConnection(conn);
            if (isSelectDBCloud) {
                throw new BusinessException("The clear audit log operation is not supported yet");
            }
            return chooseAuditLogHandler(conn).clearAuditLog(conn);
        }
    }

    @Override
    public AuditLogInfoResponse getAuditLogInfo() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return chooseAuditLogHandler(conn).getAuditLogInfo(conn);
        }
    }

    @Override
    public Boolean saveAuditLogConfig(AuditLogConfigSaveRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            boolean isSelectDBCloud = versionComp.isSelectDBCloudConnection(conn);
            // Only a non-null retain days value is rejected on SelectDB cloud; a request that
            // leaves it null still reaches the handler.
            if (isSelectDBCloud && request.getRetainDays() != null) {
                throw new BusinessException("The modify audit log retain days operation is not supported yet");
            }
            return chooseAuditLogHandler(conn).saveAuditLogConfig(conn, request);
        }
    }

    @Override
    public QueryListResponse getHistoryQuery(HistoryQueryRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return chooseAuditLogHandler(conn).getHistoryQuery(conn, request);
        } catch (Exception e) {
            log.error("Get history query error.", e);
            throw e;
        }
    }

    @Override
    public void downloadHistoryQuery(RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // The freshness-aware selector is used here, so on newer SelectDB clusters the
            // download may read a different audit table than getHistoryQuery does.
            chooseQueryAuditLogHandler(conn).downloadHistoryQuery(conn, request, response);
        }
    }

    @Override
    public PageDTO<QueryInfo> retrieveHistoryQuery(RetrieveHistoryQueryRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return chooseQueryAuditLogHandler(conn).retrieveHistoryQuery(conn, request);
        }
    }


    @Override
    public HistoryQueryStatResponse getHistoryQueryStat() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // Statistics use the plain selector, like getHistoryQuery, not the freshness-aware one
            // used for retrieval.
            return chooseAuditLogHandler(conn).getHistoryQueryStat(conn);
        }
    }

}
