package com.evratia.cloud.studio.common.http;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pooled OkHttp clients for the FE, BE, metaservice and cloud manager HTTP APIs.
 */
@Component
public class HttpClientPoolManager {
    private static final Logger log = LoggerFactory.getLogger(HttpClientPoolManager.class);

    /**
     * Every doPost body is sent with this type, including an empty body and a plain String.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * doPutFile follows at most ten redirects; the eleventh redirect response throws.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Longer error bodies are cut to 2000 characters, the "..." marker included.
     */
    private static final int MAX_ERROR_BODY_LENGTH = 2000;

    private final OkHttpClient client;
    /**
     * Own pool (so no stale pooled connection is reused) and longer timeouts; used for one retry.
     */
    private final OkHttpClient fallbackClient;
    /**
     * Shares the main pool; long timeouts for big files; redirects are followed by doPutFile itself.
     */
    private final OkHttpClient fileClient;

    public HttpClientPoolManager() {
        // Up to 50 idle connections are kept for 5 minutes; a call fails after 30 seconds without
        // data read or written.
        this.client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(50, 5, TimeUnit.MINUTES))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        this.fallbackClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(10, 1, TimeUnit.MINUTES))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        // newBuilder keeps client's connection pool and dispatcher, so shutting down one client
        // affects the other.
        this.fileClient = client.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.MINUTES)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    public String doGet(String url, Map<String, String> headers) throws Exception {
        return execute(client, newRequest(url, headers).get().build());
    }

    public String fallbackDoGet(String url, Map<String, String> headers) throws Exception {
        return execute(fallbackClient, newRequest(url, headers).get().build());
    }

    /**
     * A null body sends an empty body, a String is sent as is, anything else as fastjson JSON.
     */
    public String doPost(String url, Map<String, String> headers, Object body) throws Exception {
        String content;
        if (body == null) {
            content = "";
        } else if (body instanceof String) {
            content = (String) body;
        } else {
            content = JSON.toJSONString(body);
        }
        return execute(client, newRequest(url, headers).post(RequestBody.create(JSON_TYPE, content)).build());
    }

    /**
     * PUTs the file (no content type) and follows 301/302/303/307/308 itself, keeping method, body
     * and headers, also to another host; the Authorization header is left out only when the target
     * is a presigned URL, which carries its own signature. An "Expect: 100-continue" header is kept,
     * so a redirecting FE answers before the file is sent.
     */
    public String doPutFile(String url, Map<String, String> headers, File file) throws Exception {
        // A typed null picks the File overload of RequestBody.create; a bare null would make the
        // call ambiguous.
        MediaType noContentType = null;
        // One body serves every hop; a file body reads the file again each time it is written.
        RequestBody body = RequestBody.create(noContentType, file);
        HttpUrl target = HttpUrl.get(url);
        for (int redirects = 0; ; redirects++) {
            Request.Builder builder = newRequest(target.toString(), headers);
            // Checked on every hop, so the header is dropped only where the current target is
            // presigned.
            if (isPresignedUrl(target)) {
                builder.removeHeader("Authorization");
            }
            Request request = builder.put(body).build();
            // Each redirect response is closed before the next hop, so its connection goes back to
            // the pool.
            try (Response response = fileClient.newCall(request).execute()) {
                if (!response.isRedirect()) {
                    return readBody(request, response);
                }
                String location = response.header("Location");
                // A relative Location such as "/upload?x=1" resolves against the current target;
                // an unresolvable one gives null.
                HttpUrl next = StringUtils.isEmpty(location) ? null : target.resolve(location);
                if (next == null) {
                    throw new Exception(String.format("HTTP PUT %s redirect failed, status: %d, invalid Location: %s",
                            safeUrl(target), response.code(), location));
                }
                // The Location is validated first, so at the limit a bad Location is still
                // reported as invalid.
                if (redirects >= MAX_REDIRECTS) {
                    // The message names the URL first requested, not the last target.
                    throw new Exception(String.format("HTTP PUT %s failed, too many redirects (%d)",
                            safeUrl(HttpUrl.get(url)), MAX_REDIRECTS));
                }
                log.debug("HTTP PUT {} redirected ({}) to {}", safeUrl(target), response.code(), safeUrl(next));
                target = next;
            }
        }
    }

    public void destroy() {
        shutdown(fileClient);
        shutdown(client);
        shutdown(fallbackClient);
    }

    /**
     * Errors are only logged, so destroy still shuts down the remaining clients.
     */
    private static void shutdown(OkHttpClient httpClient) {
        try {
            // No new asynchronous calls are accepted; calls already running are not interrupted.
            httpClient.dispatcher().executorService().shutdown();
            // Only idle connections are closed; connections in use stay open.
            httpClient.connectionPool().evictAll();
        } catch (Exception e) {
            log.warn("Fail to shut down http client: {}", e.getMessage());
        }
    }

    /**
     * Null header values are skipped; non-ASCII values (e.g. file names) are allowed, line breaks
     * are not.
     */
    private static Request.Builder newRequest(String url, Map<String, String> headers) {
        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String value = header.getValue();
                if (header.getKey() == null || value == null) {
                    continue;
                }
                // addUnsafeNonAscii does not check the value, and a line break would end this
                // header and start another.
                if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                    throw new IllegalArgumentException("Line break in value of header " + header.getKey());
                }
                headersBuilder.addUnsafeNonAscii(header.getKey(), value);
            }
        }
        // headers replaces all headers, so per-request changes such as removing Authorization must
        // come after this.
        return new Request.Builder().url(url).headers(headersBuilder.build());
    }

    private static String execute(OkHttpClient httpClient, Request request) throws Exception {
        try (Response response = httpClient.newCall(request).execute()) {
            return readBody(request, response);
        }
    }

    /**
     * The body text ("" when empty) of a 2xx answer; otherwise an exception with status and body.
     */
    private static String readBody(Request request, Response response) throws Exception {
        ResponseBody responseBody = response.body();
        // The body is read before the status check so the error can quote it; the whole body is
        // held in memory.
        String text = responseBody == null ? "" : responseBody.string();
        if (!response.isSuccessful()) {
            throw new Exception(String.format("HTTP %s %s failed, status: %d, body: %s", request.method(),
                    safeUrl(request.url()), response.code(), StringUtils.abbreviate(text, MAX_ERROR_BODY_LENGTH)));
        }
        return text;
    }

    /**
     * The URL without user info and query, which may hold passwords, tokens or signatures.
     */
    private static String safeUrl(HttpUrl url) {
        return url.newBuilder().username("").password("").query(null).build().toString();
    }

    /**
     * Object storage presigned URLs carry a signature query parameter (X-Amz-Signature, Signature,
     * x-oss-signature, q-signature, sig, ...).
     */
    private static boolean isPresignedUrl(HttpUrl url) {
        // Only parameter names are checked, never their values.
        for (String name : url.queryParameterNames()) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Locale.ROOT keeps the lowercasing independent of the default locale; "sig" must
            // match exactly.
            if (lower.endsWith("signature") || lower.equals("sig")) {
                return true;
            }
        }
        return false;
    }
}
