/*
 * Serves metadata browsing and management for the current user, whose key comes from TokenUtil on
 * each call. Most methods open a connection through JdbcProxy (plain JDBC statements) or
 * JdbcOpProxy (row-mapped connections), switch catalog and database, run statements built by
 * MetadataSql, and copy result columns into response objects by column name. Keyword search fans
 * out per catalog and per database on the pool that init creates. Across the catalog-aware
 * methods, an empty catalog or "internal" means the internal catalog, and other catalogs are
 * read-only or short-circuited. Capability checks on the connected cluster choose the search
 * strategy and whether async materialized views are listed or filtered. Errors are logged and
 * rethrown, except for message patterns mapped to empty lists, null, false or specific exceptions.
 */
package com.evratia.cloud.studio.server.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.evratia.cloud.studio.api.data.request.CreateDatabaseRequest;
import com.evratia.cloud.studio.api.data.request.UpdateCatalogRequest;
import com.evratia.cloud.studio.api.data.response.CatalogDetailResponse;
import com.evratia.cloud.studio.api.data.response.DataSearchResponse;
import com.evratia.cloud.studio.api.data.response.DatabaseDetailResponse;
import com.evratia.cloud.studio.api.data.response.FunctionDetailResponse;
import com.evratia.cloud.studio.api.data.response.MaterializedViewDetailResponse;
import com.evratia.cloud.studio.api.data.response.MaterializedViewOverviewResponse;
import com.evratia.cloud.studio.api.data.response.SearchResponse;
import com.evratia.cloud.studio.api.data.response.TableDetailResponse;
import com.evratia.cloud.studio.api.data.response.TableFieldResponse;
import com.evratia.cloud.studio.api.data.response.TableIndexResponse;
import com.evratia.cloud.studio.api.data.response.TableOverviewResponse;
import com.evratia.cloud.studio.api.data.response.TablePreviewResponse;
import com.evratia.cloud.studio.api.data.response.ViewDetailResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.api.user.privilege.TableKey;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.ExternalCatalogException;
import com.evratia.cloud.studio.common.exception.MetadataCollectionNotExistException;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.sqls.MetadataSql;
import com.evratia.cloud.studio.common.utils.Async;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.server.DataService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service. The autowired proxies, the user-space manager and the version
 * component are shared by every call. Per-call state lives only in local connections, statements
 * and result lists, and the connection is opened and closed within the call that uses it.
 */
@Service
public class DataServiceImpl implements DataService {
    private static final Logger log =  LoggerFactory.getLogger(DataServiceImpl.class);

    /**
     * Row cap for the two search queries on the path without catalog support. The table query gets
     * only what is left after databases; for example, 150 matching databases leave a limit of 50
     * table rows.
     */
    private static final int KEY_WORD_SEARCH_MAX_COUNT = 200;

    /**
     * Pool that searchListViaShow hands to Async.asyncFromList. It is assigned only in init, so
     * keyword search relies on the bean having been post-constructed.
     */
    private Executor keywordSearchExecutor;

    @Autowired private JdbcProxy jdbcProxy;

    @Autowired private JdbcOpProxy jdbcOpProxy;

    @Autowired private UserSpaceManager userSpaceManager;

    /**
     * Capability checks against the connected cluster. This class asks it about catalog support,
     * cloud connections and async materialized view support.
     */
    @Autowired private ClusterVersionComponent dorisVersionComponent;

    /**
     * Picks the pool's bounds and rejection policy from the configured space type. Both pools keep
     * 4 core threads, a 60-second keep-alive and an unbounded LinkedBlockingQueue. With an
     * unbounded queue, ThreadPoolExecutor queues new tasks once the core threads are busy rather
     * than starting more threads.
     */
    @PostConstruct
    public void init() {
        // Enterprise-family spaces use CallerRunsPolicy, so a rejected task runs on the submitting
        // thread instead of failing.
        if (ConfOptions.SPACE_TYPE.value().isEnterpriseFamily()) {
            keywordSearchExecutor = new ThreadPoolExecutor(4, 80, 60L,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );
        } else {
            // Other spaces use AbortPolicy, under which a rejected submission throws
            // RejectedExecutionException to the caller.
            keywordSearchExecutor = new ThreadPoolExecutor(4, 100, 60L,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }
    }

    /**
     * Returns catalogs, databases and tables whose names contain keyWord, each together with its
     * parent entries, plus functions when the show-based path runs. The user key is read before
     * the empty check, and an empty or null keyword returns an empty set without opening a
     * connection. The catalog-support probe opens and closes its own connection before the search
     * strategy is chosen.
     */
    @Override
    public Set<DataSearchResponse> searchList(String keyWord)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if (StringUtils.isEmpty(keyWord)) {
            return Sets.newHashSet();
        }
        // The connection key resolved here is shared by the probe and by whichever search runs, so
        // both reach the same cluster.
        ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        try {
            if (!isDorisSupportCatalog(connectionKey, userKey)) {
                return searchListWithNoMultipleCatalog(connectionKey, userKey, keyWord);
            } else {
                return searchListViaShow(connectionKey, userKey, keyWord);
            }
        } catch (Exception e) {
            log.error("search keyword error.", e);
            throw e;
        }
    }
    
    /**
     * Narrows the full keyword search by scope. "catalog" keeps catalog entries; "database" keeps
     * databases plus their parent catalogs; "table" and "view" keep base tables, split by the
     * internal view list, plus their parent databases and catalogs. Any other scope, including
     * null, returns the full result unfiltered.
     */
    @Override
    public Set<DataSearchResponse> searchListWithScope(String keyWord, String scope) throws Exception {
        TokenUtil.getCurrentUserKey();
        Set<DataSearchResponse> searchAll = searchList(keyWord);
        Set<DataSearchResponse> result = new HashSet<>();
        if ("catalog".equals(scope)) {
            result = searchAll
                    .stream()
                    .filter(e -> "CATALOG".equals(e.getType()))
                    .collect(Collectors.toSet());
        } else if ("database".equals(scope)) {
            // Database entries are selected by the literal type label "DATABASE" that both search
            // paths assign.
            Set<DataSearchResponse> dbs = searchAll.stream()
                    .filter(e -> "DATABASE".equals(e.getType()))
                    .collect(Collectors.toSet());
            // A database's parent catalog is found by comparing its parentId with catalog entry
            // names; only the first match is kept, and databases with no matching catalog entry
            // add nothing.
            Set<DataSearchResponse> catalogs = dbs.stream()
                    .map(e -> {
                        String parentId = e.getParentId();
                        return searchAll.stream()
                                .filter(t -> parentId.equals(t.getName()) && "CATALOG".equals(t.getType()))
                                .findFirst()
                                .orElse(null);
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            result.addAll(dbs);
            result.addAll(catalogs);
        } else if ("table".equals(scope) || "view".equals(scope)) {
            // Only entries labelled "BASE TABLE" are taken. Tables that the no-catalog search
            // labelled with another TABLE_TYPE value are not picked up here.
            Set<DataSearchResponse> tables = searchAll
                    .stream()
                    .filter(e -> "BASE TABLE".equals(e.getType()))
                    .collect(Collectors.toSet());
            // A table's parentId holds only the database name, so the first DATABASE entry with
            // that name is taken, whichever catalog it sits in.
            Set<DataSearchResponse> dbs = tables.stream()
                    .map(e -> {
                        String parentId = e.getParentId();
                        return searchAll.stream()
                                .filter(t -> parentId.equals(t.getName()) && "DATABASE".equals(t.getType()))
                                .findFirst()
                                .orElse(null);
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Catalogs are resolved from the databases just found, giving the table's full
            // ancestor chain.
            Set<DataSearchResponse> catalogs = dbs.stream()
                    .map(e -> {
                        String parentId = e.getParentId();
                        return searchAll.stream()
                                .filter(t -> parentId.equals(t.getName()) && "CATALOG".equals(t.getType()))
                                .findFirst()
                                .orElse(null);
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Search results do not tell views apart from tables, so each base table is checked
            // against the internal catalog's view list. This opens another connection.
            List<TableKey> viewAll = this.listInternalViews();
            List<DataSearchResponse> views = new ArrayList<>();
            List<DataSearchResponse> newTables = new ArrayList<>();
            for (DataSearchResponse table : tables) {
                // A table counts as a view only when catalog "internal", database and table name
                // all match a TableKey. For example, table "v1" under database "sales" matches the
                // key (internal, sales, v1).
                boolean isView = viewAll.stream()
                        .anyMatch(e -> "internal".equals(e.getCatalog())
                                && e.getTable().equals(table.getName())
                                && e.getDb().equals(table.getParentId()));
                if (isView) {
                    // The type is changed on the object itself, so the same instance in searchAll
                    // now also reads "VIEW".
                    table.setType("VIEW");
                    views.add(table);
                } else {
                    newTables.add(table);
                }
            }
            // Only one partition is returned. The databases and catalogs are added in both cases
            // so the caller can rebuild the tree, even when they lead only to entries of the other
            // partition.
            if ("table".equals(scope)) {
                result.addAll(newTables);
            } else {
                result.addAll(views);
            }
            result.addAll(dbs);
            result.addAll(catalogs);
        } else {
            result = searchAll;
        }
        return result;
    }
    
    /**
     * Lists every view of the internal catalog by querying information_schema with
     * MetadataSql.getInternalViews. Each row is mapped to a TableKey holding catalog, database and
     * table. The connection is closed by try-with-resources.
     */
    @Override
    public List<TableKey> listInternalViews() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // Switching to the internal catalog first makes information_schema resolve inside the
            // internal catalog, whatever catalog the connection last used.
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, "information_schema");
            JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, MetadataSql.getInternalViews());
            return resultSet.getRows().stream().map(row -> {
                // toString is called on each cell, so a missing column or a null cell throws
                // NullPointerException and fails the whole list.
                String catalog = row.get("TABLE_CATALOG").toString();
                String database = row.get("TABLE_SCHEMA").toString();
                String table = row.get("TABLE_NAME").toString();
                return new TableKey().setCatalog(catalog).setDb(database).setTable(table);
            }).collect(Collectors.toList());
        }
    }

    /**
     * doris是否支持catalog，SelectDB Cloud 或 1.2.0 及以上版本支持catalog
     */
    private boolean isDorisSupportCatalog(ConnectionKey connKey, UserSpaceUserKey userKey) throws Exception {
        // Reports catalog support. Cloud connections are accepted without a version check;
        // otherwise the cluster version must be at least DORIS_CATALOG_SUPPORT_VERSION. The
        // connection is closed when the check returns.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(connKey, userKey)) {
            boolean isSelectDBCloud = dorisVersionComponent.isSelectDBCloudConnection(conn);
            if (isSelectDBCloud) {
                return true;
            }
            return dorisVersionComponent.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.DORIS_CATALOG_SUPPORT_VERSION);
        }
    }

