/*
 * Finds a reachable FE address for a warehouse by calling the cloud manager's list-fe-nodes API,
 * then returns its connection details. The configured token is Base64-decoded and split into an
 * access key and a secret. The secret signs a canonical form of the request with HMAC-SHA256. The
 * FE private IPs from the response are registered with CloudFeConnectManager, which then picks one
 * that passes a JDBC check. If the primary HTTP GET throws, the same request is sent once through
 * the fallback client.
 */
package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.aliyun.securitysdk.util.crypto.Base64;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.CloudFeConnectManager;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.common.porxy.model.CloudManagerListFeNodesResponse;
import com.evratia.cloud.studio.common.porxy.model.CloudManagerResponse;
import com.evratia.cloud.studio.common.utils.UuidUtil;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 解析saas的阿里云管控台的响应
 */
@Component
public class SaasCloudManagerProxy implements CloudManagerProxy {

    private static final Logger log = LoggerFactory.getLogger(SaasCloudManagerProxy.class);

    @Autowired
    private HttpClientPoolManager clientPoolManager;
    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;

    /**
     * Every returned key gets these fixed ports, whichever FE address is chosen.
     */
    private static final int DEFAULT_FE_HTTP_PORT = 8030;
    private static final int DEFAULT_FE_JDBC_PORT = 9030;

    @Override
    public ConnectionKey getConnectionKey(String warehouseId, String jdbcUsername, String jdbcPassword) throws Exception {
        // 将 AK SK 放到 TOKEN 里面
        Pair<String, String> akSk = parseAkSk(ConfOptions.CLOUD_MANAGER_TOKEN.value());
        // The left part (the first 24 decoded characters) goes out as a header. The right part is
        // used only as the HMAC key and is never sent.
        String hdrAccessKey = akSk.getLeft();
        String hdrAgentId = ConfOptions.CLOUD_MANAGER_AGENT_ID.value();

        // A new request id and timestamp are made on each call. Both are signed, so the headers
        // must carry exactly these values or the signature will not match.
        String hdrRequestId = UuidUtil.newUuid();
        String hdrTenantVpcId = ConfOptions.CLOUD_MANAGER_VPC_ID.value();
        String hdrTimestamp = String.valueOf(System.currentTimeMillis());
        // The endpoint is passed as the signed host, and the same value builds the URL below, so
        // the signed host line matches the host actually requested.
        String hdrSignature = calSignature(hdrAccessKey, hdrAgentId, hdrRequestId, hdrTenantVpcId, hdrTimestamp,
                ConfOptions.CLOUD_MANAGER_ENDPOINT.value(), warehouseId, akSk.getRight());

        // The path and query must match the first three lines of the canonical request built in
        // calSignature.
        String url = String.format("http://%s/openapi/v1/resource/list-fe-nodes?warehouseId=%s",
                ConfOptions.CLOUD_MANAGER_ENDPOINT.value(), warehouseId);

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Sdb-Request-Id", hdrRequestId);
        headers.put("X-Sdb-Access-Key", hdrAccessKey);
        headers.put("X-Sdb-Tenant-Vpc-Id", hdrTenantVpcId);
        headers.put("X-Sdb-Signature", hdrSignature);
        headers.put("X-Sdb-Timestamp", hdrTimestamp);
        headers.put("X-Sdb-Agent-Id", hdrAgentId);

        String rawRsp;
        log.info("send cloud manager server api request , url={}, headers={}", url, headerLogStr(headers));
        try {
            // If this throws, the identical URL and headers, including the same signature and
            // timestamp, are retried through fallbackDoGet. An exception from the fallback
            // propagates to the caller.
            rawRsp = clientPoolManager.doGet(url, headers);
        } catch (Exception e) {
            log.warn("request cloud manager server api fail, fallback request, url={}, headers={}, error={}", url, headerLogStr(headers), e.getMessage());
            rawRsp = clientPoolManager.fallbackDoGet(url, headers);
        }
        // A bad response or a code other than 1 throws here, before the manager's FE list is
        // changed.
        List<String> feIps = extractFeIpsFromRawResponse(rawRsp);
        ConnectionKey connectionKey = new ConnectionKey();
        // The list is stored first because the pick below works from the list held for this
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
        connectionKey.setHttpPort(DEFAULT_FE_HTTP_PORT);
        connectionKey.setJdbcPort(DEFAULT_FE_JDBC_PORT);
        return connectionKey;
    }

