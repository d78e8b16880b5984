package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.model.DorisHttpResponse;
import com.evratia.cloud.studio.common.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * URL, auth headers and response envelope handling shared by the Doris FE REST proxies.
 */
public abstract class AbstractHttpProxy implements HttpProxy {
    private static final int DORIS_SUCCESS_CODE = 0;
    private static final int MAX_ERROR_DATA_LENGTH = 2000;

    /**
     * For example "http://10.0.0.1:8030"; callers append the path.
     */
    protected String getHostUrl(ConnectionKey connectionKey) {
        // Always plain http; connectionKey must hold a bare address and an HTTP port.
        return "http://" + connectionKey.getAddress() + ":" + connectionKey.getHttpPort();
    }

    /**
     * A new map is built on every call, so callers may add or replace entries.
     */
    protected Map<String, String> getHeaders(String userName, String password) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", HttpUtil.basicAuthHeader(userName, password));
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Parses the FE envelope; any code other than 0 throws with "Doris api error" and the FE's msg
     * and data (Doris puts details such as "query id .. not found." in data).
     */
    protected DorisHttpResponse getResponse(String rawBody) {
        // An empty body parses to null; malformed JSON throws fastjson's JSONException, not
        // BusinessException.
        DorisHttpResponse response = JSON.parseObject(rawBody, DorisHttpResponse.class);
        if (response == null) {
            throw new BusinessException("Doris api error, empty response");
        }
        // code is a primitive int, so a reply without a code field parses as 0 and passes as
        // success.
        if (response.getCode() != DORIS_SUCCESS_CODE) {
            throw new BusinessException(String.format("Doris api error, code: %d, msg: %s, data: %s",
                    response.getCode(), response.getMsg(),
                    StringUtils.abbreviate(response.getData(), MAX_ERROR_DATA_LENGTH)));
        }
        return response;
    }
}