    /**
     * 当doris支持catalog时，使用show catalog，show database，show tables，show functions语句实现搜索功能
     */
    private Set<DataSearchResponse> searchListViaShow(ConnectionKey connKey,
            UserSpaceUserKey userKey, String keyword) throws Exception {
        // Stage one reads the catalog names, running with catalog "internal". Each later stage
        // needs the previous stage's list, so the stages run one after another, and the work
        // within a stage runs in parallel on keywordSearchExecutor.
        List<String> catalogs = this.jdbcProxy
                .executeQueryWithCatalog(connKey, userKey, MetadataSql.getCatalogs(), "internal")
                .getRows().stream().map(row -> row.typedGet("CatalogName", String.class))
                .collect(Collectors.toList());
        // pair: (catalog, db)
        List<Pair<String, String>> databases = Async.asyncFromList(catalogs, keywordSearchExecutor,
                catalog -> {
                    // Each catalog lists its databases on its own task. A failure is logged and
                    // that catalog contributes no databases, so one unreachable catalog does not
                    // fail the search. The thenApply below flattens the per-catalog results into
                    // (catalog, db) pairs, and get() blocks until every catalog is done.
                    try {
                        List<String> dbs = this.jdbcProxy
                                .executeQueryWithCatalog(connKey, userKey, MetadataSql.getDatabases(), catalog)
                                .getRows().stream().map(row -> row.typedGetFirst(String.class)).collect(Collectors.toList());
                        return Pair.of(catalog, dbs);
                    } catch (Exception e) {
                        log.error("Fail to execute show databases on catalog: {}", catalog, e);
                        return Pair.of(catalog, new ArrayList<String>());
                    }
                }).thenApply(rs -> rs.stream().flatMap(
                        e -> e.getRight().stream().map(db -> Pair.of(e.getLeft(), db)))
                        .collect(Collectors.toList())).get();
        // The internal-catalog databases are kept aside here because the function stage queries
        // only those.
        List<Pair<String, String>> internalDatabases = databases.stream()
                .filter(e -> "internal".equals(e.getLeft())).collect(Collectors.toList());
        // triple: (catalog, db, tbl)
        List<Triple<String, String, String>> tables = Async.asyncFromList(databases, keywordSearchExecutor, t -> {
            String catalog = t.getLeft();
            String db = t.getRight();
            // Each (catalog, db) pair lists its tables on its own task. An error leaves that
            // database empty, and get() waits for all of them. The results are flattened into
            // (catalog, db, table) triples.
            try {
                List<String> tbls = this.jdbcProxy
                        .executeQueryWithDatabase(connKey, userKey, MetadataSql.getTables(), db, catalog)
                        .getRows().stream().map(row -> row.typedGetFirst(String.class)).collect(Collectors.toList());
                return Triple.of(catalog, db, tbls);
            } catch (Exception e) {
                log.error("Fail to execute show tables on database:{}.{}", catalog, db, e);
                return Triple.of(catalog, db, new ArrayList<String>());
            }
        }).thenApply(rs -> rs.stream().flatMap(
                e -> e.getRight().stream().map(tbl -> Triple.of(e.getLeft(), e.getMiddle(), tbl)))
                .collect(Collectors.toList())).get();

        // show function 只查询内部Catalog中的库
        List<Triple<String, String, String>> functions = Async.asyncFromList(internalDatabases, keywordSearchExecutor, t -> {
            String catalog = t.getLeft();
            String db = t.getRight();
            // Functions are listed only for internal databases, always with catalog "internal". A
            // failing database is logged and contributes nothing.
            try {
                List<String> funcs = this.jdbcProxy
                        .executeQueryWithDatabase(connKey, userKey, MetadataSql.showFunction(), db, "internal")
                        .getRows().stream().map(row -> row.typedGetFirst(String.class)).collect(Collectors.toList());
                return Triple.of(catalog, db, funcs);
            } catch (Exception e) {
                log.error("Fail to execute show functions on database:{}.{}", catalog, db, e);
                return Triple.of(catalog, db, new ArrayList<String>());
            }
        }).thenApply(rs -> rs.stream().flatMap(
                e -> e.getRight().stream().map(tbl -> Triple.of(e.getLeft(), e.getMiddle(), tbl)))
                .collect(Collectors.toList())).get();

        // 生成好用于前端封装的数据
        Function<String, DataSearchResponse> genCatalogDSR = catalog -> new DataSearchResponse().setName(catalog)
                .setFullPath(catalog).setType("CATALOG");
        // Full paths join names with dots. Catalog "internal" and database "sales" give
        // "internal.sales", and a table "orders" in it gives "internal.sales.orders".
        Function<Pair<String, String>, DataSearchResponse> genDatabaseDSR = db -> new DataSearchResponse()
                .setName(db.getRight()).setParentId(db.getLeft()).setFullPath(String.format("%s.%s", db.getLeft(), db.getRight())).setType("DATABASE");
        Function<Triple<String, String, String>, DataSearchResponse> genTableDSR = tbl -> new DataSearchResponse()
                .setName(tbl.getRight()).setParentId(tbl.getMiddle()).setFullPath(String.format("%s.%s.%s", tbl.getLeft(), tbl.getMiddle(), tbl.getRight()))
                .setType("BASE TABLE");
        // Functions share the three-part path shape with tables and differ only in their type
        // label.
        Function<Triple<String, String, String>, DataSearchResponse> genFunctionDSR = tbl -> new DataSearchResponse()
                .setName(tbl.getRight()).setParentId(tbl.getMiddle()).setFullPath(String.format("%s.%s.%s", tbl.getLeft(), tbl.getMiddle(), tbl.getRight()))
                .setType("FUNCTION");
        // Matching is a case-sensitive substring test on each name. Each hit also adds its parent
        // entries, and repeated parents collapse in the HashSet only as far as DataSearchResponse
        // equality allows.
        Set<DataSearchResponse> searchRs = new HashSet<>();
        catalogs.stream().filter(e -> e.contains(keyword)).forEach(e -> searchRs.add(genCatalogDSR.apply(e)));
        // A database hit also adds its catalog even when the catalog name lacks the keyword. For
        // example, keyword "ord" against database "orders" in catalog "ext1" adds both
        // "ext1.orders" and "ext1".
        databases.stream().filter(e -> e.getRight().contains(keyword)).forEach(e -> {
            searchRs.add(genDatabaseDSR.apply(e));
            searchRs.add(genCatalogDSR.apply(e.getLeft()));
        });
        // A table hit adds the table, its database and its catalog. The table's parentId is only
        // the database name, while fullPath keeps all three parts.
        tables.stream().filter(e -> e.getRight().contains(keyword)).forEach(e -> {
            searchRs.add(genTableDSR.apply(e));
            searchRs.add(genDatabaseDSR.apply(Pair.of(e.getLeft(), e.getMiddle())));
            searchRs.add(genCatalogDSR.apply(e.getLeft()));
        });
        // Function hits are expanded the same way as table hits, under their internal database and
        // catalog.
        functions.stream().filter(e -> e.getRight().contains(keyword)).forEach(e -> {
            searchRs.add(genFunctionDSR.apply(e));
            searchRs.add(genDatabaseDSR.apply(Pair.of(e.getLeft(), e.getMiddle())));
            searchRs.add(genCatalogDSR.apply(e.getLeft()));
        });
        return searchRs;
    }

