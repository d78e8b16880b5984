/*
 * Uploads a local file into a database table with an HTTP PUT to the frontend's _stream_load
 * endpoint, then checks the JSON reply. The caller fills a StreamLoadParam through its fluent
 * setters and passes it to streamLoad. That method builds the URL and headers and sends the file
 * through the shared HTTP client pool. A status other than Success, or a reply that parses to
 * null, becomes a BusinessException with a localized message.
 */
package com.evratia.cloud.studio.common.porxy;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.common.porxy.model.StreamLoadResponse;
import com.evratia.cloud.studio.common.rest.MessageReturnKey;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.utils.HttpUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StreamLoadProxy {
  private static final Logger LOGGER = LoggerFactory.getLogger(StreamLoadProxy.class);
  private static final String STREAM_LOAD_STATUS_SUCCESS = "Success";

  @Autowired
  private HttpClientPoolManager clientPoolManager;
  @Autowired
  private MessageSourceHandler messageSourceHandler;

  @Data
  @Accessors(fluent = true)
  public static class StreamLoadParam {
    private String database;
    private String table;
    private String filePath;
    private String columnSeparator;
    private String feHost;
    private int feHttpPort;
    private String userName;
    private String password;

  }

  public void streamLoad(StreamLoadParam param) throws Exception {
    String loadUrl = String.format("http://%s:%s/api/%s/%s/_stream_load", param.feHost, param.feHttpPort,
        param.database, param.table);
    Map<String, String> headers = new HashMap<>();
    // Expect: 100-continue lets the server accept or redirect the request before the file body is
    // sent.
    headers.put("Expect", "100-continue");
    headers.put("Authorization", HttpUtil.basicAuthHeader(param.userName, param.password));
    // The label is the table plus the current millisecond time and a random UUID, so two loads of
    // one table in the same millisecond still get different labels.
    headers.put("label", String.format("%s_%s_%s", param.table, System.currentTimeMillis(), UUID.randomUUID()));
    headers.put("column_separator", param.columnSeparator);
    headers.put("redirect-policy", "random-be");
    // The Azure blob-type header is added only when the configured cloud provider name is azure,
    // ignoring case. An absent name adds nothing.
    ConfOptions.CLOUD_PROVIDER_NAME.valueOptional()
        .map(String::toLowerCase)
        .filter(name -> "azure".equals(name))
        .ifPresent(k -> headers.put("x-ms-blob-type", "BlockBlob"));

    // The response body is read as text and mapped onto StreamLoadResponse. Only its status and
    // message are used here.
    String result = clientPoolManager.doPutFile(loadUrl, headers, new File(param.filePath));
    StreamLoadResponse response = JSON.parseObject(result, StreamLoadResponse.class);
    // The status match ignores case, so "SUCCESS" also passes.
    if (Objects.nonNull(response) && STREAM_LOAD_STATUS_SUCCESS.equalsIgnoreCase(response.getStatus())) {
      LOGGER.info("stream load file {} success.", param.filePath);
    } else if (Objects.nonNull(response)) {
      LOGGER.error("stream load file {} error, result {}.", param.filePath, response.getMessage());
      // The exception text joins the localized import error and the server's message with a colon.
      throw new BusinessException(messageSourceHandler.getMessage(MessageReturnKey.DATA_IMPORT_ERROR) + ":" + response.getMessage());
    } else {
      LOGGER.error("stream load file {} error.", param.filePath);
      throw new BusinessException(messageSourceHandler.getMessage(MessageReturnKey.DATA_IMPORT_ERROR));
    }
  }
}
