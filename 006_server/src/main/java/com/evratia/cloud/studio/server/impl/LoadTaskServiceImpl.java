/*
 * Lists, inspects, cancels, pauses, resumes and alters data load jobs in one database for the
 * current user. Each method opens its own connection, switches to the internal catalog, selects
 * the database and runs statements built by LoadSql. The type string picks the statement family:
 * "STREAM" for stream loads, "ROUTINE" for routine loads, and any other value, null included, for
 * regular loads. An exception whose message mentions "Unknown database" becomes an empty list,
 * null, false or a "not found" BusinessException, depending on the method; all other exceptions
 * are rethrown.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.load.LoadTaskDetail;
import com.evratia.cloud.studio.api.load.LoadTaskSummary;
import com.evratia.cloud.studio.api.load.UpdateRoutineLoadRequest;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.sqls.LoadSql;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.server.LoadTaskService;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LoadTaskServiceImpl implements LoadTaskService {
    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    /**
     * Merges three listings into LoadTaskSummary rows. Regular loads come from SHOW LOAD, with
     * their own Type column. Stream loads take Status as state and StartTime as create time.
     * Routine loads take Name as label. The merged list is sorted newest first.
     */
    @Override
    public List<LoadTaskSummary> listLoadTasks(String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            // SHOW LOAD
            List<LoadTaskSummary> loads = jdbcOpProxy.executeQuery(conn, LoadSql.showLoad(db))
                    .getRows()
                    .stream()
                    .map(r -> new LoadTaskSummary()
                            .setName(r.typedGet("Label", String.class))
                            .setType(r.typedGet("Type", String.class))
                            .setState(r.typedGet("State", String.class))
                            .setUser(r.typedGet("User", String.class))
                            .setCreateTime(r.typedGet("CreateTime", String.class))
                    )
                    .collect(Collectors.toList());
            // SHOW STREAM LOAD
            List<LoadTaskSummary> streamLoads = jdbcOpProxy.executeQuery(conn,LoadSql.showStreamLoad(db))
                    .getRows()
                    .stream()
                    .map(r -> new LoadTaskSummary()
                            .setName(r.typedGet("Label", String.class))
                            .setType("STREAM")
                            .setState(r.typedGet("Status", String.class))
                            .setUser(r.typedGet("User", String.class))
                            .setCreateTime(r.typedGet("StartTime", String.class))
                    )
                    .collect(Collectors.toList());
            // SHOW ROUTINE
            List<LoadTaskSummary> routineLoads = jdbcOpProxy.executeQuery(conn, LoadSql.showRoutineLoad())
                    .getRows()
                    .stream()
                    .map(r -> new LoadTaskSummary()
                            .setName(r.typedGet("Name", String.class))
                            .setType("ROUTINE")
                            .setState(r.typedGet("State", String.class))
                            .setUser(r.typedGet("User", String.class))
                            .setCreateTime(r.typedGet("CreateTime", String.class))
                    )
                    .collect(Collectors.toList());
            // Sized for all three lists so the addAll calls fit without growing.
            List<LoadTaskSummary> finalResult = new ArrayList<>(loads.size() + streamLoads.size() + routineLoads.size());
            finalResult.addAll(loads);
            finalResult.addAll(streamLoads);
            finalResult.addAll(routineLoads);
            // The sort compares the create time strings in reverse, so it is chronological only
            // when all three sources format times alike.
            finalResult.sort((o1, o2) -> o2.getCreateTime().compareTo(o1.getCreateTime()));
            // The setters return the summary itself, so a null user is replaced in place with
            // "unknown" and that same object is kept.
            return finalResult.stream().map(e -> {
                if (e.getUser() == null) {
                    return e.setUser("unknown");
                }
                return e;
            }).collect(Collectors.toList());
        }catch (Exception ex){
            // A missing database means there is nothing to list, so the caller gets an empty list
            // instead of an error.
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                return new ArrayList<>();
            }
            throw ex;
        }
    }

    /**
     * Returns one job with its whole result row as the info map, or null when no row matches. A
     * missing database also gives null, so the caller cannot tell it apart from a missing job.
     */
    @Override
    public LoadTaskDetail getLoadTaskDetail(String db, String name, String type) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            LoadTaskDetail result = null;
            if ("STREAM".equals(type)) {
                result = jdbcOpProxy.executeQuery(conn, LoadSql.getStreamLoadByLabel(db, name))
                        .getFirstRow()
                        .map(r -> new LoadTaskDetail()
                                .setName(r.typedGet("Label", String.class))
                                .setType("STREAM")
                                .setInfo(r.asMap())
                        )
                        .orElse(null);
            } else if ("ROUTINE".equals(type)) {
                // The routine lookup may return several rows, so only a row whose Name equals the
                // requested name exactly is accepted.
                result = jdbcOpProxy.executeQuery(conn, LoadSql.getRoutineLoadByName(name))
                        .getRows()
                        .stream()
                        .filter(row -> name.equals(row.typedGet("Name", String.class)))
                        .findAny()
                        .map(r -> new LoadTaskDetail()
                                .setName(r.typedGet("Name", String.class))
                                .setType("ROUTINE")
                                .setInfo(r.asMap())
                        )
                        .orElse(null);
            } else {
                // Covers every type other than STREAM and ROUTINE; the returned type is read from
                // the row's Type column, not from the argument.
                result = jdbcOpProxy.executeQuery(conn, LoadSql.getLoadByLabel(db, name))
                        .getFirstRow()
                        .map(r -> new LoadTaskDetail()
                                .setName(r.typedGet("Label", String.class))
                                .setType(r.typedGet("Type", String.class)
                                )
                                .setInfo(r.asMap()))
                        .orElse(null);
            }
            // Only a User key that is present but mapped to null is filled with "unknown"; an
            // absent key stays absent.
            if(result != null && result.getInfo() != null && result.getInfo().containsKey("User")){
                if(result.getInfo().get("User") == null){
                    result.getInfo().put("User", "unknown");
                }
            }
            return result;
        } catch (Exception ex){
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                return null;
            }
            throw ex;
        }
    }

    /**
     * Stream loads are refused outright. For a routine load, the job must exist and is then
     * stopped; for any other type, the load must exist and is then cancelled by label. In the
     * existence checks, any returned row counts as a match.
     */
    @Override
    public boolean cancelLoadTask(String db, String name, String type) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            if ("STREAM".equals(type)) {
                // This throw is inside the try, so it passes through the catch; its message lacks
                // "Unknown database", so it is rethrown unchanged.
                throw new BusinessException("Stream load task can not be canceled");
            }
            if ("ROUTINE".equals(type)) {
                // 确保存在
                jdbcOpProxy.executeQuery(conn, LoadSql.getRoutineLoadByName(name))
                        .getFirstRow()
                        .orElseThrow(() -> new BusinessException("Routine load task not found"));
                // 停止job的
                jdbcOpProxy.execute(conn, LoadSql.stopRoutineLoad(db, name));                // STOP ROUTINE
            } else {
                // 确保存在
                jdbcOpProxy.executeQuery(conn, LoadSql.getLoadByLabel(db, name))
                        .getFirstRow()
                        .orElseThrow(() -> new BusinessException("Load task not found"));
                // CANCEL LOAD
                jdbcOpProxy.execute(conn, LoadSql.cancelLoad(db, name));
            }
            return true;
        }catch (Exception ex){
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                // False is returned only for a missing database; a missing job still throws "not
                // found".
                return false;
            }
            throw ex;
        }
    }

    /**
     * The nested try closes the connection before the catch runs, so errors from the work and from
     * closing are mapped the same way. A missing database is reported as a missing task.
     */
    @Override
    public boolean pauseRoutineLoadTask(String db, String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try {
            try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
                jdbcOpProxy.switchInternalCatalog(conn);
                jdbcOpProxy.useDatabase(conn, db);
                // 确保存在
                jdbcOpProxy.executeQuery(conn, LoadSql.getRoutineLoadByName(name))
                        .getFirstRow()
                        .orElseThrow(() -> new BusinessException("Routine load task not found"));
                // ALTER ROUTINE PAUSE
                jdbcOpProxy.execute(conn,LoadSql.pauseRoutineLoad(db, name));
            }
            return true;
        } catch (Exception ex) {
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                throw new BusinessException("Routine load task not found");
            }
            throw ex;
        }
    }

    /**
     * Mirrors pauseRoutineLoadTask: checks that the job exists, then runs the resume statement,
     * and maps a missing database to "not found".
     */
    @Override
    public boolean resumeRoutineLoadTask(String db, String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try {
            try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
                jdbcOpProxy.switchInternalCatalog(conn);
                jdbcOpProxy.useDatabase(conn, db);
                // 确保存在
                jdbcOpProxy.executeQuery(conn, LoadSql.getRoutineLoadByName(name))
                        .getFirstRow()
                        .orElseThrow(() -> new BusinessException("Routine load task not found"));
                // ALTER ROUTINE RESUME
                jdbcOpProxy.execute(conn, LoadSql.resumeRoutineLoad(db, name));
            }
            return true;
        }catch (Exception ex){
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                throw new BusinessException("Routine load task not found");
            }
            throw ex;
        }
    }

    /**
     * Updates a routine load job from the request, with validation done before any connection is
     * opened.
     */
    @Override
    public boolean updateRoutineLoadTask(UpdateRoutineLoadRequest req) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // The first validation message throws out of forEach, so at most one message is reported
        // and later ones are dropped.
        UpdateRoutineLoadRequest.valid(req).forEach(msg -> {
            throw new IllegalArgumentException(msg);
        });
        try {
            try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
                jdbcOpProxy.switchInternalCatalog(conn);
                jdbcOpProxy.useDatabase(conn, req.getDb());
                JdbcOpResultSet.Row loadInfoRow = jdbcOpProxy.executeQuery(conn,
                                LoadSql.getRoutineLoadByName(req.getName())
                        )
                        .getFirstRow()
                        .orElseThrow(() -> new BusinessException("Routine load task not found"));
                // A null datasource type in the request falls back to the existing job's
                // DataSourceType column, so the update statement is always built for a concrete
                // type.
                String dsType = Option.of(req.getDatasourceType()).getOrElse(
                        loadInfoRow.typedGet("DataSourceType", String.class)
                );
                Option<String> updateSql = LoadSql.updateRoutine(req.getDb(), req.getName(), dsType, req.getJobProperties(),
                        req.getDatasourceProperties());
                // If LoadSql builds no statement from the given properties, nothing is executed
                // and false is returned; the connection still closes.
                if (updateSql.isEmpty()) {
                    return false;
                }
                jdbcOpProxy.execute(conn, updateSql.get());
            }
            // True is returned only after the update statement ran without an exception.
            return true;
        } catch ( Exception ex){
            if(ExceptionUtil.messageContainsAnyIgnoreCase(ex,"Unknown database")){
                throw new BusinessException("Routine load task not found");
            }
            throw ex;
        }
    }
}
