/*
 * Manages workload groups on the cluster reached through the current user's JDBC connection: it
 * checks version support, lists and reads groups, and creates, alters and drops them. Each public
 * method takes the user key from the token, opens a connection through the proxy, runs SQL built
 * by WorkloadSql, and closes the connection with try-with-resources. All methods but the support
 * check first switch the session to the internal catalog. Result rows become WorkloadGroupInfo
 * through convertWorkGroupRowRecord, and extractWorkloadGroupProperties turns a WorkloadGroupInfo
 * back into the property map used by create and alter statements.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.workload.WorkloadGroupInfo;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.sqls.WorkloadSql;
import com.evratia.cloud.studio.server.WorkloadService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkloadServiceImpl implements WorkloadService {

  private static final Logger log = LoggerFactory.getLogger(WorkloadServiceImpl.class);

  /**
   * Opens connections and runs every query and update in this class; each method gets its own
   * connection and closes it.
   */
  @Autowired private JdbcOpProxy jdbcOpProxy;

  @Autowired private ClusterVersionComponent versionComp;

  @Override
  public boolean isClusterSupportWorkloadManagement() throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      if (versionComp.isSelectDBCloudConnection(conn)) {
        return versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_4_0_0);
      } else {
        return versionComp.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.DORIS_210_VERSION);
      }
    }
  }

  @Override
  public List<WorkloadGroupInfo> listWorkloadGroups() throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      // The workload statements are run with the session on the internal catalog, whichever
      // catalog the connection started on.
      jdbcOpProxy.switchCatalog(conn, "internal");
      JdbcOpResultSet wsRs = jdbcOpProxy.executeQuery(conn, WorkloadSql.listWorkloadGroups());
      // Group rows are ordered by ascending id, and the three metric maps below are joined onto
      // them by that id.
      List<WorkloadGroupInfo> mainInfos =
          wsRs.getRows().stream()
              .map(this::convertWorkGroupRowRecord)
              .sorted(Comparator.comparing(WorkloadGroupInfo::getId))
              .collect(Collectors.toList());
      JdbcOpResultSet runQrRs = jdbcOpProxy.executeQuery(conn, WorkloadSql.listRunningQueries());
      // Rows whose group id or count is null are dropped; a group id appearing twice makes
      // Collectors.toMap throw IllegalStateException.
      Map<Long, Long> runningQueryInfos =
          runQrRs.getRows().stream()
              .map(
                  row ->
                      Pair.of(
                          row.typedGet("WORKLOAD_GROUP_ID", Long.class),
                          row.typedGet("RUNNING_QUERIES", Long.class)))
              .filter(pair -> pair.getKey() != null && pair.getValue() != null)
              .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
      JdbcOpResultSet queQrRs = jdbcOpProxy.executeQuery(conn, WorkloadSql.listQueuedQueries());
      Map<Long, Long> queuedQueryInfos =
          queQrRs.getRows().stream()
              .map(
                  row ->
                      Pair.of(
                          row.typedGet("WORKLOAD_GROUP_ID", Long.class),
                          row.typedGet("QUEUED_QUERIES", Long.class)))
              .filter(pair -> pair.getKey() != null && pair.getValue() != null)
              .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
      JdbcOpResultSet memUsedRs =
          jdbcOpProxy.executeQuery(conn, WorkloadSql.listWorkloadGroupMemUsed());
      Map<Long, Long> memUsedInfos =
          memUsedRs.getRows().stream()
              .map(
                  row ->
                      Pair.of(
                          row.typedGet("WORKLOAD_GROUP_ID", Long.class),
                          row.typedGet("MEMORY_USED", Long.class)))
              .filter(pair -> pair.getKey() != null && pair.getValue() != null)
              .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

      // A group with no row in a metric query gets 0 for it, so a group that runs nothing still
      // shows 0 running, 0 queued and 0 memory used, not null.
      for (WorkloadGroupInfo info : mainInfos) {
        Long id = info.getId();
        info.setRunningQueries(Optional.ofNullable(runningQueryInfos.get(id)).orElse(0L));
        info.setQueuedQueries(Optional.ofNullable(queuedQueryInfos.get(id)).orElse(0L));
        info.setMemoryUsed(Optional.ofNullable(memUsedInfos.get(id)).orElse(0L));
      }
      return mainInfos;
    }
  }

  /**
   * Maps one group row to a WorkloadGroupInfo; numeric columns are read as Long, and the two
   * percentage columns and the overcommit flag are converted from strings.
   */
  private WorkloadGroupInfo convertWorkGroupRowRecord(JdbcOpResultSet.Row row) {
    WorkloadGroupInfo info = new WorkloadGroupInfo();
    // Only the exact string "true" gives true; "TRUE" or "false" give false, and a null column
    // stays null.
    Function<String, Boolean> convertBooleanValue =
        s -> Optional.ofNullable(s).map("true"::equals).orElse(null);
    info.setId(row.typedGet("ID", Long.class));
    info.setName(row.typedGet("NAME", String.class));
    info.setCpuShare(row.typedGet("CPU_SHARE", Long.class));
    info.setEnableMemoryOverCommit(
        row.typedGetConvert("ENABLE_MEMORY_OVERCOMMIT", String.class, convertBooleanValue));
    info.setMaxConcurrency(row.typedGet("MAX_CONCURRENCY", Long.class));
    info.setMaxQueueSize(row.typedGet("MAX_QUEUE_SIZE", Long.class));
    info.setQueueTimeout(row.typedGet("QUEUE_TIMEOUT", Long.class));
    info.setScanThreadNum(row.typedGet("SCAN_THREAD_NUM", Long.class));
    // The percent sign is stripped before parsing, so "30%" becomes 30.0; a null, empty or "%"
    // value becomes null, and text that is not a number throws NumberFormatException.
    info.setMemoryLimit(
        row.typedGetConvert(
            "MEMORY_LIMIT",
            String.class,
            s ->
                Optional.ofNullable(s)
                    .map(e -> e.replace("%", "").trim())
                    .filter(StringUtils::isNotEmpty)
                    .map(Double::valueOf)
                    .orElse(null)));

    // Parsed as an Integer after stripping "%", so "50%" becomes 50; a decimal such as "1.5%"
    // throws NumberFormatException.
    info.setCpuHardLimit(
        row.typedGetConvert(
            "CPU_HARD_LIMIT",
            String.class,
            o ->
                Optional.ofNullable(o)
                    .map(e -> e.replace("%", "").trim())
                    .filter(StringUtils::isNotEmpty)
                    .map(Integer::valueOf)
                    .orElse(null)));

    return info;
  }

  /**
   * Only non-null fields become properties, so an absent value is never sent; the name is not a
   * property. The memory limit regains its percent sign, e.g. 30.0 becomes "30.0%", and the flag
   * becomes "true" or "false".
   */
  private Map<String, String> extractWorkloadGroupProperties(WorkloadGroupInfo info) {
    Map<String, String> props = new HashMap<>();
    Optional.ofNullable(info.getCpuShare())
        .ifPresent(e -> props.put("cpu_share", String.valueOf(e)));
    Optional.ofNullable(info.getMemoryLimit()).map(e -> e + "%").ifPresent(e -> props.put("memory_limit", e));
    Optional.ofNullable(info.getEnableMemoryOverCommit())
        .map(e -> e ? "true" : "false")
        .ifPresent(e -> props.put("enable_memory_overcommit", e));
    Optional.ofNullable(info.getMaxConcurrency())
        .ifPresent(e -> props.put("max_concurrency", String.valueOf(e)));
    Optional.ofNullable(info.getMaxQueueSize())
        .ifPresent(e -> props.put("max_queue_size", String.valueOf(e)));
    Optional.ofNullable(info.getQueueTimeout())
        .ifPresent(e -> props.put("queue_timeout", String.valueOf(e)));
    Optional.ofNullable(info.getCpuHardLimit())
        .ifPresent(e -> props.put("cpu_hard_limit", String.valueOf(e)));
    Optional.ofNullable(info.getScanThreadNum())
        .ifPresent(e -> props.put("scan_thread_num", String.valueOf(e)));
    return props;
  }

  @Override
  public WorkloadGroupInfo getWorkloadGroup(String name) throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      jdbcOpProxy.switchCatalog(conn, "internal");
      JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, WorkloadSql.getWorkloadGroup(name));
      // Returns null when no group matches the name; only the first row is used.
      return rs.getFirstRow()
          .map(this::convertWorkGroupRowRecord)
          .orElse(null);
    }
  }

  @Override
  public List<String> listWorkloadGroupNames() throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      jdbcOpProxy.switchCatalog(conn, "internal");
      JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, WorkloadSql.listWorkloadGroupNames());
      // Reads the first column of each row and sorts the names in natural string order.
      return rs.getRows().stream()
          .map(row -> row.typedGetFirst(String.class))
          .sorted()
          .collect(Collectors.toList());
    }
  }

  @Override
  public Boolean createWorkloadGroup(WorkloadGroupInfo info) throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    // The name is checked before any connection is opened, so an empty or null name fails without
    // touching the cluster.
    if (StringUtils.isEmpty(info.getName())) {
      throw new BusinessException("workload group name is empty");
    }
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      jdbcOpProxy.switchCatalog(conn, "internal");
      boolean existGroup = existWorkloadGroup(conn, info.getName());
      if(existGroup) {
        throw new BusinessException(String.format("workload group(%s) already exists", info.getName()));
      }
      // A zero memory limit is treated as unset, so no memory_limit property is sent and the group
      // is created without one; 0.0 compares equal to 0 after unboxing.
      if(info.getMemoryLimit() != null && info.getMemoryLimit() == 0) {
        info.setMemoryLimit(null);
      }
      Map<String, String> properties = extractWorkloadGroupProperties(info);
      jdbcOpProxy.executeUpdate(conn, WorkloadSql.createWorkloadGroup(info.getName(), properties));
      return true;
    }
  }

  /**
   * Any returned row counts as the group existing; the same query backs getWorkloadGroup.
   */
  private boolean existWorkloadGroup(JdbcOpConnection conn, String name) throws Exception {
    JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, WorkloadSql.getWorkloadGroup(name));
    return !rs.getRows().isEmpty();
  }

  @Override
  public Boolean updateWorkloadGroup(WorkloadGroupInfo info) throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    if (StringUtils.isEmpty(info.getName())) {
      throw new BusinessException("workload group name is empty");
    }
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      jdbcOpProxy.switchCatalog(conn, "internal");
      // Updating a missing group throws, whereas deleteWorkloadGroup reports a missing group by
      // returning false.
      boolean noExistGroup = !existWorkloadGroup(conn, info.getName());
      if(noExistGroup) {
        throw new BusinessException(String.format("workload group(%s) does not exists", info.getName()));
      }
      // A 0 memory limit cannot be removed by ALTER, which leaves properties it does not receive
      // unchanged. The supplied properties are therefore altered first, so one the server rejects
      // fails while the group still stands, and the group is then dropped and created again with
      // all its current properties but the memory limit.
      if(info.getMemoryLimit() != null && info.getMemoryLimit() == 0) {
        info.setMemoryLimit(null);
        Map<String, String> properties = extractWorkloadGroupProperties(info);
        // When the memory limit was the only supplied field, the map is empty and the ALTER is
        // skipped.
        if (!properties.isEmpty()) {
          jdbcOpProxy.executeUpdate(conn, WorkloadSql.alterWorkloadGroup(info.getName(), properties));
        }
        // The group is read back after the ALTER so the recreate uses the server's values,
        // including those just changed; if the group has vanished, orElseThrow throws
        // NoSuchElementException before anything is dropped.
        WorkloadGroupInfo current = convertWorkGroupRowRecord(
            jdbcOpProxy.executeQuery(conn, WorkloadSql.getWorkloadGroup(info.getName())).getFirstRow().orElseThrow());
        // Clearing the limit on the read-back copy keeps the old memory limit out of the create
        // statement.
        current.setMemoryLimit(null);
        properties = extractWorkloadGroupProperties(current);
        // a zero memory limit is cleared by dropping and recreating the group
        jdbcOpProxy.executeUpdate(conn, WorkloadSql.dropWorkloadGroup(info.getName()));
        jdbcOpProxy.executeUpdate(conn, WorkloadSql.createWorkloadGroup(info.getName(), properties));
      } else {
        // Here the map is sent even when empty, unlike the zero-limit branch above.
        Map<String, String> properties = extractWorkloadGroupProperties(info);
        jdbcOpProxy.executeUpdate(conn, WorkloadSql.alterWorkloadGroup(info.getName(), properties));
      }
      return true;
    }
  }

  @Override
  public Boolean deleteWorkloadGroup(String name) throws Exception {
    UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
    try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
      jdbcOpProxy.switchCatalog(conn, "internal");
      // A missing group makes the method return false without issuing a DROP; true means the DROP
      // statement ran.
      boolean existGroup = existWorkloadGroup(conn, name);
      if(!existGroup) {
        return false;
      }
      jdbcOpProxy.executeUpdate(conn, WorkloadSql.dropWorkloadGroup(name));
      return true;
    }
  }

}
