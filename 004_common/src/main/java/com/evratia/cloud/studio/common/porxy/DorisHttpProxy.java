/*
 * Sends REST calls to a Doris frontend for a user-space user. Each public method resolves the
 * user's ConnectionKey through UserSpaceManager, prepends the host URL from the inherited
 * getHostUrl, builds headers with getHeaders, and sends the request through the pooled HTTP
 * client. login uses the password it is given, while doGet and doPost read the password cached by
 * UserSpaceManager for that key.
 */
package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.common.porxy.model.DorisHttpResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DorisHttpProxy extends AbstractHttpProxy {

    @Autowired
    private HttpClientPoolManager poolManager;
    @Autowired
    private UserSpaceManager userSpaceManager;

    @Override
    public boolean login(UserSpaceUserKey userKey, String password) throws Exception {
        ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        String hostUrl = getHostUrl(connectionKey);
        // The login endpoint is appended to the resolved host, so the final URL is host plus
        // "/rest/v1/login".
        hostUrl = hostUrl + "/rest/v1/login";
        log.debug("Send login doris request, url is {}." , hostUrl);
        Map<String, String> headers = getHeaders(userKey.getUserName(), password);
        // The login request is sent with a null body; the credentials travel only in the headers.
        String result = poolManager.doPost(hostUrl, headers, null);
        DorisHttpResponse response = JSON.parseObject(result, DorisHttpResponse.class);
        // Success is judged by the code field in the parsed JSON body rather than the HTTP status.
        // Any code other than 200 throws, with the response data as the message.
        if(response.getCode() != 200){
            throw new Exception("Doris login error:" + response.getData());
        }
        return true;
    }

    @Override
    public DorisHttpResponse doGet(UserSpaceUserKey userKey, String url) throws Exception {
        ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        String hostUrl = getHostUrl(connectionKey);
        hostUrl = hostUrl + url;
        // Delegates to the raw-URL overload so that requests built from a user key also get the
        // fallback retry.
        return doGet(userKey.getUserSpaceId(), userKey.getUserName(),
                userSpaceManager.getPasswordCache(userKey), hostUrl);
    }

    @Override
    public DorisHttpResponse doGet(String userSpaceId, String userName, String password, String rawUrl) throws Exception {
        log.info("Send doris get request, url is {}." , rawUrl);
        Map<String, String> headers = getHeaders(userName, password);
        // Everything in this block, including parsing in getResponse, is covered by the catch. A
        // failure at either step retries the same URL and headers once through fallbackDoGet.
        try {
            String result = poolManager.doGet(rawUrl, headers);
            return getResponse(result);
        } catch (Exception e) {
            log.warn("send doris api GET request fail, fallback request, url={}, userspaceId={}, userName={}, error={}",
                               rawUrl, userSpaceId, userName, e.getMessage());
            // If the fallback request also fails, its exception reaches the caller.
            String result = poolManager.fallbackDoGet(rawUrl, headers);
            return getResponse(result);
        }
    }

    @Override
    public DorisHttpResponse doPost(UserSpaceUserKey userKey, String url, Object body) throws Exception {
        ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        String hostUrl = getHostUrl(connectionKey);
        hostUrl = hostUrl + url;
        log.debug("Send doris post request, url is {}." , hostUrl);
        Map<String, String> headers = getHeaders(userKey.getUserName(), userSpaceManager.getPasswordCache(userKey));
        // Unlike doGet, POST has no fallback path, so any error from the pool or from parsing goes
        // straight to the caller.
        String result = poolManager.doPost(hostUrl, headers, body);
        return getResponse(result);
    }

}
