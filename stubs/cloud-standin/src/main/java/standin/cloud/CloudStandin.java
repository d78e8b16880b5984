package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-ins for two servers that command the cloud's machines, which cannot run here: the
 * metaservice (get_instance) and the cloud manager (list-fe-nodes). Each answers for the one
 * warehouse of its settings, whose frontend is the FE stand-in, checks the token or the request
 * signature, and refuses any other warehouse id.
 */
public final class CloudStandin {
    private static final long SIGNATURE_MAX_AGE_MS = 5 * 60 * 1000L;

    private CloudStandin() {
    }

    static String env(String key, String defaultValue) {
        String value = System.getenv(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    static final String HOST = env("CLOUD_STANDIN_HOST", "127.0.0.1");
    static final String WAREHOUSE_ID = env("STANDIN_WAREHOUSE_ID", "WH_STANDIN");
    static final String WAREHOUSE_NAME = env("STANDIN_WAREHOUSE_NAME", "standin warehouse");
    static final String FE_IPS = env("STANDIN_FE_IPS", "127.0.0.1");
    static final String METASERVICE_TOKEN = env("METASERVICE_TOKEN", "standin-ms-token");
    static final String CLOUD_MANAGER_TOKEN = env("CLOUD_MANAGER_TOKEN",
            Base64.getEncoder().encodeToString("STANDINACCESSKEY00000000standin-secret-key".getBytes(StandardCharsets.UTF_8)));
    static final String AGENT_ID = env("CLOUD_MANAGER_AGENT_ID", "standin-agent");
    static final String VPC_ID = env("CLOUD_MANAGER_VPC_ID", "standin-vpc");
    static final String PROVIDER = env("PROVIDER_OS_PROTOCOL", "OSS");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(env("METASERVICE_PORT", "5000")), CloudStandin::metaservice);
        start(Integer.parseInt(env("CLOUD_MANAGER_PORT", "8090")), CloudStandin::cloudManager);
        System.out.println("cloud stand-in: metaservice " + HOST + ":" + env("METASERVICE_PORT", "5000") + ", cloud manager "
                + HOST + ":" + env("CLOUD_MANAGER_PORT", "8090") + ", warehouse " + WAREHOUSE_ID);
    }

