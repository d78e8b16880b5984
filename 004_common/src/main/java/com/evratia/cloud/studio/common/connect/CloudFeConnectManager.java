/*
 * Keeps an in-memory map from warehouse id to that warehouse's list of FE node IPs, and picks one
 * reachable node from it at random. Other components push, read and drop the lists through the
 * update, get and remove methods. The two pick methods probe every listed IP on port 9030, one
 * with a full MySQL JDBC login and the other with a bare TCP connect, and choose evenly among the
 * nodes that answered. The map is created in init, so no method may run before Spring calls it.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.common.utils.ExceptionUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CloudFeConnectManager {
    private static final Logger log = LoggerFactory.getLogger(CloudFeConnectManager.class);
    private static final int CLOUD_FE_JDBC_PORT = 9030;
    private static final int FE_JDBC_CHECK_TIMEOUT_MS = 5000; // 5 seconds
    private static final int FE_PORT_CHECK_TIMEOUT_MS = 2000; // 2 seconds
    /**
     * Shared by all methods, so it is a ConcurrentHashMap. Lists are stored as given, so later
     * changes to a caller's list show up here.
     */
    private ConcurrentMap<String, List<String>> warehouseFeList;

    @PostConstruct
    public void init() {
        this.warehouseFeList = new ConcurrentHashMap<>(100);
    }

    public void updateWarehouseFeList(String warehouseId, List<String> feList) {
        this.warehouseFeList.put(warehouseId, feList);
    }

    public List<String> getWarehouseFeList(String warehouseId) {
        List<String> rs = warehouseFeList.get(warehouseId);
        // Returns the stored list itself, not a copy. An unknown id gets a fresh empty list that
        // is not added to the map.
        return rs == null ? new ArrayList<>() : rs;
    }

    public void removeWarehouseFeList(String warehouseId) {
        this.warehouseFeList.remove(warehouseId);
    }

    public Set<String> getTrackedWarehouseIds() {
        // This key set is a live view of the map: removing a warehouse later makes it disappear
        // from the returned set.
        return warehouseFeList.keySet();
    }

    public Optional<String> pickAvailableFeViaJdbcCheck(String warehouseId, String username, String password) throws Exception {
        List<String> feIps = warehouseFeList.get(warehouseId);
        if (feIps == null || feIps.isEmpty()) {
            return Optional.empty();
        }
        List<String> targetFeIps = new ArrayList<>(feIps.size());
        for (String feIp : feIps) {
            boolean pick = isFeAvailableInJdbc(feIp, username, password);
            if (pick) {
                targetFeIps.add(feIp);
            }
        }
        if (targetFeIps.isEmpty()) {
            return Optional.empty();
        }
        // skip(n) followed by findFirst returns the n-th entry, with n in [0, size). With two live
        // nodes, n is 0 or 1, so each node is equally likely.
        return targetFeIps.stream().skip(new Random().nextInt(targetFeIps.size())).findFirst();
    }

    public Optional<String> pickAvailableFeViaPortCheck(String warehouseId) {
        List<String> feIps = warehouseFeList.get(warehouseId);
        if (feIps == null || feIps.isEmpty()) {
            return Optional.empty();
        }
        List<String> targetFeIps = feIps.stream().filter(this::isFeNodeAvailable).collect(Collectors.toList());
        if (targetFeIps.isEmpty()) {
            return Optional.empty();
        }
        return targetFeIps.stream().skip(new Random().nextInt(targetFeIps.size())).findFirst();
    }

    private boolean isFeAvailableInJdbc(String ip, String username, String password) throws Exception {
        String jdbcUrl = String.format("jdbc:mysql://%s:%d?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=%d",
                ip, CLOUD_FE_JDBC_PORT, FE_JDBC_CHECK_TIMEOUT_MS);
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new Exception("Failed to load mysql driver", e);
        }
        try (Connection conn = DriverManager.getConnection(jdbcUrl, username, password)) {
            if (conn == null) {
                return false;
            }
            return conn.isValid(1); // 1 second validation timeout
        } catch (SQLException e) {
            // A rejected login means the credentials fail for every node, so it is rethrown to the
            // caller rather than just marking this node down. Any other SQL error counts as
            // unavailable.
            if (ExceptionUtil.messageContainsAnyIgnoreCase(e, "Access denied")) {
                throw e;
            }
            return false;
        }
    }

    private boolean isFeNodeAvailable(String ip) {
        // Only checks that the port accepts a TCP connection within 2 s. Any failure, including an
        // unresolvable host, counts as down.
        try (Socket socket = new Socket()) {
            InetSocketAddress addr = new InetSocketAddress(ip, CLOUD_FE_JDBC_PORT);
            socket.connect(addr, FE_PORT_CHECK_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
