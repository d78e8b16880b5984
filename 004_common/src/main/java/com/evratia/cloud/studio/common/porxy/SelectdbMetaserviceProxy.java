/*
 * Finds a reachable FE address for a warehouse from the metaservice get_instance API and returns
 * it with the warehouse's name, RAM and IAM users and its first object-storage entry. IPs from
 * every node of the SQL-type clusters are registered with CloudFeConnectManager, which picks one
 * that passes a JDBC check. If the response code is not "OK", the method throws with the
 * response's message. The HTTP GET retries once through the fallback client when the primary call
 * throws.
 */
package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.CloudFeConnectManager;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.common.porxy.model.MetaserviceResponse;
import com.evratia.cloud.studio.common.porxy.model.SelectdbClusterInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbWarehouseInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelectdbMetaserviceProxy implements MetaserviceProxy {

    private static final Logger log = LoggerFactory.getLogger(SelectdbMetaserviceProxy.class);

    // MetaService API
    private static final String RESERVED_FE_CLUSTER_NAME = "RESERVED_CLUSTER_NAME_FOR_SQL_SERVER";
    private static final String RESERVED_FE_CLUSTER_ID = "RESERVED_CLUSTER_ID_FOR_SQL_SERVER";
    // 响应code字段
    private static final String OK_CODE = "OK";
    private static final String FE_MASTER_ROLE = "FE_MASTER";
    private static final String FE_OBSERVER_ROLE = "FE_OBSERVER";
    private static final String FE_CLUSTER_TYPE = "SQL";
    private static final String BE_CLUSTER_TYPE = "COMPUTE";
    /**
     * Fixed ports applied to whichever FE address is chosen.
     */
    private static final int FE_HTTP_PORT = 8030;
    private static final int FE_JDBC_PORT = 9030;

    @Autowired
    private HttpClientPoolManager clientPoolManager;
    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;

    @Override
    public ConnectionKey getConnectionKey(String warehouseId, String jdbcUsername, String jdbcPassword) throws Exception {
        ConnectionKey connectionKey = new ConnectionKey();

        MetaserviceResponse response = getWarehouseInfoResponse(warehouseId);
        // A null code does not equal "OK", so it also leads to the error branch.
        if (OK_CODE.equals(response.getCode())) {
            // The result field is a JSON string, parsed a second time into the warehouse info.
            SelectdbWarehouseInfo warehouseInfo = JSON.parseObject(response.getResult(), SelectdbWarehouseInfo.class);


            connectionKey.setWarehouseName(warehouseInfo.getName());
            connectionKey.setRamUser(warehouseInfo.getRamUser());
            connectionKey.setIamUser(warehouseInfo.getIamUser());

            // Only the first object-info entry is used; when there are none, objectInfo is left
            // unset.
            if (!CollectionUtils.isEmpty(warehouseInfo.getObjInfo())) {
                connectionKey.setObjectInfo(warehouseInfo.getObjInfo().get(0));
            }

            // Only clusters of type "SQL" contribute, and every node in them is taken with no role
            // filter; COMPUTE clusters are skipped.
            List<String> feIps = warehouseInfo.getClusters().stream()
                    .filter(cluster -> FE_CLUSTER_TYPE.equals(cluster.getType()))
                    .flatMap(cluster -> cluster.getNodes().stream())
                    .map(SelectdbClusterInfo.ClusterNode::getIp)
                    .collect(Collectors.toList());
            // With no SQL nodes, this throws before the manager's FE list is updated.
            if (feIps.isEmpty()) {
                throw new Exception("the cluster no have FE");
            }
            // The list must be stored before the pick, which reads the list held for this
            // warehouse id.
            this.cloudFeConnectManager.updateWarehouseFeList(warehouseId, feIps);
            Optional<String> feIp = this.cloudFeConnectManager.pickAvailableFeViaJdbcCheck(warehouseId, jdbcUsername, jdbcPassword);
            if (!feIp.isPresent()) {
                log.error("the cluster no have available FE, warehouseId: {}, all feIp: [{}]", warehouseId, String.join(",", feIps));
                throw new Exception("the cluster no have available FE");
            }
            log.info("choose available feIp({}) from MS, warehouseId: {}, all feIp: [{}]", feIp.get(), warehouseId, String.join(",", feIps));
            connectionKey.setAddress(feIp.get());
            // 暂时写死
            connectionKey.setHttpPort(FE_HTTP_PORT);
            connectionKey.setJdbcPort(FE_JDBC_PORT);
        } else {
            log.error("get cluster from metaservice error {}.", JSON.toJSONString(response));
            throw new Exception("fail to request MS api for warehouseId: " + response.getMsg());
        }
        return connectionKey;
    }

    private MetaserviceResponse getWarehouseInfoResponse(String warehouseId) throws Exception {
        String metaserviceUrl = ConfOptions.METASERVICE_URL.value();
        String metaserviceToken = ConfOptions.METASERVICE_TOKEN.value();
        // The token travels as a query parameter, so a separate URL with the token masked is built
        // for logging.
        String url = "http://" + metaserviceUrl + "/MetaService/http/get_instance?token="
                + metaserviceToken + "&instance_id=" + warehouseId;
        // 日志中隐藏 token
        String logUrl = "http://" + metaserviceUrl + "/MetaService/http/get_instance?token=***"
                + "&instance_id=" + warehouseId;
        log.info("Get url is {}", logUrl);

        Map<String, String> headers = Maps.newHashMap();
        headers.put("Content-Type", "application/json; charset=utf-8");
        String result;
        try {
            result = clientPoolManager.doGet(url, headers);
        } catch (Exception e) {
            log.warn("request meta server api fail, fallback request, url={}, error={}", logUrl, e.getMessage());
            // The fallback gets the same URL and headers. An exception from it propagates to
            // getConnectionKey.
            result = clientPoolManager.fallbackDoGet(url, headers);
        }
        return JSON.parseObject(result, MetaserviceResponse.class);
    }

}