    interface Handler {
        String answer(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    private static void start(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] body = handler.answer(exchange, query(exchange.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** GET /MetaService/http/get_instance?token=&instance_id=: the warehouse's instance, its result as JSON text. */
    static String metaservice(HttpExchange exchange, Map<String, String> query) {
        if (!exchange.getRequestURI().getPath().equals("/MetaService/http/get_instance")) {
            return "{\"code\":\"INVALID_ARGUMENT\",\"msg\":\"unknown api\"}";
        }
        if (!METASERVICE_TOKEN.equals(query.get("token"))) {
            return "{\"code\":\"INVALID_ARGUMENT\",\"msg\":\"incorrect token\"}";
        }
        if (!WAREHOUSE_ID.equalsIgnoreCase(query.getOrDefault("instance_id", ""))) {
            return "{\"code\":\"NOT_FOUND\",\"msg\":\"instance not found, instance_id=" + query.get("instance_id") + "\"}";
        }
        StringBuilder nodes = new StringBuilder();
        for (String ip : FE_IPS.split(",")) {
            nodes.append(nodes.length() == 0 ? "" : ",").append("{\"ip\":").append(json(ip.trim())).append('}');
        }
        String result = "{\"name\":" + json(WAREHOUSE_NAME) + ",\"ram_user\":{\"user_id\":" + json(env("STANDIN_RAM_USER_ID", "ram-user"))
                + ",\"ak\":" + json(env("STANDIN_RAM_USER_AK", "ram-ak")) + ",\"sk\":" + json(env("STANDIN_RAM_USER_SK", "ram-sk"))
                + "},\"iam_user\":{\"user_id\":" + json(env("STANDIN_IAM_USER_ID", "iam-user")) + ",\"ak\":"
                + json(env("STANDIN_IAM_USER_AK", "iam-ak")) + ",\"sk\":" + json(env("STANDIN_IAM_USER_SK", "iam-sk"))
                + ",\"external_id\":" + json(env("STANDIN_IAM_EXTERNAL_ID", "iam-external")) + "},\"obj_info\":[{\"provider\":"
                + json(PROVIDER) + ",\"region\":" + json(env("STANDIN_REGION", "local")) + ",\"endpoint\":"
                + json(env("STANDIN_ENDPOINT", "127.0.0.1")) + ",\"external_endpoint\":" + json(env("STANDIN_EXT_ENDPOINT", "127.0.0.1"))
                + "}],\"clusters\":[{\"type\":\"SQL\",\"nodes\":[" + nodes + "]},{\"type\":\"COMPUTE\",\"nodes\":[" + nodes + "]}]}";
        return "{\"code\":\"OK\",\"msg\":\"\",\"result\":" + result + "}";
    }

    /** GET /openapi/v1/resource/list-fe-nodes?warehouseId=: the warehouse's frontends, for a request signed as the studio signs it. */
    static String cloudManager(HttpExchange exchange, Map<String, String> query) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String warehouseId = query.getOrDefault("warehouseId", "");
        String decoded = new String(Base64.getDecoder().decode(CLOUD_MANAGER_TOKEN.trim()), StandardCharsets.UTF_8);
        String accessKey = decoded.substring(0, 24);
        String secretKey = decoded.substring(24);
        Map<String, String> h = new HashMap<>();
        for (String name : new String[] {"X-Sdb-Access-Key", "X-Sdb-Agent-Id", "X-Sdb-Request-Id", "X-Sdb-Tenant-Vpc-Id",
            "X-Sdb-Timestamp", "X-Sdb-Signature"}) {
            h.put(name, String.valueOf(exchange.getRequestHeaders().getFirst(name)));
        }
        String canonical = "GET\n" + path + "\nwarehouseId=" + warehouseId + "\nhost:"
                + exchange.getRequestHeaders().getFirst("Host").replace(":", "%3A") + "\nx-sdb-access-key:" + h.get("X-Sdb-Access-Key")
                + "\nx-sdb-agent-id:" + h.get("X-Sdb-Agent-Id") + "\nx-sdb-request-id:" + h.get("X-Sdb-Request-Id")
                + "\nx-sdb-tenant-vpc-id:" + h.get("X-Sdb-Tenant-Vpc-Id") + "\nx-sdb-timestamp:" + h.get("X-Sdb-Timestamp");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
        long age;
        try {
            age = Math.abs(System.currentTimeMillis() - Long.parseLong(h.get("X-Sdb-Timestamp")));
        } catch (NumberFormatException e) {
            age = Long.MAX_VALUE;
        }
        if (!accessKey.equals(h.get("X-Sdb-Access-Key")) || !AGENT_ID.equals(h.get("X-Sdb-Agent-Id"))
                || !VPC_ID.equals(h.get("X-Sdb-Tenant-Vpc-Id")) || age > SIGNATURE_MAX_AGE_MS
                || !MessageDigest.isEqual(expected, Base64.getDecoder().decode(h.get("X-Sdb-Signature")))) {
            return "{\"code\":401,\"msg\":\"signature check failed\",\"data\":null}";
        }
        if (!path.equals("/openapi/v1/resource/list-fe-nodes")) {
            return "{\"code\":404,\"msg\":\"unknown api\",\"data\":null}";
        }
        if (!WAREHOUSE_ID.equalsIgnoreCase(warehouseId)) {
            return "{\"code\":404,\"msg\":\"warehouse not found: " + warehouseId + "\",\"data\":null}";
        }
        StringBuilder nodes = new StringBuilder();
        String[] ips = FE_IPS.split(",");
        for (int i = 0; i < ips.length; i++) {
            nodes.append(i == 0 ? "" : ",").append("{\"isDeleted\":0,\"feRole\":").append(i == 0 ? "\"FE_MASTER\"" : "\"FE_FOLLOWER\"")
                    .append(",\"privateIp\":").append(json(ips[i].trim())).append('}');
        }
        return "{\"code\":1,\"msg\":\"success\",\"data\":" + json("{\"nodeInfoDTOList\":[" + nodes + "]}") + "}";
    }
}
