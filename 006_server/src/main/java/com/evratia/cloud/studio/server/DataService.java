package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.data.request.CreateDatabaseRequest;
import com.evratia.cloud.studio.api.data.request.UpdateCatalogRequest;
import com.evratia.cloud.studio.api.data.response.CatalogDetailResponse;
import com.evratia.cloud.studio.api.data.response.DataSearchResponse;
import com.evratia.cloud.studio.api.data.response.DatabaseDetailResponse;
import com.evratia.cloud.studio.api.data.response.FunctionDetailResponse;
import com.evratia.cloud.studio.api.data.response.MaterializedViewDetailResponse;
import com.evratia.cloud.studio.api.data.response.MaterializedViewOverviewResponse;
import com.evratia.cloud.studio.api.data.response.TableDetailResponse;
import com.evratia.cloud.studio.api.data.response.TableFieldResponse;
import com.evratia.cloud.studio.api.data.response.TableIndexResponse;
import com.evratia.cloud.studio.api.data.response.TableOverviewResponse;
import com.evratia.cloud.studio.api.data.response.TablePreviewResponse;
import com.evratia.cloud.studio.api.data.response.ViewDetailResponse;
import com.evratia.cloud.studio.api.user.privilege.TableKey;

import java.util.List;
import java.util.Set;

/**
 * Browsing and management of catalogs, databases, tables, views, materialized views and functions.
 */
public interface DataService {

    /**
     * Results come back as a Set, so callers get no ordering and no duplicate entries.
     */
    Set<DataSearchResponse> searchList(String keyword) throws Exception;

    /**
     * Same result shape as searchList, with a scope argument narrowing the search.
     */
    Set<DataSearchResponse> searchListWithScope(String keyword, String scope) throws Exception;

    List<Object> getCatalogList() throws Exception;

    List<CatalogDetailResponse> getCatalogDtails() throws Exception;

    Boolean dropCatalog(String catalog) throws Exception;

    Boolean updateCatalog(String catalogName, UpdateCatalogRequest request) throws Exception;

    List<String> getDatabaseList(String catalog) throws Exception;

    List<DatabaseDetailResponse> getDatabaseDetails(String catalog) throws Exception;

    Boolean createDatabase(String catalog, CreateDatabaseRequest request) throws Exception;

    /**
     * Argument order is database before catalog, the same as the other database methods here;
     * swapping two plain Strings still compiles.
     */
    Boolean updateDatabase(String database, String catalog, CreateDatabaseRequest request) throws Exception;

    Boolean dropDatabase(String database, String catalog) throws Exception;

    List<String> getTableList(String database, String catalog) throws Exception;

    List<TableOverviewResponse> getTableInfos(String database, String catalog) throws Exception;

    /**
     * Names run from the innermost object outward: table, then database, then catalog. Every
     * three-name method here follows this order.
     */
    TableDetailResponse getTableDetail(String tableName, String databaseName, String catalogName) throws Exception;

    List<TableFieldResponse> getFields(String table, String database, String catalog) throws Exception;

    List<TableIndexResponse> getIndexs(String table, String database, String catalog) throws Exception;

    TablePreviewResponse dataPreview(String table, String database, String catalog) throws Exception;

    /**
     * Takes the same innermost-first order as getTableDetail: tableName, databaseName,
     * catalogName.
     */
    Boolean dropTable(String tableName, String databaseName, String catalogName) throws Exception;

    List<String> getViewList(String database, String catalog) throws Exception;

    List<TableOverviewResponse> getViewDetails(String database, String catalog) throws Exception;

    ViewDetailResponse getViewDetail(String view, String database, String catalog) throws Exception;

    TablePreviewResponse viewPreview(String view, String database, String catalog) throws Exception;

    List<TableFieldResponse> viewFields(String view, String database, String catalog) throws Exception;

    Boolean dropView(String view, String database, String catalog) throws Exception;

    List<String> listMaterializedViewNames(String database, String catalog) throws Exception;

    /**
     * Materialized views have their own listing methods, separate from plain views.
     */
    List<MaterializedViewOverviewResponse> listMaterializedViewOverviews(String database, String catalog)
            throws Exception;

    MaterializedViewDetailResponse getMaterializedDetail(String mvName, String database, String catalog)
            throws Exception;

    /**
     * The parameter is named view but takes a materialized view name.
     */
    Boolean dropMaterializedView(String view, String database, String catalog) throws Exception;

    /**
     * Returned as a Set, so names are unique and unordered.
     */
    Set<String> getResourceList() throws Exception;

    /**
     * Returns field entries for a name that may be a table or a view.
     */
    List<TableFieldResponse.FieldInfo> getTableOrViewList(String name, String database, String catalog)
            throws Exception;

    List<TableKey> listInternalViews() throws Exception;

    /**
     * Functions are scoped by database only and take no catalog argument.
     */
    List<String> listFunctionNames(String database) throws Exception;

    List<FunctionDetailResponse> listFunctionDetails(String database) throws Exception;

    String getFunctionDDL(String functionName, String database) throws Exception;

    /**
     * Returns a primitive boolean, unlike the boxed Boolean on the other drop methods, so this
     * result is never null.
     */
    boolean dropFunction(String functionName, String database) throws Exception;
}