    /**
     * The decoded token must be longer than 24 characters, so the secret is never empty. For
     * example, 40 decoded characters give a 24-character access key and a 16-character secret,
     * while exactly 24 characters are rejected.
     */
    public Pair<String, String> parseAkSk(String token) throws Exception {
        String decodedToken = Base64.decode(token);
        if (decodedToken.length() <= 24) {
            throw new Exception("Invalid CLOUD_MANAGER_TOKEN value");
        }
        String ak = decodedToken.substring(0, 24);
        String sk = decodedToken.substring(24);
        return Pair.of(ak, sk);
    }

    public String calSignature(String accessKey, String agentId, String requestId, String vpcId, String timeStamp, String host, String warehouseId, String sk) throws NoSuchAlgorithmException, InvalidKeyException {
        // 编写签名内容
        String canonicalReq = "GET\n"
                + "/openapi/v1/resource/list-fe-nodes\n"
                + "warehouseId=" + warehouseId + "\n"
                + "host:" + host.replace(":", "%3A") + "\n"
                + "x-sdb-access-key:" + accessKey + "\n"
                + "x-sdb-agent-id:" + agentId + "\n"
                + "x-sdb-request-id:" + requestId + "\n"
                + "x-sdb-tenant-vpc-id:" + vpcId + "\n"
                + "x-sdb-timestamp:" + timeStamp;

        // 计算HMAC值
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        hmacSha256.init(secretKeySpec);
        byte[] rawHmac = hmacSha256.doFinal(canonicalReq.getBytes(StandardCharsets.UTF_8));

        // 进行Base64编码
        return Base64.encode(rawHmac);
    }

    private String headerLogStr(Map<String, String> headers) {
        // Entries come out in HashMap iteration order, so the order in the log can differ from the
        // order they were put in.
        String content = headers.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
        return "{" + content + "}";
    }

    /**
     * The response is parsed twice, because its data field is itself a JSON string holding the
     * node list. A missing or empty node list yields an empty list rather than an error. Nodes are
     * kept only when isDeleted is 0, the role is FE_MASTER, FE_OBSERVER or FE_FOLLOWER, and the
     * private IP is non-empty.
     */
    public List<String> extractFeIpsFromRawResponse(String rawRsp) throws Exception {
        try {
            CloudManagerResponse response = JSON.parseObject(rawRsp, CloudManagerResponse.class);
            if (response.getCode() == null || response.getCode() != 1 || response.getData() == null) {
                throw new Exception("response code is not 1");
            }

            CloudManagerListFeNodesResponse nodeInfos = JSON.parseObject(response.getData(), CloudManagerListFeNodesResponse.class);
            if (nodeInfos == null || nodeInfos.getNodeInfoDTOList() == null || nodeInfos.getNodeInfoDTOList().isEmpty()) {
                return new ArrayList<>();
            }
            return nodeInfos.getNodeInfoDTOList().stream()
                    .filter(e -> e.getIsDeleted() == 0)
                    .filter(e -> "FE_MASTER".equals(e.getFeRole()) || "FE_OBSERVER".equals(e.getFeRole())
                            || "FE_FOLLOWER".equals(e.getFeRole()))
                    .map(CloudManagerListFeNodesResponse.NodeInfoDTO::getPrivateIp)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Throwable e) {
            // The exception thrown above for a bad code is also caught here, so every failure logs
            // the raw response before being rethrown unchanged.
            log.error("get fe cluster from cloud manager api error: {} ", rawRsp, e);
            throw e;
        }
    }

}
