/*
 * Keeps one HikariCP pool per Doris frontend address, port and user, shared by every login that
 * registers with those values. A pool is closed when its last login is unregistered, or when all
 * of its login marks pass the token timeout in the half-hourly sweep. registerDataSource must run
 * before getConnection, which fails for an unknown key. On a link failure getConnection retries
 * once, first moving the pool to another frontend in cloud space mode. unifiedExecute runs SQL on
 * a caller's Statement, and when no backend is alive it switches the session to another compute
 * group and retries once. connPools and loginIdMarks share the same keys and are updated per key
 * with compute calls.
 */
package com.evratia.cloud.studio.common.connect;

import com.aliyun.securitysdk.SecurityUtil;
import com.aliyun.securitysdk.jdbc.JdbcURLException;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.RuntimeEvaluator;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.exception.SelectdbConnectionException;
import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;
import com.evratia.cloud.studio.common.sqls.ClusterSql;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DorisDataSourceManager implements DataSourceManager {
    private static final Logger log = LoggerFactory.getLogger(DorisDataSourceManager.class);

    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;

    @Autowired
    private UserSpaceSessionRepository sessionRepository;

    /**
     * Pool plus the password it was built with; registerDataSource compares that password to
     * decide whether the pool must be rebuilt.
     */
    private final ConcurrentMap<DorisConnKey, Pair<HikariDataSource, String>> connPools = new ConcurrentHashMap<>();

    /**
     * For each pool key, the login identifiers using it, mapped to the epoch milliseconds of their
     * last registration; a key whose map is empty or fully expired has its pool closed.
     */
    private final ConcurrentMap<DorisConnKey, Map<String, Long>> loginIdMarks = new ConcurrentHashMap<>();

    @Data
    @Accessors(fluent = true)
    private static class DorisConnKey {
        private String ip;
        private int port;
        private String user;

        static DorisConnKey of(ConnectionKey key) {
            return new DorisConnKey()
                    .ip(key.getAddress())
                    .port(key.getJdbcPort())
                    .user(key.getUserName());
        }
    }

    /**
     * Closes every pool at container shutdown and drops all login marks.
     */
    @PreDestroy
    public void destroy() {
        connPools.forEach((key, dsPair) -> {
            log.info("Close Doris datasource[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
            dsPair.getLeft().close();
        });
        connPools.clear();
        loginIdMarks.clear();
    }

    /**
     * Runs every 1,800,000 ms, that is every 30 minutes.
     */
    @Scheduled(fixedRate = 1000 * 60 * 30)
    public void autoRemoveDatasource() {
        // Marks older than the token timeout count as expired; with a timeout of 3600 s and now =
        // 10,000,000 ms, expiredTs is 6,400,000, so a mark at 6,000,000 expires and one at
        // 7,000,000 survives.
        long expiredTs = System.currentTimeMillis() - ConfOptions.TOKEN_TIME_OUT_SEC.value() * 1000;
        log.info("Auto remove expired Doris JDBC datasource, expiredTs={}", expiredTs);

        Set<Map.Entry<DorisConnKey, Map<String, Long>>> loginIds = loginIdMarks.entrySet();
        // Keys whose every mark is expired lose their pool; an empty mark map also passes
        // allMatch, so its pool is closed too.
        Set<DorisConnKey> shouldRemoveKeys = loginIds.stream()
                .filter(pair -> pair.getValue().values().stream().allMatch(ts -> ts < expiredTs))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Keys with at least one expired mark get those marks pruned; this set contains every
        // non-empty key of the first set, so fully expired keys end with no mark entry.
        Set<DorisConnKey> mayRemoveKeys = loginIds.stream()
                .filter(pair -> pair.getValue().values().stream().anyMatch(ts -> ts < expiredTs))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        for (DorisConnKey key : shouldRemoveKeys) {
            // Returning null from computeIfPresent removes the entry after the pool is closed.
            connPools.computeIfPresent(key, (k, dsPair) -> {
                log.info("Close Doris datasource[ip={}, port={}, user={}] due loginId was expired", key.ip(), key.port(), key.user());
                dsPair.getLeft().close();
                return null;
            });
        }

        for (DorisConnKey key : mayRemoveKeys) {
            loginIdMarks.computeIfPresent(key, (k, ids) -> {
                ids.entrySet().removeIf(entry -> entry.getValue() < expiredTs);
                // An emptied map is removed rather than kept, so the key no longer appears in
                // later sweeps.
                if (ids.isEmpty()) {
                    return null;
                }
                return ids;
            });
        }
    }

    @Override
    public void registerDataSource(ConnectionKey connKey, String password) throws Exception {
        DorisConnKey key = DorisConnKey.of(connKey);
        // compute runs atomically per key, so two registrations for the same key cannot both build
        // a pool; a failure inside initDataSourceSilently throws out of compute and leaves the
        // mapping as it was.
        connPools.compute(key, (k, dsPair) -> {
            if (dsPair == null) {
                log.info("init Doris datasource[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
                HikariDataSource ds = initDataSourceSilently(key, password);
                return Pair.of(ds, password);
            }

            // A different password builds a new pool, then closes the old one; connections already
            // lent from the old pool are closed with it. If the new pool fails, the old one stays.
            if (!dsPair.getRight().equals(password)) {
                log.info("Password changed, reinit Doris datasource[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
                HikariDataSource ds = initDataSourceSilently(key, password);
                dsPair.getLeft().close();
                return Pair.of(ds, password);
            }

            log.info("Doris datasource already exists, skipping init datasource[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
            return dsPair;
        });

        loginIdMarks.compute(key, (k, loginIds) -> {
            if (loginIds == null) {
                loginIds = new HashMap<>();
            }
            log.info("Add loginId({}) reference for datasource[ip={}, port={}, user={}]", connKey.getIdentify(), key.ip(), key.port(), key.user());
            // Registering the same identifier again only refreshes its timestamp, which postpones
            // its expiry in autoRemoveDatasource.
            loginIds.put(connKey.getIdentify(), System.currentTimeMillis());
            return loginIds;
        });
    }

    @Override
    public void unregisterDataSource(ConnectionKey connKey) throws Exception {
        DorisConnKey key = DorisConnKey.of(connKey);

        // The entry is kept even when its map becomes empty; the check below treats empty the same
        // as absent.
        loginIdMarks.computeIfPresent(key, (k, loginIds) -> {
            log.info("Remove loginId({}) reference for datasource[ip={}, port={}, user={}]", connKey.getIdentify(), key.ip(), key.port(), key.user());
            loginIds.remove(connKey.getIdentify());
            return loginIds;
        });

        // Closes the pool only when no login still references the key; a missing entry also closes
        // it, for example when the sweep already removed the marks.
        Map<String, Long> refLoginIds = loginIdMarks.get(key);
        if (refLoginIds == null || refLoginIds.isEmpty()) {
            connPools.computeIfPresent(key, (k, dsPair) -> {
                log.info("Close Doris datasource[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
                dsPair.getLeft().close();
                return null;
            });
        } else {
            log.info("Doris datasource still has loginId reference, skipping close datasource[ip={}, port={}, user={}], refLoginIds=[{}]",
                    key.ip(), key.port(), key.user(), String.join(",", refLoginIds.keySet()));
        }
    }

    /**
     * Wraps the checked JdbcURLException in a RuntimeException so the pool can be built inside
     * compute lambdas, which cannot throw checked exceptions.
     */
    private HikariDataSource initDataSourceSilently(DorisConnKey key, String password) {
        try {
            return this.initDataSource(key, password);
        } catch (JdbcURLException e) {
            log.error("Init Doris datasource error, ip={}, port={}, user={}", key.ip(), key.port(), key.user(), e);
            throw new RuntimeException(e);
        }
    }

    private HikariDataSource initDataSource(DorisConnKey key, String password) throws JdbcURLException {
        log.info("Init a new Doris datasource, ip={}, port={}, user={}", key.ip(), key.port(), key.user());

        HikariConfig config = new HikariConfig();
        // The URL names no default database.
        String jdbcUrl = "jdbc:mysql://" + key.ip() + ":" + key.port() + "?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&autoReconnect=true";
        // In the Alibaba Cloud environment the URL goes through the security SDK filter, which can
        // reject it with JdbcURLException.
        if (RuntimeEvaluator.isInAliCloudEnv()) {
            jdbcUrl = SecurityUtil.filterJdbcConnectionSource(jdbcUrl);
        }

        config.setDriverClassName("com.mysql.cj.jdbc.Driver");

        config.setJdbcUrl(jdbcUrl);
        config.setUsername(key.user());
        config.setPassword(password);
        config.setConnectionTestQuery("select 1");

        config.setAutoCommit(true);
        // Configuration values are in seconds and HikariCP takes milliseconds, hence the
        // multiplication by 1000.
        config.setConnectionTimeout(ConfOptions.MAX_CONNECT_TIMEOUT_SEC.value() * 1000);
        config.setValidationTimeout(ConfOptions.MAX_CONNECT_POOL_WAIT_SEC.value() * 1000);
        config.setMaximumPoolSize(ConfOptions.MAX_CONNECT_PER_USER.value());
        // With no minimum idle count the pool can shrink to zero connections once they pass the
        // idle timeout.
        config.setMinimumIdle(0);
        config.setIdleTimeout(ConfOptions.MAX_CONNECT_IDLE_SEC.value() * 1000L);
        config.setMaxLifetime(ConfOptions.MAX_CONNECT_LIFETIME_SEC.value() * 1000L);

        return new HikariDataSource(config);
    }

    @Override
    public Connection getConnection(ConnectionKey connKey) throws Exception {
        DorisConnKey key = DorisConnKey.of(connKey);

        // Looked up without compute; a key that was never registered, or whose pool was closed by
        // unregistering, the sweep or a failover, has no entry.
        Pair<HikariDataSource, String> dsPair = connPools.get(key);
        if (dsPair == null) {
            log.error("Doris datasource has not been registered, ip={}, port={}, user={}", key.ip(), key.port(), key.user());
            throw new SelectdbConnectionException("连接 Doris JDBC 数据源失败");
        }

        HikariDataSource datasource = dsPair.getLeft();
        try {
            try {
                return datasource.getConnection();
            } catch (Exception e) {
                // Only these two messages, matched case-insensitively, count as an unreachable
                // server and earn one retry; any other failure is rethrown and wrapped below.
                boolean isServerNotAvailable = ExceptionUtil.messageContainsAnyIgnoreCase(e,
                        "Connection is not available",
                        "Communications link failure"
                );

                if (isServerNotAvailable) {
                    // In cloud space mode the pool is moved to another frontend first; otherwise
                    // the retry uses the same pool.
                    if (SpaceTypeEnum.Cloud == ConfOptions.SPACE_TYPE.value()) {
                        datasource = this.failoverCloudFe(connKey, dsPair.getRight());
                    }

                    log.info("Retry to get connection[ip={}, port={}, user={}]", key.ip(), key.port(), key.user());
                    // Single retry; if it fails, the outer catch logs it and converts it like any
                    // other error.
                    return datasource.getConnection();
                }

                throw e;
            }
        } catch (Exception e) {
            // Every failure, including the retry's, reaches the caller as
            // SelectdbConnectionException with a fixed message; the cause appears only in the log.
            log.error("Get connection error, ip={}, port={}, user={}", key.ip(), key.port(), key.user(), e);
            throw new SelectdbConnectionException("连接 Doris JDBC 数据源失败");
        }
    }

    private HikariDataSource failoverCloudFe(ConnectionKey connKey, String password) throws Exception {
        // The original key must be taken before reChooseCloudFe, which rewrites the address of the
        // same ConnectionKey object in place.
        DorisConnKey originKey = DorisConnKey.of(connKey);
        log.info("Auto failover datasource connection for SelectDB cloud, datasource[ip={}, port={}, user={}]",
                originKey.ip(), originKey.port(), originKey.user());

        ConnectionKey newConnKey = this.reChooseCloudFe(connKey, password);
        DorisConnKey newKey = DorisConnKey.of(newConnKey);

        log.info("Modify connection for SelectDB cloud from fe({}) to fe({})", originKey.ip(), newKey.ip());
        // The old frontend's pool is closed and its entry removed, also for any other login that
        // shared that key.
        connPools.computeIfPresent(originKey, (key, dsPair) -> {
            dsPair.getLeft().close();
            return null;
        });

        // Reuses a pool already registered for the chosen frontend; otherwise builds one with the
        // password of the failed pool.
        Pair<HikariDataSource, String> newDsPair = connPools.compute(newKey, (key, dsPair) -> {
            if (dsPair == null) {
                log.info("init Doris datasource[ip={}, port={}, user={}]", newKey.ip(), newKey.port(), newKey.user());
                HikariDataSource newDs = this.initDataSourceSilently(newKey, password);
                return Pair.of(newDs, password);
            }
            return dsPair;
        });

        // The old key's marks are removed first and then added to the new key's, so no compute
        // runs inside another and the marks stay when the same FE is chosen again.
        Map<String, Long> originLoginIds = loginIdMarks.remove(originKey);
        if (originLoginIds != null) {
            loginIdMarks.compute(newKey, (k, loginIds) -> {
                if (loginIds == null) {
                    loginIds = new HashMap<>();
                }

                loginIds.putAll(originLoginIds);
                return loginIds;
            });
        }

        return newDsPair.getLeft();
    }

    // 重新选择一个可用的 FE，并更新连接信息与用户空间 Session 中的地址
    private ConnectionKey reChooseCloudFe(ConnectionKey key, String password) throws Exception {
        // The user and warehouse come from TokenUtil's current user key, not from the connection
        // key.
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        String warehouseId = userKey.getUserSpaceId();
        String username = key.getUserName();

        // Throws when no frontend passes the JDBC check, which makes getConnection fail with its
        // wrapped exception.
        String feIp = cloudFeConnectManager.pickAvailableFeViaJdbcCheck(warehouseId, username, password)
                .orElseThrow(() -> new Exception("the cluster no have available FE"));
        // Mutates the caller's ConnectionKey, so later calls with the same object use the new
        // frontend.
        key.setAddress(feIp);

        // Saving the new address in the user space session keeps it for later requests; without a
        // session only the in-memory key changes.
        Optional<UserSpaceSessionEntity> userSpace = sessionRepository.findById(userKey.toString());
        if (userSpace.isPresent()) {
            UserSpaceSessionEntity entity = userSpace.get();
            entity.setAddress(feIp);
            sessionRepository.save(entity);
        }

        return key;
    }


    @Override
    public UfdJdbcResult unifiedExecute(String sql, Statement statement, ConnectionKey connectionKey, boolean fetchResultSet) throws Exception {
        // Failures come back as an exception plus a deferred log action, so this method decides
        // whether the error is logged.
        Either<Tuple2<Exception, Runnable>, UfdJdbcResult> rs = this.internalUnifiedExecute(sql, statement, connectionKey, fetchResultSet);
        if (rs.isRight()) {
            return rs.get();
        }

        Tuple2<Exception, Runnable> fail = rs.getLeft();
        // Fallback applies only when the thread flag allows it (true unless a caller changes it)
        // and the message either contains all of "Backend", "no" and "available" or contains
        // "COMPUTE_GROUPS_NO_ALIVE_BE".
        if (JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.get() &&
                (ExceptionUtil.messageContainsAllIgnoreCase(fail._1, "Backend", "no", "available")
                        || ExceptionUtil.messageContainsAnyIgnoreCase(fail._1, "COMPUTE_GROUPS_NO_ALIVE_BE")
                )) {
            fallbackComputeGroup(sql, statement, connectionKey);

            // fallback 之后再次尝试请求 SQL，如果成功就直接返回，失败了再抛出异常
            rs = this.internalUnifiedExecute(sql, statement, connectionKey, fetchResultSet);
            return rs.getOrElseThrow(failure -> {
                failure._2.run();
                return failure._1;
            });
        }

        // The thread-local predicate suppresses only the log line; the exception is thrown either
        // way.
        Function<Exception, Boolean> silentFc = JdbcExecuteSign.SILENT_SQL_EXEC_ERR_LOG_PATTERN.get();
        if (silentFc == null || !silentFc.apply(fail._1)) {
            fail._2.run();
        }
        throw fail._1;
    }

    private void fallbackComputeGroup(String sql, Statement statement, ConnectionKey connKey) throws Exception {
        try {
            String pickComputeGroup = null;
            try {
                // The listing runs on the caller's statement, replacing whatever result it held.
                statement.execute(ClusterSql.showComputeGroups());
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    String name = rs.getString("Name");
                    String isCurr = rs.getString("IsCurrent");
                    // The current group is skipped and the loop keeps overwriting, so the last
                    // non-current row wins: for rows A (current), B, C it picks C.
                    if ("TRUE".equalsIgnoreCase(isCurr)) {
                        continue;
                    }
                    pickComputeGroup = name;
                }
            } catch (Exception e) {
                // Servers that reject the command, as not in cloud mode or as a syntax error,
                // leave the session unchanged and return without error.
                if (ExceptionUtil.messageContainsAnyIgnoreCase(e, "Command only support in cloud mode")
                        || ExceptionUtil.messageContainsAnyIgnoreCase(e, "Syntax error")) {
                    return;
                }
                throw e;
            }

            if (pickComputeGroup == null) {
                log.warn("{}: No available compute group, stop retrying execute sql: {} ", connectionKeyLogLabel(connKey), sql);
                return;
            }

            log.info("{}: Fallback to compute group: ({}) and retry execute sql: {} ", connectionKeyLogLabel(connKey), pickComputeGroup, sql);
            // The switch applies to the session of this statement's connection, which the retry in
            // unifiedExecute then uses.
            statement.execute(ClusterSql.useComputeGroup(pickComputeGroup));
        } catch (Exception e) {
            log.error("{}: Fallback compute group error, sql: {}", connectionKeyLogLabel(connKey), sql, e);
            throw e;
        }
    }

    private Either<Tuple2<Exception, Runnable>, UfdJdbcResult> internalUnifiedExecute(String sql, Statement statement, ConnectionKey connectionKey, boolean fetchResultSet) {
        try {
            log.info(fetchResultSet ? "Execute sql: {}." : "Execute sql without fetching ResultSet: {}", sql);
            // execute returns true when the first result is a ResultSet, and false for an update
            // count or no result.
            boolean hasResult = statement.execute(sql);

            UfdJdbcResult rs = new UfdJdbcResult();
            rs.setQuery(hasResult);
            if (hasResult) {
                // When fetchResultSet is false a query's ResultSet is not attached, leaving only
                // the query flag set.
                if (fetchResultSet) {
                    rs.setResultSet(statement.getResultSet());
                }
            } else {
                rs.setUpdateCount(statement.getUpdateCount());
            }
            return Either.right(rs);
        } catch (Exception e) {
            // A dropped link is replaced by SelectdbConnectionException with a fixed retry
            // message; the original exception survives only in the deferred log.
            if (ExceptionUtil.messageContainsAnyIgnoreCase(e, "Communications link failure")) {
                return Either.left(Tuple.of(
                        new SelectdbConnectionException("Doris JDBC 连接中断，请重试"),
                        () -> log.error("{}: Execute sql connection error: {} ", connectionKeyLogLabel(connectionKey), sql, e)
                ));
            }
            // Other errors are returned unchanged, with their logging deferred to unifiedExecute.
            return Either.left(Tuple.of(e, () -> log.error("{}: Execute sql {} error", connectionKeyLogLabel(connectionKey), sql, e)));
        }
    }

    private String connectionKeyLogLabel(ConnectionKey key) {
        return "Connection[address=" + key.getAddress() + ",jdbcPort=" + key.getJdbcPort() + ", user=" + key.getUserName() + "]";
    }



}
