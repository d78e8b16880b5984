/*
 * Fetches query-profile data for a user from the cluster's HTTP REST endpoints. getProfileInfo
 * opens a JDBC connection only to check the cluster type and version, then picks one of two fetch
 * paths. The old path asks the frontend the user is routed to first, then tries each other
 * frontend in turn until one returns usable data. The other public methods each send one GET to a
 * path built from their arguments and return the raw body, except getProfileFragments, which maps
 * a JSON array into DTOs.
 */
package com.evratia.cloud.studio.server.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.api.sqlquery.DorisProfileInfo;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentsResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ProfileFragmentInfoDTO;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.DorisHttpProxy;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.model.DorisHttpResponse;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;

import io.vavr.CheckedFunction0;
import io.vavr.Function1;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpSqlExecteComponent {
    private static final Logger log = LoggerFactory.getLogger(HttpSqlExecteComponent.class);

    @Autowired
    private DorisHttpProxy httpProxy;
    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Autowired
    private ClusterLayoutComponent clusterLayoutComp;

    @Autowired
    private UserSpaceManager userSpaceManager;

    @Autowired
    private ClusterVersionComponent clusterVersionComponent;

    public DorisProfileInfo getProfileInfo(UserSpaceUserKey userKey, String queryId) throws Exception {
        boolean shouldUseNewApi = false;
        // The connection is closed by try-with-resources before any HTTP request is made; the new
        // API is used only when both the cloud-connection check and the version check pass, and
        // the old API in every other case.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            if (clusterVersionComponent.isSelectDBCloudConnection(conn)
                    && clusterVersionComponent.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_4_0_0)) {
                shouldUseNewApi = true;
            }
        }
        if (shouldUseNewApi) {
            return fetchProfileViaNewApi(userKey, queryId);
        } else {
            return fetchProfileViaOldApi(userKey, queryId);
        }
    }

    /**
     * 通过新 API `/rest/v2/manager/query/profile/text/{queryId}` 获取 profile 信息
     */
    private DorisProfileInfo fetchProfileViaNewApi(UserSpaceUserKey userKey, String queryId) throws Exception {
        String profileUrl = String.format("/rest/v2/manager/query/profile/text/%s?is_all_node=true", queryId);

        DorisHttpResponse resp;
        try {
            resp = httpProxy.doGet(userKey, profileUrl);
        } catch (Exception e) {
            // HTTP 请求异常，数据问题或者不存在
            log.error("Get query profile ({}) error via {}, user[userSpaceId={}, userName={}]",
                    queryId, profileUrl, userKey.getUserSpaceId(), userKey.getUserName(), e);
            // Any failure is logged with the user identity and rethrown as a BusinessException
            // that carries only the message; unlike the old path, no other frontend is tried.
            throw new BusinessException(e.getMessage());
        }

        String rawProfile = resp.getData();
        // The body is parsed directly, without a blank check like the one in the old path.
        return JSON.parseObject(rawProfile, DorisProfileInfo.class);
    }

    /**
     * 通过旧 API `/api/profile?query_id={queryId}` 获取 profile 信息
     */
    private DorisProfileInfo fetchProfileViaOldApi(UserSpaceUserKey userKey, String queryId) throws Exception {
        String profileUrl = "/api/profile?query_id=" + queryId;

        // Holds the message of the most recent failed request across all attempts, so the final
        // exception reports the last error seen; it keeps its initial value if no request threw.
        AtomicReference<String> errMsg = new AtomicReference<>("");
        // Runs one request and returns its body. On failure whose message contains both "Doris api
        // error" and "not found" (ignoring case), the message itself is returned as data so the
        // not-found check below sees a string rather than null. Any other failure is logged and
        // yields null.
        Function1<CheckedFunction0<DorisHttpResponse>, String> safeReqHttp = reqFc -> Try.of(reqFc)
                .map(DorisHttpResponse::getData)
                .getOrElseGet(e -> {
                    if (ExceptionUtil.messageContainsAllIgnoreCase(e, "Doris api error", "not found")) {
                        errMsg.set(e.getMessage());
                        return e.getMessage();
                    }

                    log.error("Get query profile ({}) error, user[userSpaceId={}, userName={}]",
                            queryId, userKey.getUserSpaceId(), userKey.getUserName(), e);
                    errMsg.set(e.getMessage());
                    return null;
                });


        // 尝试直接请求 profile 接口
        Function<String, Boolean> isProfileNotFound = data -> StringUtils.isEmpty(data) || data.contains("not found");
        // The first attempt goes through the user's default routing. A null, empty or "not found"
        // result switches to the fallback over the other frontends.
        String rspData = safeReqHttp.apply(() -> httpProxy.doGet(userKey, profileUrl));
        String finalRspData = null;
        if (isProfileNotFound.apply(rspData)) {
            // 当前 FE 未找到 profile，转向其他 FE 节点查询
            log.info("Fallback request profile info to other FE for user[userSpaceId={}, userName={}]",
                    userKey.getUserSpaceId(), userKey.getUserName());
            List<ClusterLayoutComponent.FeInfo> feInfos;
            try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
                feInfos = clusterLayoutComp.fetchClusterFEs(conn);
                ConnectionKey connKey = conn.connKey();
                // 排除已经轮询过的
                feInfos = feInfos.stream().filter(ip -> !ip.host().equals(connKey.getAddress())
                        || !ip.jdbcPort().equals(connKey.getJdbcPort())
                        || !ip.httpPort().equals(connKey.getHttpPort())).collect(Collectors.toList());
            }
            log.info("Collect fallback FE list({}) for user[userSpaceId={}, userName={}]",
                    feInfos.stream().map(ClusterLayoutComponent.FeInfo::toString).collect(Collectors.joining(", ")),
                    userKey.getUserSpaceId(), userKey.getUserName());

            // 轮询其余 FE 节点，查询 profile 信息
            String userName = userKey.getUserName();
            // Fallback requests use explicit credentials and an absolute URL rather than the
            // userKey routing, so the cached password is needed here.
            String password = userSpaceManager.getPasswordCache(userKey);
            for (ClusterLayoutComponent.FeInfo feInfo : feInfos) {
                String rawUrl = String.format("http://%s:%d%s", feInfo.host(), feInfo.httpPort(), profileUrl);
                log.info("Fallback request profile info to {} for user[, userName={}]",
                        rawUrl, userName);
                String rspData2 = safeReqHttp.apply(() -> httpProxy
                        .doGet(userKey.getUserSpaceId(), userName, password, rawUrl));
                // The first frontend with usable data wins and the loop stops. If the filtered
                // list is empty or every frontend fails, finalRspData stays null.
                if (!isProfileNotFound.apply(rspData2)) {
                    finalRspData = rspData2;
                    break;
                }
            }
        } else {
            // 直接拿到 profile
            finalRspData = rspData;
        }

        // Null here means no attempt produced a profile, so the error carries the last recorded
        // request error message.
        if (finalRspData == null) {
            log.error("Get query profile ({}) error, " +
                            "the profile does not exist or has expired, user[userSpaceId={}, userName={}]",
                    queryId, userKey.getUserSpaceId(), userKey.getUserName());
            throw new BusinessException(errMsg.get());
        }

        return JSON.parseObject(finalRspData, DorisProfileInfo.class);
    }

    public String getProfileGraph(UserSpaceUserKey userKey, String queryId) throws Exception {
        String graphUrl = "/rest/v2/manager/query/profile/json/" + queryId;
        // Exceptions from the proxy propagate unchanged; the body is returned as-is.
        DorisHttpResponse httpResponse = httpProxy.doGet(userKey, graphUrl);
        return httpResponse.getData();
    }

    public String getQueryId(UserSpaceUserKey userKey, String traceId) throws Exception {
        String queryUrl = "/rest/v2/manager/query/trace_id/" + traceId;
        // The trace id is appended to the path as given, and the response body is returned
        // unparsed.
        DorisHttpResponse httpResponse = httpProxy.doGet(userKey, queryUrl);
        return httpResponse.getData();
    }

    public String getProfileInstanceInfo(UserSpaceUserKey userKey, String queryId, String fragmentId, String instanceId) throws Exception {
        // The fragment and instance ids are concatenated into the query string without encoding.
        String instanceUrl = "/rest/v2/manager/query/profile/json/" + queryId + "?fragment_id=" + fragmentId + "&instance_id=" + instanceId;
        DorisHttpResponse httpResponse = httpProxy.doGet(userKey, instanceUrl);
        return httpResponse.getData();
    }

    public GetProfileFragmentsResponse getProfileFragments(UserSpaceUserKey userKey, String queryId) throws Exception {
        String fragmentUrl = "/rest/v2/manager/query/profile/fragments/" + queryId;
        DorisHttpResponse httpResponse = httpProxy.doGet(userKey, fragmentUrl);
        // A blank body gives null rather than an empty response, so callers must handle null.
        if (StringUtils.isNotBlank(httpResponse.getData())) {
            GetProfileFragmentsResponse response = new GetProfileFragmentsResponse();
            JSONArray array = JSON.parseArray(httpResponse.getData());
            List<ProfileFragmentInfoDTO> fragmentInfos = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String fragmentId = object.getString("fragment_id");
                String time = object.getString("time");
                // Instance ids come from the keys of the "instance_id" object; its values are not
                // kept.
                Set<String> instanceIds = object.getJSONObject("instance_id").keySet();
                ProfileFragmentInfoDTO dto = new ProfileFragmentInfoDTO();
                dto.setTime(time);
                dto.setFragmentId(fragmentId);
                dto.setInstanceIds(instanceIds);
                fragmentInfos.add(dto);
            }
            response.setFragmentInfos(fragmentInfos);
            return response;
        }
        return null;
    }
}
