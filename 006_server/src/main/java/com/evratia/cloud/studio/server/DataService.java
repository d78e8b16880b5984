/*
 * Declares browsing and changing catalog objects, addressed as catalog, then database, then a
 * table, view or materialized view name, plus functions addressed by database and name. Most
 * levels offer a name list as List<String>, detail lists and a drop call, and every method
 * declares Exception. Search results and resources come back as Sets, so entries equal under
 * equals appear once.
 */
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

public interface DataService {

    /**
     * searchListWithScope takes the same keyword plus an extra scope string and returns the same
     * Set type.
     */
    Set<DataSearchResponse> searchList(String keyword) throws Exception;

    Set<DataSearchResponse> searchListWithScope(String keyword, String scope) throws Exception;

    /**
     * Returns a raw List<Object>, unlike the List<String> from getDatabaseList, so callers must
     * cast each element themselves.
     */
    List<Object> getCatalogList() throws Exception;

    List<CatalogDetailResponse> getCatalogDetails() throws Exception;

    Boolean dropCatalog(String catalog) throws Exception;

    Boolean updateCatalog(String catalogName, UpdateCatalogRequest request) throws Exception;

    List<String> getDatabaseList(String catalog) throws Exception;

    List<DatabaseDetailResponse> getDatabaseDetails(String catalog) throws Exception;

    /**
     * Create and update share the CreateDatabaseRequest type; updateDatabase also names the
     * existing db it applies to.
     */
    Boolean createDatabase(String catalog, CreateDatabaseRequest request) throws Exception;

    Boolean updateDatabase(String catalog, String db, CreateDatabaseRequest request) throws Exception;

    Boolean dropDatabase(String catalog, String db) throws Exception;

    List<String> getTableList(String catalog, String db) throws Exception;

    List<TableOverviewResponse> getTableInfos(String catalog, String db) throws Exception;

    TableDetailResponse getTableDetail(String catalog, String db, String table) throws Exception;

    List<TableFieldResponse> getFields(String catalog, String db, String table) throws Exception;

    List<TableIndexResponse> getIndexs(String catalog, String db, String table) throws Exception;

    /**
     * Views use viewPreview with the same TablePreviewResponse type, and viewFields reuses
     * TableFieldResponse for their fields.
     */
    TablePreviewResponse dataPreview(String catalog, String db, String table) throws Exception;

    Boolean dropTable(String catalog, String db, String table) throws Exception;

    List<String> getViewList(String catalog, String db) throws Exception;

    /**
     * Despite the name, view details come back as TableOverviewResponse, the same element type
     * getTableInfos returns for tables.
     */
    List<TableOverviewResponse> getViewDetails(String catalog, String db) throws Exception;

    ViewDetailResponse getViewDetail(String catalog, String db, String view) throws Exception;

    TablePreviewResponse viewPreview(String catalog, String db, String view) throws Exception;

    List<TableFieldResponse> viewFields(String catalog, String db, String view) throws Exception;

    Boolean dropView(String catalog, String db, String view) throws Exception;

    List<String> listMaterializedViewNames(String catalog, String db) throws Exception;

    List<MaterializedViewOverviewResponse> listMaterializedViewOverviews(String catalog, String db)
            throws Exception;

    MaterializedViewDetailResponse getMaterializedDetail(String catalog, String db, String mv)
            throws Exception;

    Boolean dropMaterializedView(String catalog, String db, String mv) throws Exception;

    Set<String> getResourceList() throws Exception;

    /**
     * Returns the nested TableFieldResponse.FieldInfo type and takes a single name that may denote
     * either a table or a view.
     */
    List<TableFieldResponse.FieldInfo> getTableOrViewList(String catalog, String db, String tableOrView)
            throws Exception;

    /**
     * Takes no catalog or database and returns TableKey values instead of plain names.
     */
    List<TableKey> listInternalViews() throws Exception;

    List<String> listFunctionNames(String db) throws Exception;

    List<FunctionDetailResponse> listFunctionDetails(String db) throws Exception;

    String getFunctionDDL(String db, String name) throws Exception;

    /**
     * Returns a primitive boolean, unlike the boxed Boolean of the other drop calls, so its result
     * can never be null.
     */
    boolean dropFunction(String db, String name) throws Exception;
}