    /**
     * doris不支持catalog
     */
    private Set<DataSearchResponse> searchListWithNoMultipleCatalog(ConnectionKey connectionKey, UserSpaceUserKey userKey,
            String keyWord) throws Exception {
        // Used when catalogs are unsupported. One connection and statement, closed by
        // try-with-resources, run two searches built by MetadataSql: databases first, then tables
        // with the row budget left over. Catalog, database and table entries are gathered in
        // separate sets and merged at the end.
        Set<DataSearchResponse> catalogResult = Sets.newHashSet();
        Set<DataSearchResponse> databaseResult = Sets.newHashSet();
        Set<DataSearchResponse> tableResult = Sets.newHashSet();
        Set<DataSearchResponse> results = Sets.newHashSet();
        try (Connection connection = jdbcProxy.getConnection(connectionKey, userKey);
            Statement statement = connection.createStatement()) {
            // search db
            JdbcResultSet dbs = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.searchDb(keyWord, KEY_WORD_SEARCH_MAX_COUNT));
            // Each row's columns are found by name, so column order does not matter. A column
            // absent from the result leaves that field null.
            for (List<Object> dbsData : dbs.getDatas()) {
                SearchResponse response = new SearchResponse();
                for (int i = 0; i < dbs.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = dbs.getColumns().get(i);
                    // catalog
                    if ("CATALOG_NAME".equals(column.getColumnName())) {
                        response.setCatalog((String) dbsData.get(i));
                    }
                    // database
                    if ("SCHEMA_NAME".equals(column.getColumnName())) {
                        response.setDb((String) dbsData.get(i));
                    }
                }
                // catalog
                if (!StringUtils.isEmpty(response.getCatalog())) {
                    // A catalog entry is made only when the row carries a non-empty catalog name.
                    DataSearchResponse catalog = new DataSearchResponse();
                    catalog.setName(response.getCatalog());
                    catalog.setType("CATALOG");
                    catalogResult.add(catalog);
                }
                // database
                DataSearchResponse database = new DataSearchResponse();
                // The database entry is made either way, with the row's catalog name, which may be
                // null, as its parent.
                database.setName(response.getDb());
                database.setType("DATABASE");
                database.setParentId(response.getCatalog());
                databaseResult.add(database);
            }
            // search table
            int dbCount = databaseResult.size();
            // The table query gets the budget left after databases. With a cap of 200 and 180
            // distinct databases it asks for 20 tables. The early return happens only when the
            // distinct database count is above 200; at exactly 200 the table query still runs,
            // with 0 as its count.
            if (KEY_WORD_SEARCH_MAX_COUNT - dbCount < 0) {
                results.addAll(catalogResult);
                results.addAll(databaseResult);
                return results;
            }
            JdbcResultSet tables = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.searchTable(keyWord, KEY_WORD_SEARCH_MAX_COUNT - dbCount));
            // Table rows add their catalog and database as well, so a table match brings its
            // parent entries even when they did not match the keyword themselves.
            for (List<Object> data : tables.getDatas()) {
                SearchResponse response = new SearchResponse();
                for (int i = 0; i < tables.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = tables.getColumns().get(i);
                    if ("TABLE_CATALOG".equals(column.getColumnName())) {
                        // catalog
                        response.setCatalog((String) data.get(i));
                    }
                    if ("TABLE_SCHEMA".equals(column.getColumnName())) {
                        // database
                        response.setDb((String) data.get(i));
                    }
                    if ("TABLE_NAME".equals(column.getColumnName())) {
                        // table
                        response.setTable((String) data.get(i));
                    }
                    // table type
                    if ("TABLE_TYPE".equals(column.getColumnName())) {
                        response.setTableType((String) data.get(i));
                    }
                }
                // catalog
                if (!StringUtils.isEmpty(response.getCatalog())) {
                    DataSearchResponse catalog = new DataSearchResponse();
                    catalog.setName(response.getCatalog());
                    catalog.setType("CATALOG");
                    catalogResult.add(catalog);
                }
                // database
                DataSearchResponse database = new DataSearchResponse();
                database.setName(response.getDb());
                database.setType("DATABASE");
                database.setParentId(response.getCatalog());
                databaseResult.add(database);
                // table
                DataSearchResponse table = new DataSearchResponse();
                table.setParentId(response.getDb());
                // The type is copied from TABLE_TYPE as returned, unlike the fixed "BASE TABLE"
                // label that the show-based path assigns.
                table.setType(response.getTableType());
                table.setName(response.getTable());
                tableResult.add(table);
            }
            results.addAll(catalogResult);
            results.addAll(databaseResult);
            results.addAll(tableResult);
            return results;
        }
    }

    /**
     * Returns catalog names from the catalog listing. When "internal" is present it is moved to
     * the front, and the rest keep the server's order; for example [hive1, internal, es1] becomes
     * [internal, hive1, es1].
     */
    @Override
    public List<Object> getCatalogList() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try {
            List<Object> catalogList = Lists.newArrayList();
            // The last argument is passed as null, so no particular catalog is selected for this
            // statement.
            JdbcResultSet resultSet = jdbcProxy.executeQueryWithoutDatabase(userKey,
                    MetadataSql.getCatalogs(), null);
            // Only the CatalogName column is kept from each row, and rows without that column add
            // nothing.
            for (List<Object> catalogDatas : resultSet.getDatas()) {
                for (int i = 0; i < resultSet.getColumns().size(); i++) {
                    if ("CatalogName"
                            .equals(resultSet.getColumns().get(i).getColumnName())) {
                        catalogList.add(catalogDatas.get(i));
                    }
                }
            }
            if (!catalogList.contains("internal")) {
                return catalogList;
            } else {
                List<Object> orderedCatalogList = Lists.newArrayList("internal");
                orderedCatalogList.addAll(catalogList
                        .stream()
                        .filter(e -> !e.equals("internal"))
                        .collect(Collectors.toList()));
                return orderedCatalogList;
            }
        } catch (Exception e) {
            // A server that rejects the statement is recognised by its message. "Syntax error"
            // yields an empty list, and a message mentioning multi-catalog yields only "internal".
            // Any other error is logged and rethrown.
            if (e.getMessage().contains("Syntax error")) {
                return Lists.newArrayList();
            } else if (e.getMessage().contains("multi-catalog")) {
                return Lists.newArrayList("internal");
            }
            log.error("show catalog error.", e);
            throw e;
        }
    }

    /**
     * Renames a catalog. If the new name equals the current one, ParameterException is thrown
     * before any statement runs. The current catalog name is passed as the statement's catalog.
     */
    @Override
    public Boolean updateCatalog(String catalog, UpdateCatalogRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if (catalog.equals(request.getName())) {
            log.warn("The catalog name not change ");
            throw new ParameterException("The catalog name not change.");
        }
        jdbcProxy.executeUpdateWithoutDatabase(userKey,
                MetadataSql.updateCatalog(catalog, request.getName()), catalog);
        return true;
    }

    /**
     * Returns name, type and id for each catalog, read by column name. The same message-based
     * fallbacks as getCatalogList apply: an empty list on a syntax error, and a single entry on a
     * multi-catalog message.
     */
    @Override
    public List<CatalogDetailResponse> getCatalogDetails() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try {
            List<CatalogDetailResponse> result = Lists.newArrayList();
            JdbcResultSet resultSet = jdbcProxy.executeQueryWithoutDatabase(userKey,
                    MetadataSql.getCatalogs(), null);
            for (List<Object> catalogDatas : resultSet.getDatas()) {
                CatalogDetailResponse response = new CatalogDetailResponse();
                for (int i = 0; i < resultSet.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = resultSet.getColumns().get(i);
                    // catalog name
                    if ("CatalogName".equals(column.getColumnName())) {
                        response.setName((String) catalogDatas.get(i));
                    }
                    // catalog type
                    if ("Type".equals(column.getColumnName())) {
                        response.setType((String) catalogDatas.get(i));
                    }
                    // catalog id
                    if ("CatalogId".equals(column.getColumnName())) {
                        // The id is stored as the raw cell value, without conversion.
                        response.setId(catalogDatas.get(i));
                    }
                }
                result.add(response);
            }
            return result;
        } catch (Exception e) {
            if (e.getMessage().contains("Syntax error")) {
                return Lists.newArrayList();
            } else if (e.getMessage().contains("multi-catalog")) {
                // The multi-catalog fallback builds one entry named "internal" with type
                // "internal" and id 0L.
                CatalogDetailResponse response = new CatalogDetailResponse();
                response.setName("internal");
                response.setType("internal");
                response.setId(0L);
                return Lists.newArrayList(response);
            }
            log.error("show catalog error.", e);
            throw e;
        }
    }

    /**
     * Drops a catalog. An empty or null name is rejected with ParameterException before any
     * statement runs.
     */
    @Override
    public Boolean dropCatalog(String catalog) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if (StringUtils.isEmpty(catalog)) {
            log.error("The catalog is empty.");
            throw new ParameterException("Input catalog is empty.");
        }
        jdbcProxy.executeUpdateWithoutDatabase(userKey, MetadataSql.dropCatalog(catalog), null);
        return true;
    }

    /**
     * Returns the database names of a catalog, sorted. The connection and statement are opened by
     * hand and handed to closeConnection in finally, so that call also runs with whichever of them
     * is still null when opening failed.
     */
    @Override
    public List<String> getDatabaseList(String catalog) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            List<Object> dbNames = getDatabaseNameList(catalog, connectionKey, statement);
            // Each cell is cast to String, and natural String ordering applies, so ordering is
            // case-sensitive.
            return dbNames
                    .stream()
                    .map(e -> (String) e)
                    .sorted()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("get database list error.", e);
            // Failures on an external catalog become an empty list, so one broken catalog does not
            // break the listing. Failures on the internal or empty catalog propagate.
            if (StringUtils.isNotEmpty(catalog) && !catalog.equals("internal")) {
                log.error("Get external catalog database error.");
                return Lists.newArrayList();
            } else {
                throw e;
            }
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Single hop to the show-based listing; callers depend only on this method's signature.
     */
    private List<Object> getDatabaseNameList(String catalog, ConnectionKey connectionKey,
            Statement statement) throws Exception {
        return getDatabaseListViaShow(catalog, connectionKey, statement);
    }

    /**
     * Switches the statement's catalog, runs the database listing, and flattens every cell of
     * every row into one list. A one-column result therefore gives one name per database.
     */
    private List<Object> getDatabaseListViaShow(String catalog, ConnectionKey connectionKey,
            Statement statement) throws Exception {
        jdbcProxy.switchCatalog(connectionKey, statement, catalog);
        JdbcResultSet resultSet = jdbcProxy.executeQuery(connectionKey, statement,
                MetadataSql.getDatabases());
        List<Object> dbs = Lists.newArrayList();
        resultSet.getDatas().forEach(dbs::addAll);
        return dbs;
    }

    /**
     * True when the internal catalog's information_schema has any table matching
     * metadata_name_ids, judged by the show-like query returning at least one row. Afterwards the
     * statement stays on internal.information_schema.
     */
    private boolean existMetadataNameIdsTables(ConnectionKey connectionKey,
            Statement statement) throws Exception {
        jdbcProxy.switchCatalog(connectionKey, statement, "internal");
        jdbcProxy.useDatabase(connectionKey, statement, "information_schema");
        JdbcResultSet rs = jdbcProxy.executeQuery(connectionKey, statement,
                MetadataSql.showTableLike("metadata_name_ids"));
        return !rs.getDatas().isEmpty();
    }

    /**
     * Lists databases of a catalog with their sizes. For the internal or empty catalog each
     * database is selected in turn on the shared statement and its size is read from the per-table
     * size listing; other catalogs get names only. Each useDatabase changes the statement's
     * current database, so the size query always reads the database just selected.
     */
    @Override
    public List<DatabaseDetailResponse> getDatabaseDetails(String catalog) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            JdbcResultSet resultSet = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.getDatabases());
            List<Object> dbNames = Lists.newArrayList();
            // Every cell of every row is collected, so the listing is expected to have one column
            // of names.
            resultSet.getDatas().forEach(datas -> dbNames.addAll(datas));
            List<DatabaseDetailResponse> results = Lists.newArrayList();
            if (StringUtils.isEmpty(catalog) || "internal".equals(catalog)) {
                for (Object dbName : dbNames) {
                    String db = (String) dbName;
                    DatabaseDetailResponse result = new DatabaseDetailResponse();
                    result.setName(db);
                    jdbcProxy.useDatabase(connectionKey, statement, db);
                    JdbcResultSet tableSizeInfos = jdbcProxy.executeQuery(connectionKey, statement,
                            MetadataSql.getAllTableSize());
                    String dbSize = "";
                    int tableNameIndex = 0;
                    int sizeIndex = 0;
                    // Column positions are found by name and stay 0 when the column is absent.
                    for (int i = 0; i < tableSizeInfos.getColumns().size(); i++) {
                        SqlColumnInfoDTO column = tableSizeInfos.getColumns().get(i);
                        if ("TableName".equals(column.getColumnName())) {
                            tableNameIndex = i;
                        }
                        if ("Size".equals(column.getColumnName())) {
                            sizeIndex = i;
                        }
                    }
                    // The database size is read from the row whose table name is "Total". The loop
                    // stops at the first non-empty value; with no such row, dbSize stays "" and
                    // passes through dealDataSize as "".
                    for (List<Object> tableSizeData : tableSizeInfos.getDatas()) {
                        if ("Total".equals(tableSizeData.get(tableNameIndex))) {
                            dbSize = (String) tableSizeData.get(sizeIndex);
                        }
                        if (!StringUtils.isEmpty(dbSize)) {
                            break;
                        }
                    }
                    // dealDataSize rewrites a zero size "0.000" as "0 B" and otherwise only trims.
                    result.setDataSize(dealDataSize(dbSize));
                    results.add(result);
                }
            } else {
                for (Object dbName : dbNames) {
                    String db = (String) dbName;
                    DatabaseDetailResponse result = new DatabaseDetailResponse();
                    result.setName(db);
                    results.add(result);
                }
            }
            return results;
        } catch (Exception e) {
            log.error("get database details error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Creates a database. checkInternalCatalog rejects external catalogs, and the request
     * validates itself, both before the statement runs.
     */
    @Override
    public Boolean createDatabase(String catalog, CreateDatabaseRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkInternalCatalog(catalog);
        request.checkIllegal();
        jdbcProxy.executeUpdateWithoutDatabase(userKey, MetadataSql.createDatabase(request.getName()), catalog);
        return true;
    }

    /**
     * Renames a database. After the catalog and request checks, an unchanged name is rejected with
     * ParameterException before the statement runs.
     */
    @Override
    public Boolean updateDatabase(String catalog, String db, CreateDatabaseRequest request)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkInternalCatalog(catalog);
        request.checkIllegal();
        if (db.equals(request.getName())) {
            log.warn("The db name not change ");
            throw new ParameterException("The db name not change.");
        }
        jdbcProxy.executeUpdateWithoutDatabase(userKey,
                MetadataSql.updateDatabase(db, request.getName()), catalog);
        return true;
    }

    /**
     * Drops a database after the internal-catalog check; no request object is validated here.
     */
    @Override
    public Boolean dropDatabase(String catalog, String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkInternalCatalog(catalog);
        jdbcProxy.executeUpdateWithoutDatabase(userKey, MetadataSql.dropDatabase(db), catalog);
        return true;
    }

    /**
     * Returns the table names of a database. External catalogs get the raw listing. For the
     * internal catalog, views are removed, and so are async materialized views when the cluster
     * supports them.
     */
    @Override
    public List<String> getTableList(String catalog, String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = this.jdbcOpProxy.connect(userKey)) {
            // show tables
            jdbcOpProxy.switchCatalog(conn, catalog);
            jdbcOpProxy.useDatabase(conn, db);
            List<String> tables = jdbcOpProxy.executeQuery(conn, MetadataSql.getTables()).getRows().stream()
                    .map(row -> row.typedGetFirst(String.class))
                    .collect(Collectors.toList());

            // result is the same list object as tables, so the removeAll calls below edit it in
            // place.
            List<String> result = tables;
            if (!"internal".equals(catalog)) {
                return result;
            }
            // view
            List<String> views = this.listViewNames(db, conn);
            // Views appear in the table listing, so they are subtracted by name. For example, [a,
            // v1, mv1] minus views [v1] gives [a, mv1].
            result.removeAll(views);
            // async materialized view
            if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(conn)) {
                return result;
            }
            // Continuing the example, subtracting materialized views [mv1] leaves [a]. This step
            // runs only when the cluster supports async materialized views.
            List<String> mvNames = this.listMvNames(db, conn);
            result.removeAll(mvNames);
            return result;
        } catch (Exception e) {
            // Any failure on an external catalog is logged and turns into an empty list.
            if (!"internal".equals(catalog)) {
                log.error("get external catalog table list error, catalog={}, database={}",
                        catalog, db, e);
                return Lists.newArrayList();
            }
            // Internal-catalog failures whose message shows no usable backend (case-insensitive)
            // are logged and give an empty list. Any other failure is logged and rethrown.
            boolean isBeUnavailable = (ExceptionUtil.messageContainsAllIgnoreCase(e, "send fragments failed", "unavailable")
                    || ExceptionUtil.messageContainsAllIgnoreCase(e, "no scanNode Backend available")
                    || ExceptionUtil.messageContainsAllIgnoreCase(e, "no available backends"));
            if (isBeUnavailable) {
                log.error("get table list error because of unavailable backend, catalog={}, database={}",
                        catalog, db, e);
                return Lists.newArrayList();
            }
            log.error("get table list error, catalog={}, database={}", catalog, db, e);
            throw e;
        }
    }

    /**
     * Runs the view query built for the database. If it fails with a "no scanNode Backend"
     * message, it selects the database and falls back to the show-views statement. The fallback
     * leaves the connection on db, and any other failure is rethrown.
     */
    private List<String> listViewNames(String db, JdbcOpConnection conn) throws Exception {
        try {
            return jdbcOpProxy.executeQuery(conn, MetadataSql.getViews(db)).getRows().stream()
                    .map(row -> row.typedGetFirst(String.class))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(ex, "no scanNode Backend")) {
                jdbcOpProxy.useDatabase(conn, db);
                return jdbcOpProxy.executeQuery(conn, MetadataSql.showViews()).getRows().stream()
                        .map(row -> row.typedGetFirst(String.class))
                        .collect(Collectors.toList());
            }
            throw ex;
        }
    }

    /**
     * Builds table overviews for a database. Internal databases other than information_schema
     * start from the size listing; everything else starts from the plain table list. Both join
     * table status by name. For the internal catalog, async materialized views are then removed
     * when the cluster supports them.
     */
    @Override
    public List<TableOverviewResponse> getTableInfos(String catalog, String db)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);

            List<TableOverviewResponse> results;
            // catalog 为空或为 internal，且 database 不是 information_schema 时，才去查询表数据大小
            boolean shouldFetchTableSize = (StringUtils.isEmpty(catalog)
                    || "internal".equals(catalog))
                    && !"information_schema".equals(db);
            // For example, internal.sales fetches sizes, while internal.information_schema or any
            // table in an external catalog does not.
            if (shouldFetchTableSize) {
                // data size
                JdbcResultSet tableSizeInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getAllTableSize());
                // status
                JdbcResultSet tableStatusInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getAllTableStatus(db));

                // Summary rows of the size listing, such as "Total", are dropped inside
                // extractTableOverviews.
                results = extractTableOverviews(tableSizeInfos, tableStatusInfos);
            } else {
                // table list
                JdbcResultSet tableList = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getTables());
                // status
                JdbcResultSet tableStatusInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getAllTableStatus(db));

                // Null names are dropped. Each name then gets its status fields from the first
                // status row with the same Name, or none if the status listing lacks it.
                results = tableList.getRows().stream()
                        .map(row -> row.typedGetFirst(String.class))
                        .filter(Objects::nonNull)
                        .map(name -> {
                            TableOverviewResponse ov = new TableOverviewResponse();
                            ov.setName(name);
                            fillTableStatusInfo(ov, tableStatusInfos);
                            return ov;
                        }).collect(Collectors.toList());
            }

            // Materialized views show up among tables, so they are filtered out for the internal
            // catalog. When the MV listing reports no available backends it yields an empty list
            // and results are returned as they are.
            if (StringUtils.isEmpty(catalog) || "internal".equals(catalog)) {
                // 集群支持异步物化视图时，从表列表中排除物化视图
                if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(userKey, connectionKey, statement)) {
                    return results;
                }
                List<String> mvNames = this.listMvNames(db, connectionKey, statement);
                if (mvNames.isEmpty()) {
                    return results;
                }
                return results.stream().filter(e -> !mvNames.contains(e.getName())).collect(Collectors.toList());
            }

            return results;
        } catch (Exception e) {
            log.error("get table infos error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Returns base info, the create statement and the partition method of one table. It returns
     * null when any argument is empty or the server reports an unknown table, and throws
     * MetadataCollectionNotExistException for an unknown database or a table missing from the size
     * listing.
     */
    @Override
    public TableDetailResponse getTableDetail(String catalog, String db, String table)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if (StringUtils.isEmpty(catalog) || StringUtils.isEmpty(db) || StringUtils.isEmpty(table)) {
            return null;
        }
        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            // The cloud-connection result decides below which size row describes the table.
            boolean isSelectDBCloud = dorisVersionComponent.isSelectDBCloudConnection(connectionKey, statement);
            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);

            TableDetailResponse detailResponse = new TableDetailResponse();
            // 当
            //  - catalog 为空，或
            //  - catalog is internal && database is not information_schema or mysql && table type is not view
            // 才去查询表数据大小，否则只查表的基本信息即可
            boolean shouldFetchTableSize;
            // Size is fetched for an empty catalog, and for internal tables outside
            // information_schema and mysql that are not views. For example, internal.sales.orders
            // fetches sizes, internal.mysql.user does not, and any external table does not.
            if (StringUtils.isEmpty(catalog)) {
                shouldFetchTableSize = true;
            } else if ("internal".equals(catalog)) {
                shouldFetchTableSize = !"information_schema".equals(db)
                        && !"mysql".equals(db);
                if (shouldFetchTableSize) {
                    // The table-meta query decides view status. A TABLE_TYPE of VIEW or SYSTEM
                    // VIEW turns size fetching off.
                    boolean isView = jdbcProxy.executeQuery(connectionKey, statement,
                            MetadataSql.getTableMeta(catalog, db, table)).getRows().stream()
                            .map(row -> row.typedGet("TABLE_TYPE", String.class))
                            .anyMatch(type -> "SYSTEM VIEW".equals(type)
                                    || "VIEW".equals(type));

                    if (isView) {
                        shouldFetchTableSize = false;
                    }
                }
            } else {
                shouldFetchTableSize = false;
            }
            if (shouldFetchTableSize) {
                // get table size info
                JdbcResultSet tableSizeInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getTableSize(table));

                JdbcOpResultSet.Row tableSizeInfo;
                // On cloud connections the size listing's "Total" index row is used, and its
                // TableName is rewritten to the requested table so extractTableOverview reports
                // the right name. Otherwise the row whose TableName equals the table is used. With
                // no match, MetadataCollectionNotExistException is thrown.
                if (isSelectDBCloud) {
                    tableSizeInfo = tableSizeInfos.getRows().stream()
                            .filter(row -> "Total"
                                    .equals(row.typedGet("IndexName", String.class)))
                            .findFirst().orElseThrow(() -> {
                                log.warn("The table not exist, catalog={}, database={}, table={}", catalog, db, table);
                                return new MetadataCollectionNotExistException();
                            })
                            .modifyColValue("TableName", e -> table);
                } else {
                    tableSizeInfo = tableSizeInfos.getRows().stream()
                            .filter(row -> table.equals(row.typedGet("TableName", String.class)))
                            .findFirst().orElseThrow(() -> {
                                log.warn("The table not exist, catalog={}, database={}, table={}", catalog, db, table);
                                return new MetadataCollectionNotExistException();
                            });
                }

                // get table basic info
                JdbcResultSet tableStatusInfo = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.tableStatus(db, table));

                // table info
                TableOverviewResponse ov = extractTableOverview(tableSizeInfo, tableStatusInfo);

                // The data model is the first non-empty IndexKeysType across the describe-all
                // rows.
                JdbcResultSet tableFieldsInfo = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.descTableAll(table));
                for (JdbcOpResultSet.Row row : tableFieldsInfo.getRows()) {
                    String idxKeysType = row.typedGet("IndexKeysType", String.class);
                    if (StringUtils.isNotEmpty(idxKeysType)) {
                        ov.setDataModel(idxKeysType);
                        break;
                    }
                }
                detailResponse.setBaseInfo(ov);
            } else {
                // Without size data, the overview carries only the name and the status fields
                // matched by name.
                TableOverviewResponse ov = new TableOverviewResponse();
                ov.setName(table);

                JdbcResultSet tableStatusInfo = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.tableStatus(db, table));

                fillTableStatusInfo(ov, tableStatusInfo);
                detailResponse.setBaseInfo(ov);
            }

            // show create table
            try {
                // A failing create statement is logged and tolerated, leaving sql null. The
                // exception is an unknown-UNSIGNED-type message, which becomes
                // ExternalCatalogException.
                JdbcResultSet tableCreateInfo = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.tableCreateInfo(table));
                // Only the first row of the create statement is kept, as a list of cells.
                detailResponse.setSql(tableCreateInfo.getDatas().get(0));
            } catch (Exception e) {
                log.error("Get show create table error.", e);
                if (StringUtils.isNotEmpty(e.getMessage())
                        && e.getMessage().contains("Unknown UNSIGNED type of")) {
                    throw new ExternalCatalogException(e.getMessage());
                }
            }

            // 解析ddl为前端分区方式
            if (detailResponse.getSql() != null) {
                // The cells are joined with ";" and searched for the word after "PARTITION BY".
                // For example, a statement containing "PARTITION BY RANGE(`dt`)" sets the
                // partition way to RANGE. Without a match the partition way is left unset.
                List<String> ddlSqls = (List<String>) detailResponse.getSql();
                if (!ddlSqls.isEmpty()) {
                    String ddlSql = String.join(";", ddlSqls);
                    Matcher matcher = PARTITION_BY_PATTERN.matcher(ddlSql);
                    if (matcher.find()) {
                        detailResponse.getBaseInfo().setPartitionWay(matcher.group(1));
                    }
                }
            }

            return detailResponse;
        } catch (Exception e) {
            // Message mapping: an unknown database becomes MetadataCollectionNotExistException, an
            // unknown table gives null, and anything else, including an exception without a
            // message, is logged and rethrown.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("Unknown database")) {
                    log.warn("The database not exist, catalog={}, database={}", catalog, db);
                    throw new MetadataCollectionNotExistException();
                } else if (e.getMessage().contains("Unknown table")) {
                    log.error("The table not exist, catalog={}, database={}, table={}", catalog, db, table);
                    return null;
                }
            }
            log.error("get table detail error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Captures the word right after "PARTITION BY". The match is case-sensitive, and find() takes
     * the first occurrence only.
     */
    private static final Pattern PARTITION_BY_PATTERN = Pattern.compile("PARTITION BY (\\w+)");

    /**
     * Returns field lists. External catalogs and information_schema get one entry from a plain
     * describe, typed SYSTEM VIEW. Everything else describes all indexes of the table and returns
     * one entry per index group, each with the size of that index from the size listing.
     */
    @Override
    public List<TableFieldResponse> getFields(String catalog, String db, String table)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);
            List<TableFieldResponse> fieldResponses = Lists.newArrayList();
            // && binds tighter than ||, so this reads as: an external catalog, or the database
            // information_schema in any catalog.
            if (!StringUtils.isEmpty(catalog) && !"internal".equals(catalog)
                    || "information_schema".equals(db)) {
                TableFieldResponse tableFieldResponse = new TableFieldResponse();
                tableFieldResponse.setTableName(table);
                tableFieldResponse.setTableType("SYSTEM VIEW");

                List<TableFieldResponse.FieldInfo> fields = Lists.newArrayList();

                // Each describe row becomes one field by column name; columns missing from the
                // result leave their setters uncalled.
                JdbcResultSet fieldInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.descTableOrView(table));
                for (List<Object> fieldInfo : fieldInfos.getDatas()) {
                    TableFieldResponse.FieldInfo field = new TableFieldResponse.FieldInfo();
                    for (int i = 0; i < fieldInfos.getColumns().size(); i++) {
                        SqlColumnInfoDTO column = fieldInfos.getColumns().get(i);
                        if ("Field".equals(column.getColumnName())) {
                            field.setField(fieldInfo.get(i));
                        }
                        if ("Type".equals(column.getColumnName())) {
                            field.setType(fieldInfo.get(i));
                        }
                        if ("Null".equals(column.getColumnName())) {
                            field.setIsNull(fieldInfo.get(i));
                        }
                        if ("Key".equals(column.getColumnName())) {
                            field.setKey(fieldInfo.get(i));
                        }
                        if ("Default".equals(column.getColumnName())) {
                            field.setIsDefault(fieldInfo.get(i));
                        }
                        if ("Extra".equals(column.getColumnName())) {
                            field.setExtra(fieldInfo.get(i));
                        }
                    }
                    fields.add(field);
                }
                tableFieldResponse.setFields(fields);
                fieldResponses.add(tableFieldResponse);
            } else {
                // Sizes are keyed by IndexName so each index group below can look up its own size.
                // A duplicate IndexName keeps the last row's size.
                JdbcResultSet tableSizeInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.getTableSize(table)
                );
                int indexNameIndex = 0;
                int dataSizeIndex = 0;
                for (int i = 0; i < tableSizeInfos.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = tableSizeInfos.getColumns().get(i);
                    if ("IndexName".equals(column.getColumnName())) {
                        indexNameIndex = i;
                    }
                    if ("Size".equals(column.getColumnName())) {
                        dataSizeIndex = i;
                    }
                }
                Map<String, String> tableDataSize = new HashMap<>();
                for (List<Object> tableSize : tableSizeInfos.getDatas()) {
                    tableDataSize.put((String) tableSize.get(indexNameIndex),
                            (String) tableSize.get(dataSizeIndex));
                }
                JdbcResultSet tableFieldInfos = jdbcProxy.executeQuery(connectionKey, statement,
                        MetadataSql.descTableAll(table));
                // Column positions are found by name and stay 0 when a column is absent, which
                // then reads the first column instead.
                int fieldIndexNameIndex = 0;
                int fieldIndex = 0;
                int typeIndex = 0;
                int nullIndex = 0;
                int keyIndex = 0;
                int defaultIndex = 0;
                int extraIndex = 0;
                int visibleIndex = 0;
                for (int i = 0; i < tableFieldInfos.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = tableFieldInfos.getColumns().get(i);
                    if ("IndexName".equals(column.getColumnName())) {
                        fieldIndexNameIndex = i;
                    }
                    if ("Field".equals(column.getColumnName())) {
                        fieldIndex = i;
                    }
                    if ("Type".equals(column.getColumnName())) {
                        typeIndex = i;
                    }
                    if ("Null".equals(column.getColumnName())) {
                        nullIndex = i;
                    }
                    if ("Key".equals(column.getColumnName())) {
                        keyIndex = i;
                    }
                    if ("Default".equals(column.getColumnName())) {
                        defaultIndex = i;
                    }
                    if ("Extra".equals(column.getColumnName())) {
                        extraIndex = i;
                    }
                    if ("Visible".equals(column.getColumnName())) {
                        visibleIndex = i;
                    }
                }
                // The describe-all rows are grouped. A row with a non-empty IndexName opens a
                // group, and following rows with an empty IndexName belong to it. For example,
                // rows (t1, a), ("", b), (mv1, c) give t1 with fields a and b, then mv1 with field
                // c.
                int j = 0;
                int fieldLength = tableFieldInfos.getDatas().size();
                while (j < tableFieldInfos.getDatas().size()) {
                    List<Object> fieldInfo = tableFieldInfos.getDatas().get(j);
                    if (!StringUtils.isEmpty((String) fieldInfo.get(fieldIndexNameIndex))) {
                        TableFieldResponse response = new TableFieldResponse();
                        List<TableFieldResponse.FieldInfo> fieldInfos = Lists.newArrayList();
                        response.setTableName((String) fieldInfo.get(fieldIndexNameIndex));
                        // The size comes from the map keyed by index name, or null when the size
                        // listing had no row for that index.
                        response.setTableSize(tableDataSize.get(response.getTableName()));
                        response.setCreateTime("");
                        // The group whose name equals the requested table is labelled BASE TABLE;
                        // every other index group is labelled VIEW.
                        if (response.getTableName().equals(table)) {
                            response.setTableType("BASE TABLE");
                        } else {
                            response.setTableType("VIEW");
                        }
                        TableFieldResponse.FieldInfo field = getField(fieldInfo, fieldIndex,
                                typeIndex, nullIndex, keyIndex, defaultIndex, extraIndex,
                                visibleIndex);
                        fieldInfos.add(field);
                        // The index advances past the group's first row, then continuation rows
                        // are consumed until the next non-empty IndexName or the end of the rows.
                        if (++j < fieldLength) {
                            fieldInfo = tableFieldInfos.getDatas().get(j);
                            while (StringUtils.isEmpty((String) fieldInfo.get(fieldIndexNameIndex))) {
                                // Continuation rows with an empty Field are skipped rather than
                                // added as blank fields.
                                if (!StringUtils.isEmpty((String) fieldInfo.get(fieldIndex))) {
                                    TableFieldResponse.FieldInfo otherField = getField(fieldInfo,
                                            fieldIndex, typeIndex, nullIndex, keyIndex,
                                            defaultIndex, extraIndex, visibleIndex
                                    );
                                    fieldInfos.add(otherField);
                                }
                                if (++j >= fieldLength) {
                                    break;
                                }
                                fieldInfo = tableFieldInfos.getDatas().get(j);
                            }
                        }
                        response.setFields(fieldInfos);
                        fieldResponses.add(response);
                    }
                }
            }
            return fieldResponses;
        } catch (Exception e) {
            log.error("get table fields error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Builds one field from a describe-all row using the column positions found earlier. Null, Key
     * and Visible pass through dealStrObj, so string values come back uppercased, for example
     * "yes" becomes "YES".
     */
    private TableFieldResponse.FieldInfo getField(List<Object> fieldInfo, int fieldIndex,
            int typeIndex, int nullIndex, int keyIndex, int defaultIndex, int extraIndex,
            int visibleIndex) {
        TableFieldResponse.FieldInfo field = new TableFieldResponse.FieldInfo();
        field.setField(fieldInfo.get(fieldIndex));
        field.setType(fieldInfo.get(typeIndex));
        field.setIsNull(dealStrObj(fieldInfo.get(nullIndex)));
        field.setKey(dealStrObj(fieldInfo.get(keyIndex)));
        field.setIsDefault(fieldInfo.get(defaultIndex));
        field.setExtra(fieldInfo.get(extraIndex));
        field.setVisible(dealStrObj(fieldInfo.get(visibleIndex)));
        return field;
    }

    /**
     * Returns index definitions of a table. Internal information_schema and mysql return an empty
     * list without a query; other cases run the show-index statement in the given database and
     * catalog.
     */
    @Override
    public List<TableIndexResponse> getIndexs(String catalog, String db, String table)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if ("internal".equals(catalog)
                && ("information_schema".equals(db) || "mysql".equals(db))) {
            return Lists.newArrayList();
        }
        JdbcResultSet indexInfos = jdbcProxy.executeQueryWithDatabase(userKey,
                MetadataSql.showTableIndex(table), db, catalog);
        List<TableIndexResponse> responses = Lists.newArrayList();
        // Each row maps Key_name, Column_name, Index_type, Null and Comment by column name;
        // columns not in the result leave their fields unset.
        for (List<Object> datas : indexInfos.getDatas()) {
            TableIndexResponse response = new TableIndexResponse();
            for (int i = 0; i < indexInfos.getColumns().size(); i++) {
                SqlColumnInfoDTO column = indexInfos.getColumns().get(i);
                // key_name
                if ("Key_name".equals(column.getColumnName())) {
                    response.setKeyName(datas.get(i));
                }
                // column_name
                if ("Column_name".equals(column.getColumnName())) {
                    response.setColumnName(datas.get(i));
                }
                // index_type
                if ("Index_type".equals(column.getColumnName())) {
                    response.setIndexType(datas.get(i));
                }
                // isnull
                if ("Null".equals(column.getColumnName())) {
                    response.setIsNull(datas.get(i));
                }
                // comment
                if ("Comment".equals(column.getColumnName())) {
                    response.setComment(datas.get(i));
                }
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * Returns preview rows with their columns and a total count. For the internal or empty
     * catalog, fewer than 100 preview rows are taken as the full count; at 100 or more a separate
     * count query runs. External catalogs always use the preview row count.
     */
    @Override
    public TablePreviewResponse dataPreview(String catalog, String db, String table)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Connection connection = null;
        Statement statement = null;
        try {
            TablePreviewResponse response = new TablePreviewResponse();
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);

            JdbcResultSet resultSet = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.tablePreview(table));
            response.setDatas(resultSet.getDatas());
            response.setColumns(resultSet.getColumns());

            int dataCount = resultSet.getDatas().size();
            if (StringUtils.isEmpty(catalog) || "internal".equals(catalog)) {
                if (dataCount < 100) {
                    response.setTotalCount(dataCount);
                } else {
                    JdbcResultSet tableRows = null;
                    // information_schema tables are counted with a plain count query; others use
                    // the count that MetadataSql.getTableCount builds from catalog, database and
                    // table.
                    if ("information_schema".equals(db)) {
                        tableRows = jdbcProxy.executeQuery(connectionKey, statement,
                                MetadataSql.countTable(table));
                    } else {
                        tableRows = jdbcProxy.executeQuery(connectionKey, statement,
                                MetadataSql.getTableCount(catalog, db, table));
                    }
                    // An unexpected result shape is only logged; the first cell of the first row
                    // is still used as the total.
                    if (tableRows.getDatas().size() != 1) {
                        log.warn("Get table rows error.");
                    } else if (tableRows.getDatas().get(0).size() != 1) {
                        log.warn("Get table rows error.");
                    }
                    response.setTotalCount(tableRows.getDatas().get(0).get(0));
                }
            } else {
                response.setTotalCount(dataCount);
            }
            return response;
        } catch (Exception e) {
            log.error("data preview error.", e);
            // Message mapping: an unknown UNSIGNED type becomes ExternalCatalogException, and
            // missing queryable replicas become a plain Exception with a fixed message. Anything
            // else is rethrown.
            if (StringUtils.isNotEmpty(e.getMessage())
                    && e.getMessage().contains("Unknown UNSIGNED type of")) {
                throw new ExternalCatalogException(e.getMessage());
            }
            if (StringUtils.isNotEmpty(e.getMessage())
                    && e.getMessage().contains("have no queryable replicas")) {
                throw new Exception("BE have no queryable replicas for this table");
            }
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Drops a table after the internal-catalog check, running in the given database and catalog.
     */
    @Override
    public Boolean dropTable(String catalog, String db, String table) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkInternalCatalog(catalog);
        jdbcProxy.executeUpdateWithDatabase(userKey, MetadataSql.dropTable(table), db, catalog);
        return true;
    }

    /**
     * Returns view names for the internal or empty catalog through listViewNames, which has its
     * own fallback for missing backends. Other catalogs get an empty list without a connection.
     */
    @Override
    public List<String> getViewList(String catalog, String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        //if not empty && not internal
        if (!StringUtils.isEmpty(catalog) && !"internal".equals(catalog)) {
            return Lists.newArrayList();
        }

        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            return listViewNames(db, conn);
        }
    }

    /**
     * Lists views with name, create time and comment. The query runs in information_schema of the
     * given catalog, with the target database given to the SQL builder. External catalogs get an
     * empty list.
     */
    @Override
    public List<TableOverviewResponse> getViewDetails(String catalog, String db)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        //if not empty && not internal
        if (!StringUtils.isEmpty(catalog) && !"internal".equals(catalog)) {
            return Lists.newArrayList();
        }

        JdbcResultSet resultSet = jdbcProxy.executeQueryWithDatabase(userKey,
                MetadataSql.getViewDetails(db), "information_schema", catalog);
        List<TableOverviewResponse> responses = Lists.newArrayList();
        for (List<Object> datas : resultSet.getDatas()) {
            TableOverviewResponse response = new TableOverviewResponse();
            for (int i = 0; i < resultSet.getColumns().size(); i++) {
                SqlColumnInfoDTO column = resultSet.getColumns().get(i);
                if ("TABLE_NAME".equals(column.getColumnName())) {
                    response.setName(datas.get(i));
                }
                if ("CREATE_TIME".equals(column.getColumnName())) {
                    response.setCreateTime(datas.get(i));
                }
                if ("TABLE_COMMENT".equals(column.getColumnName())) {
                    response.setComment(datas.get(i));
                }
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * Returns a view's definition, or null for external catalogs, for names whose TABLE_TYPE is
     * not VIEW, or when the create statement has no row. If the getViewMeta query returns a row,
     * the create-table statement's View and Create View columns are used; otherwise the
     * materialized-view create statement's columns are used.
     */
    @Override
    public ViewDetailResponse getViewDetail(String catalog, String db, String view) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        boolean isInternalCatalog = StringUtils.isEmpty(catalog) || "internal".equals(catalog);
        if (!isInternalCatalog) {
            return null;
        }
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // The table-meta query below always names catalog "internal", whatever catalog string
            // was switched to here.
            jdbcOpProxy.switchCatalog(conn, catalog);
            // view or mv
            boolean existView = jdbcOpProxy.executeQuery(conn, MetadataSql.getTableMeta("internal", db, view))
                    .getFirstRow()
                    .map(row -> row.typedGet("TABLE_TYPE", String.class)).map(tableType -> {
                        return "VIEW".equals(tableType);
                    })
                    .orElse(false);
            if (!existView) {
                return null;
            }
            // non async mv
            boolean nonAsyncMv = jdbcOpProxy.executeQuery(conn, MetadataSql.getViewMeta(db, view))
                    .getFirstRow().isPresent();
            // The database is selected only after both meta queries, so the create statements that
            // follow resolve the bare view name in db.
            jdbcOpProxy.useDatabase(conn, db);
            if (nonAsyncMv) {
                return jdbcOpProxy.executeQuery(conn, MetadataSql.tableCreateInfo(view))
                        .getFirstRow().map(row -> {
                            return new ViewDetailResponse()
                                    .setView(row.typedGet("View", String.class))
                                    .setCreateView(row.typedGet("Create View", String.class));
                        }).orElse(null);
            } else {
                return jdbcOpProxy.executeQuery(conn, MetadataSql.materializedViewCreateInfo(view))
                        .getFirstRow().map(row -> {
                            return new ViewDetailResponse()
                                    .setView(row.typedGet("Materialized View", String.class))
                                    .setCreateView(row.typedGet("Create Materialized View", String.class));
                        }).orElse(null);
            }
        }
    }

    /**
     * Returns preview rows and a total count for a view in the internal or empty catalog, or null
     * otherwise. Unlike dataPreview, the count query always runs, whatever the preview size.
     */
    @Override
    public TablePreviewResponse viewPreview(String catalog, String db, String view)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        //if not empty && not internal
        if (!StringUtils.isEmpty(catalog) && !"internal".equals(catalog)) {
            return null;
        }

        Connection connection = null;
        Statement statement = null;
        try {
            TablePreviewResponse response = new TablePreviewResponse();
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);

            JdbcResultSet resultSet = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.tablePreview(view));
            response.setDatas(resultSet.getDatas());
            response.setColumns(resultSet.getColumns());

            JdbcResultSet tableRows = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.getTableCount(catalog, db, view));
            // A result that is not exactly one row of one cell is only logged; the first cell of
            // the first row is still used as the total.
            if (tableRows.getDatas().size() != 1) {
                log.warn("Get table rows error.");
            } else if (tableRows.getDatas().get(0).size() != 1) {
                log.warn("Get table rows error.");
            }
            response.setTotalCount(tableRows.getDatas().get(0).get(0));
            return response;
        } catch (Exception e) {
            log.error("get view preview error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Returns one entry holding a view's create time and fields, or null for external catalogs. A
     * view with no detail row raises ParameterException before the describe runs.
     */
    @Override
    public List<TableFieldResponse> viewFields(String catalog, String db, String view)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        //if not empty && not internal
        if (!StringUtils.isEmpty(catalog) && !"internal".equals(catalog)) {
            return null;
        }

        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            jdbcProxy.switchCatalog(connectionKey, statement, catalog);
            jdbcProxy.useDatabase(connectionKey, statement, db);
            JdbcResultSet tableDetail = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.getViewDetail(db, view));
            if (tableDetail.getDatas().size() < 1) {
                log.error("view {} not exist.", view);
                throw new ParameterException("The view not exist.");
            }

            TableFieldResponse response = new TableFieldResponse();
            response.setTableName(view);
            response.setTableType("View");
            // Only the first detail row is read, and only its CREATE_TIME column is used.
            List<Object> tableInfo = tableDetail.getDatas().get(0);
            for (int i = 0; i < tableDetail.getColumns().size(); i++) {
                SqlColumnInfoDTO column = tableDetail.getColumns().get(i);
                if ("CREATE_TIME".equals(column.getColumnName())) {
                    response.setCreateTime(tableInfo.get(i));
                }
            }
            JdbcResultSet fieldInfo = jdbcProxy.executeQuery(connectionKey, statement,
                    MetadataSql.descTableOrView(view));
            List<TableFieldResponse.FieldInfo> fields = Lists.newArrayList();
            for (List<Object> fieldData : fieldInfo.getDatas()) {
                TableFieldResponse.FieldInfo field = new TableFieldResponse.FieldInfo();
                for (int i = 0; i < fieldInfo.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = fieldInfo.getColumns().get(i);
                    // field
                    if ("Field".equals(column.getColumnName())) {
                        field.setField(fieldData.get(i));
                    }
                    // type
                    if ("Type".equals(column.getColumnName())) {
                        field.setType(fieldData.get(i));
                    }
                    // isnull
                    if ("Null".equals(column.getColumnName())) {
                        field.setIsNull(fieldData.get(i));
                    }
                    // key
                    if ("Key".equals(column.getColumnName())) {
                        field.setKey(fieldData.get(i));
                    }
                    // default
                    if ("Default".equals(column.getColumnName())) {
                        field.setIsDefault(fieldData.get(i));
                    }
                    // extra
                    if ("Extra".equals(column.getColumnName())) {
                        field.setExtra(fieldData.get(i));
                    }
                }
                fields.add(field);
            }
            response.setFields(fields);
            return Lists.newArrayList(response);
        } catch (Exception e) {
            log.error("get view field info error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    /**
     * Drops a view after the internal-catalog check, running in the given database and catalog.
     */
    @Override
    public Boolean dropView(String catalog, String db, String view) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        checkInternalCatalog(catalog);
        jdbcProxy.executeUpdateWithDatabase(userKey, MetadataSql.dropView(view), db, catalog);
        return true;
    }

    /**
     * Returns async materialized view names. The connection is opened before the checks because
     * the support check runs on it. Non-internal catalogs and clusters without support get an
     * empty list.
     */
    @Override
    public List<String> listMaterializedViewNames(String catalog, String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            if (!"internal".equals(catalog)) {
                return new ArrayList<>(0);
            }
            if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(conn)) {
                return new ArrayList<>(0);
            }
            jdbcOpProxy.switchCatalog(conn, catalog);
            jdbcOpProxy.useDatabase(conn, db);
            return this.listMvNames(db, conn);
        }
    }

    /**
     * Lists materialized view names from the Name column. A "No available backends" error gives an
     * empty list without logging, and any other error is rethrown.
     */
    private List<String> listMvNames(String db, JdbcOpConnection conn) throws Exception {
        try {
            return jdbcOpProxy.executeQuery(
                            conn, MetadataSql.listMaterializedViewNames(db)).getRows().stream()
                    .map(row -> row.typedGet("Name", String.class))
                    .collect(Collectors.toList());
        } catch (Exception err) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(err, "No available backends")) {
                return new ArrayList<>();
            }
            throw err;
        }
    }

    /**
     * Statement-based variant used by getTableInfos. It behaves like the connection-based one but
     * logs a warning before returning the empty list.
     */
    private List<String> listMvNames(String db, ConnectionKey connKey, Statement stmt) throws Exception {
        try {
            return jdbcProxy.executeQuery(connKey, stmt, MetadataSql.listMaterializedViewNames(db)).getRows().stream()
                    .map(row -> row.typedGet("Name", String.class))
                    .collect(Collectors.toList());
        } catch (Exception err) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(err, "No available backends")) {
                log.warn("list materialized view names error, db={}", db, err);
                return new ArrayList<>();
            }
            throw err;
        }
    }

    /**
     * Builds materialized view overviews from the MV listing, then fills size and replica count
     * from the size listing and status fields from the table status listing, both matched by name.
     * Only internal catalogs on supporting clusters get results, and an empty listing returns
     * early.
     */
    @Override
    public List<MaterializedViewOverviewResponse> listMaterializedViewOverviews(String catalog, String db)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            if (!"internal".equals(catalog)) {
                return new ArrayList<>(0);
            }
            if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(conn)) {
                return new ArrayList<>(0);
            }
            jdbcOpProxy.switchCatalog(conn, catalog);
            jdbcOpProxy.useDatabase(conn,  db);
            List<MaterializedViewOverviewResponse> result = jdbcOpProxy.executeQuery(
                    conn, MetadataSql.listMaterializedViewInfo(db)).getRows().stream()
                    .map(row -> new MaterializedViewOverviewResponse()
                            .setName(row.typedGet("Name", String.class))
                            .setState(row.typedGet("State", String.class))
                            .setRefreshState(row.typedGet("RefreshState", String.class))
                    )
                    .collect(Collectors.toList());
            if (result.isEmpty()) {
                return result;
            }
            // Each size row looks up the overview with the same name, so the cost grows with size
            // rows times MVs. Rows for ordinary tables find no match and change nothing.
            jdbcOpProxy.executeQuery(conn, MetadataSql.getAllTableSize()).getRows()
                    .forEach(row -> {
                        String name = row.typedGet("TableName", String.class);
                        result.stream().filter(e -> e.getName().equals(name)).findFirst().ifPresent(ov -> {
                            ov.setDataSize(row.typedGet("Size", String.class));
                            ov.setReplicaCount(row.typedGet("ReplicaCount", String.class));
                        });
                    });
            // basic info
            DateTimeFormatter dtFt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Status rows fill row count, comment and times matched by name. The times are
            // converted from LocalDateTime and formatted with the pattern yyyy-MM-dd HH:mm:ss.
            jdbcOpProxy.executeQuery(conn, MetadataSql.getAllTableStatus(db)).getRows()
                    .forEach(row -> {
                String name = row.typedGet("Name", String.class);
                result.stream().filter(e -> e.getName().equals(name)).findFirst().ifPresent(ov -> {
                    ov.setRowCount(row.typedGet("Rows", Long.class))
                            .setComment(row.typedGet("Comment", String.class))
                            .setCreateTime(row.typedGetConvert("Create_time", LocalDateTime.class, e -> e.format(dtFt)))
                            .setUpdateTime(row.typedGetConvert("Update_time", LocalDateTime.class, e -> e.format(dtFt)));
                });
            });
            return result;
        }
    }

    /**
     * Returns full detail of one async materialized view. It returns null for non-internal
     * catalogs, unsupported clusters, or when the info query finds no row. Create SQL, size and
     * status are then filled in, each only when its query returns a row.
     */
    @Override
    public MaterializedViewDetailResponse getMaterializedDetail(String catalog, String db, String mv) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            if (!"internal".equals(catalog)) {
                return null;
            }
            if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(conn)) {
                return null;
            }
            jdbcOpProxy.switchCatalog(conn, catalog);
            jdbcOpProxy.useDatabase(conn,  db);
            MaterializedViewDetailResponse result = jdbcOpProxy.executeQuery(
                    conn, MetadataSql.getMaterializedViewInfo(db, mv)).getFirstRow()
                    .map(row -> new MaterializedViewDetailResponse()
                            .setName(row.typedGet("Name", String.class))
                            .setState(row.typedGet("State", String.class))
                            .setRefreshState(row.typedGet("RefreshState", String.class))
                            .setJobName(row.typedGet("JobName", String.class))
                            .setRefreshInfo(row.typedGet("RefreshInfo", String.class))
                            .setQuerySql(row.typedGet("QuerySql", String.class))
                            .setMvProperties(row.typedGet("MvProperties", String.class))
                            .setMvPartitionInfo(row.typedGet("MvPartitionInfo", String.class))
                            .setSchemaChangeDetail(row.typedGet("SchemaChangeDetail", String.class))
                            )
                    .orElse(null);
            if (result == null) {
                return null;
            }
            // create sql
            jdbcOpProxy.executeQuery(conn, MetadataSql.getMaterializedViewCreateDDL(mv)).getFirstRow()
                    .ifPresent(row -> result.setCreateSql(row.typedGet("Create Materialized View", String.class)));
            // disk usage
            jdbcOpProxy.executeQuery(conn, MetadataSql.getTableSize(mv)).getFirstRow()
                    .ifPresent(row -> result
                            .setDataSize(row.typedGet("Size", String.class))
                            .setReplicaCount(row.typedGet("ReplicaCount", String.class))
                    );
            // basic info
            DateTimeFormatter dtFt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            jdbcOpProxy.executeQuery(conn, MetadataSql.tableStatus(db, mv)).getFirstRow()
                    .ifPresent(row -> {
                        result.setRowCount(row.typedGet("Rows", Long.class))
                                .setComment(row.typedGet("Comment", String.class))
                                .setCreateTime(row.typedGetConvert("Create_time", LocalDateTime.class, e -> e.format(dtFt)))
                                .setUpdateTime(row.typedGetConvert("Update_time", LocalDateTime.class, e -> e.format(dtFt)));
            });
            return result;
        }

    }

    /**
     * Drops an async materialized view and returns true. It returns false without a statement for
     * non-internal catalogs or unsupported clusters, and false when the server reports an unknown
     * table; other errors are rethrown.
     */
    @Override
    public Boolean dropMaterializedView(String catalog, String db, String mv) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            if (!"internal".equals(catalog)) {
                return false;
            }
            if (!this.dorisVersionComponent.isCurClusterSupportAsyncMaterializedView(conn)) {
                return false;
            }
            jdbcOpProxy.switchCatalog(conn, catalog);
            jdbcOpProxy.useDatabase(conn,  db);
            jdbcOpProxy.executeUpdate(conn, MetadataSql.dropMaterializedView(mv));
            return true;
        } catch (Exception err) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(err, "Unknown table")) {
                return false;
            }
            throw err;
        }
    }

    /**
     * Returns the distinct values of the Name column from the resource listing. The set also drops
     * duplicate names that come from rows sharing a name.
     */
    @Override
    public Set<String> getResourceList() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Set<String> resources = Sets.newHashSet();
        JdbcResultSet resultSet = jdbcProxy.executeQueryWithoutDatabase(userKey,
                MetadataSql.getResources(), null);
        for (List<Object> resourceDatas : resultSet.getDatas()) {
            for (int i = 0; i < resultSet.getColumns().size(); i++) {
                if ("Name".equals(resultSet.getColumns().get(i).getColumnName())) {
                    resources.add((String) resourceDatas.get(i));
                }
            }
        }
        return resources;
    }

    /**
     * Describes a table or view in the given database and catalog and maps its fields by column
     * name. An unknown UNSIGNED type becomes ExternalCatalogException; other errors are logged and
     * rethrown.
     */
    @Override
    public List<TableFieldResponse.FieldInfo> getTableOrViewList(String catalog, String db,
            String tableOrView) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try {
            JdbcResultSet fieldInfo = jdbcProxy.executeQueryWithDatabase(userKey,
                    MetadataSql.descTableOrView(tableOrView), db, catalog);
            List<TableFieldResponse.FieldInfo> result = Lists.newArrayList();
            for (List<Object> fieldData : fieldInfo.getDatas()) {
                TableFieldResponse.FieldInfo field = new TableFieldResponse.FieldInfo();
                for (int i = 0; i < fieldInfo.getColumns().size(); i++) {
                    SqlColumnInfoDTO column = fieldInfo.getColumns().get(i);
                    if ("Field".equals(column.getColumnName())) {
                        field.setField(fieldData.get(i));
                    }
                    if ("Type".equals(column.getColumnName())) {
                        field.setType(fieldData.get(i));
                    }
                    if ("Null".equals(column.getColumnName())) {
                        field.setIsNull(fieldData.get(i));
                    }
                    if ("Key".equals(column.getColumnName())) {
                        field.setKey(fieldData.get(i));
                    }
                    if ("Default".equals(column.getColumnName())) {
                        field.setIsDefault(fieldData.get(i));
                    }
                    if ("Extra".equals(column.getColumnName())) {
                        field.setExtra(fieldData.get(i));
                    }
                }
                result.add(field);
            }
            return result;
        } catch (Exception e) {
            log.error("get table overview error.", e);
            if (StringUtils.isNotEmpty(e.getMessage())
                    && e.getMessage().contains("Unknown UNSIGNED type of")) {
                throw new ExternalCatalogException(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Summary rows of the size listing that are not tables; extractTableOverviews drops rows with
     * these names.
     */
    private static final List<String> SKIP_OVERVIEW_TABLE_NAMES = Arrays.asList("Total",
            "Quota", "Left", "Transaction Quota");

    /**
     * Builds one overview per size row, each with status joined by name. Summary rows are built
     * first and then dropped by name.
     */
    private List<TableOverviewResponse> extractTableOverviews(JdbcResultSet tableSizeInfos, JdbcResultSet tableStatusInfos) {
        List<TableOverviewResponse> ovs = new ArrayList<>();
        for (JdbcOpResultSet.Row row : tableSizeInfos.getRows()) {
            TableOverviewResponse ov = extractTableOverview(row, tableStatusInfos);
            if (SKIP_OVERVIEW_TABLE_NAMES.contains(ov.getName())) {
                continue;
            }
            ovs.add(ov);
        }
        return ovs;
    }

    /**
     * Takes name, size and replica count from one size row, then adds status fields matched by
     * that name.
     */
    private TableOverviewResponse extractTableOverview(JdbcOpResultSet.Row tableSizeInfoRow,
            JdbcResultSet tableStatusInfos) {
        TableOverviewResponse ov = new TableOverviewResponse();
        ov.setName(tableSizeInfoRow.get("TableName"));
        ov.setDataSize(tableSizeInfoRow.typedGet("Size", String.class));
        ov.setReplicas(tableSizeInfoRow.get("ReplicaCount"));

        fillTableStatusInfo(ov, tableStatusInfos);

        return ov;
    }

    /**
     * The first status row whose Name equals the overview's name supplies comment, row count,
     * create time and update time. No match leaves them unset, and a null name skips the lookup.
     */
    private void fillTableStatusInfo(TableOverviewResponse ov, JdbcResultSet tableStatusInfos) {
        if (ov.getName() == null) {
            return;
        }
        tableStatusInfos.getRows().stream()
                .filter(row -> ov.getName().equals(row.get("Name")))
                .findFirst().ifPresent(row -> {
                    ov.setComment(row.get("Comment"));
                    ov.setLineNumber(row.get("Rows"));
                    ov.setCreateTime(row.get("Create_time"));
                    ov.setUpdateTime(row.get("Update_time"));
                });
    }

    /**
     * Trims the size text and rewrites a zero size "0.000" as "0 B". For example, " 1.500 GB "
     * becomes "1.500 GB".
     */
    private String dealDataSize(String dataSize) {
        String dataSizeTrim = dataSize.trim();
        if ("0.000".equals(dataSizeTrim)) {
            return "0 B";
        } else {
            return dataSizeTrim;
        }
    }

    /**
     * Uppercases String values. A value of another type, or null (whose toUpperCase throws inside
     * the try), is returned as it was.
     */
    private Object dealStrObj(Object obj) {
        try {
            String objStr = (String) obj;
            return objStr.toUpperCase();
        } catch (Exception e) {
            return obj;
        }
    }

    /**
     * Passes for an empty, null or "internal" catalog and throws ParameterException for any other
     * name. Every create, update and drop of a database, table or view calls it before running its
     * statement.
     */
    private void checkInternalCatalog(String catalog) throws Exception {
        if (StringUtils.isNotEmpty(catalog) && !"internal".equals(catalog)) {
            log.error("External catalog can't be updated database or table.");
            throw new ParameterException("External catalog can't be created or updated database and table.");
        }
    }

    /**
     * Returns the Signature of each function in an internal-catalog database. The catalog is
     * always switched to internal, whatever the caller's context.
     */
    @Override
    public List<String> listFunctionNames(String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            return jdbcOpProxy.executeQuery(conn, MetadataSql.showFullFunction(db)).getRows().stream()
                    .map(row -> row.typedGet("Signature", String.class))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Same listing as listFunctionNames, also mapping function type, return type and properties
     * for each function.
     */
    @Override
    public List<FunctionDetailResponse> listFunctionDetails(String db) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            return jdbcOpProxy.executeQuery(conn, MetadataSql.showFullFunction(db)).getRows().stream()
                    .map(row -> new FunctionDetailResponse()
                            .setName(row.typedGet("Signature", String.class))
                            .setFunctionType(row.typedGet("Function Type", String.class))
                            .setReturnType(row.typedGet("Return Type", String.class))
                            .setProperties(row.typedGet("Properties", String.class))
                    )
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns a function's create statement. An empty result gives null, and an "Unknown function"
     * error gives an empty string.
     */
    @Override
    public String getFunctionDDL(String db, String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            return jdbcOpProxy.executeQuery(conn, MetadataSql.showCreateFunction(name))
                    .getFirstRow()
                    .map(row -> row.typedGet("Create Function", String.class))
                    .orElse(null);
        } catch (Exception err) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(err, "Unknown function")) {
                return "";
            }
            throw err;
        }
    }

    /**
     * Drops a function in an internal database and returns true. An "Unknown function" error gives
     * false, and other errors are rethrown.
     */
    @Override
    public boolean dropFunction(String db, String name) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            jdbcOpProxy.switchInternalCatalog(conn);
            jdbcOpProxy.useDatabase(conn, db);
            jdbcOpProxy.execute(conn, MetadataSql.dropFunction(name));
            return true;
        } catch (Exception err) {
            if (ExceptionUtil.messageContainsAnyIgnoreCase(err, "Unknown function")) {
                return false;
            }
            throw err;
        }
    }
}
