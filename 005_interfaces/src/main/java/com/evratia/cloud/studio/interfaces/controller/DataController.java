/*
 * Exposes read, create, update and drop operations on catalogs, databases, tables, views,
 * asynchronous materialized views, resources and functions as JSON endpoints under the path prefix
 * taken from the studio.root-path property. Each handler binds its names from request parameters,
 * and for catalog updates and database create or update also from a JSON body. It then makes one
 * call on the injected DataService and wraps the result in CommonDTO.buildSuccess. Catalog drop,
 * database create, update and drop, and table and view drops also look up a success message
 * through MessageSourceHandler and pass it as the first argument. Materialized-view handlers first
 * substitute the internal catalog for a missing catalog name, and some of them reuse the generic
 * table field and preview service calls. No handler catches exceptions, so any service failure
 * propagates out of the controller unchanged.
 */
package com.evratia.cloud.studio.interfaces.controller;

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
import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.DataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * the controller for the data management, such as table, view, database
 */
@RestController
@RequestMapping("${studio.root-path}/api/data/")
@Api(tags = "data management")
public class DataController {
    private static final Logger log = LoggerFactory.getLogger(DataController.class);

    /**
     * Every handler in this class makes one call on this service, and that call's return value
     * becomes the response data.
     */
    @Autowired
    private DataService dataService;
    /**
     * Used only to resolve the BPMANAGE04001 key into the success text for catalog drop, database
     * create, update and drop, and table and view drop; all other handlers build their response
     * without it.
     */
    @Autowired
    private MessageSourceHandler messageSourceHandler;

    @ApiOperation("search key word")
    @GetMapping(value = "/search/list", produces = "application/json")
    public CommonDTO<Set<DataSearchResponse>> searchList(String keyWord) throws Exception {
        // keyWord is bound from the request parameter of the same name and is null when the
        // parameter is absent; it is forwarded unchanged, with no trimming or empty check here.
        return CommonDTO.buildSuccess(dataService.searchList(keyWord));
    }

    @ApiOperation("search key word")
    @GetMapping(value = "/search/list-with-scope", produces = "application/json")
    public CommonDTO<Set<DataSearchResponse>> searchListWithScope(String keyWord, String scope) throws Exception {
        // Same search with an extra scope value; this handler does not check scope against any set
        // of allowed values before forwarding both strings.
        return CommonDTO.buildSuccess(dataService.searchListWithScope(keyWord,scope));
    }

    @ApiOperation("get catalog name list")
    @GetMapping(value = "/catalog/list", produces = "application/json")
    public CommonDTO<List<Object>> getCatalogList() throws Exception {
        // Catalog names are typed as List<Object>, so the element type is whatever the service
        // puts in the list.
        return CommonDTO.buildSuccess(dataService.getCatalogList());
    }
    @ApiOperation("get catalog name list")
    @GetMapping(value = "/catalog/details", produces = "application/json")
    public CommonDTO<List<CatalogDetailResponse>> getCatalogDetails() throws Exception {
        return CommonDTO.buildSuccess(dataService.getCatalogDetails());
    }

    @ApiOperation("drop catalog in")
    @PostMapping(value = "/catalog/drop", produces = "application/json")
    public CommonDTO<Boolean> dropCatalog(String catalog) throws Exception {
        // Java evaluates arguments left to right, so the message lookup runs before the drop; if
        // the lookup threw, the catalog would not be dropped.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.dropCatalog(catalog));
    }
    @ApiOperation("update catalog")
    @PostMapping(value = "/catalog/update", produces = "application/json")
    public CommonDTO<Boolean> updateCatalog(String catalog, @RequestBody UpdateCatalogRequest request) throws Exception {
        // The catalog is named by a request parameter while the changes come from the JSON body;
        // unlike the drop, no success message is looked up.
        return CommonDTO.buildSuccess(dataService.updateCatalog(catalog, request));
    }


    @ApiOperation("get (catalog) database name list")
    @GetMapping(value = "/database/list", produces = "application/json")
    public CommonDTO<List<String>> getDatabaseList(String catalog) throws Exception {
        // catalog is null when the parameter is omitted and is forwarded as is; unlike the
        // materialized-view handlers, no internal-catalog default is applied here.
        return CommonDTO.buildSuccess(dataService.getDatabaseList(catalog));
    }

    @ApiOperation("get (catalog) database detail list")
    @GetMapping(value = "/database/details", produces = "application/json")
    public CommonDTO<List<DatabaseDetailResponse>> getDatabaseDetails(String catalog) throws Exception {
        return CommonDTO.buildSuccess(dataService.getDatabaseDetails(catalog));
    }

    @ApiOperation("create database in  (catalog) ")
    @PostMapping(value = "/database/create", produces = "application/json")
    public CommonDTO<Boolean> createDatabase(String catalog, @RequestBody CreateDatabaseRequest request) throws Exception {
        // The body carries the database definition, and the catalog parameter selects where it is
        // created.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.createDatabase(catalog, request));
    }

    @ApiOperation("updata database in  (catalog) ")
    @PostMapping(value = "/database/update", produces = "application/json")
    public CommonDTO<Boolean> updateDatabase(String catalog, String db,@RequestBody CreateDatabaseRequest request) throws Exception {
        // Updates reuse CreateDatabaseRequest as the body; db names the existing database and
        // catalog its parent.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.updateDatabase(catalog, db, request));
    }

    @ApiOperation("drop database in  (catalog) ")
    @PostMapping(value = "/database/drop", produces = "application/json")
    public CommonDTO<Boolean> dropDatabase(String catalog, String db) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.dropDatabase(catalog, db));
    }


    @ApiOperation("get  (catalog) database table name list")
    @GetMapping(value = "/table/list", produces = "application/json")
    public CommonDTO<List<String>> getTableList(String catalog, String db) throws Exception {
        return CommonDTO.buildSuccess(dataService.getTableList(catalog, db));
    }

    @ApiOperation("get database table information list")
    @GetMapping(value = "/table/details", produces = "application/json")
    public CommonDTO<List<TableOverviewResponse>> getTableInfos(String catalog, String db) throws Exception {
        return CommonDTO.buildSuccess(dataService.getTableInfos(catalog, db));
    }

    @ApiOperation("get database table detail information")
    @GetMapping(value = "/table/detail", produces = "application/json")
    public CommonDTO<TableDetailResponse> getTableDetail(String catalog, String db, String table) throws Exception {
        return CommonDTO.buildSuccess(dataService.getTableDetail(catalog, db, table));
    }

    @ApiOperation("get table fields")
    @GetMapping(value = "/table/fields", produces = "application/json")
    public CommonDTO<List<TableFieldResponse>> getFields(String catalog, String db, String table) throws Exception {
        // Column list for one catalog/db/table triple; the materialized-view fields endpoint calls
        // this same service method with the view name in the table slot.
        return CommonDTO.buildSuccess(dataService.getFields(catalog, db, table));
    }

    @ApiOperation("get table fields")
    @GetMapping(value = "/table/indexs", produces = "application/json")
    public CommonDTO<List<TableIndexResponse>> getIndexs(String catalog, String db, String table) throws Exception {
        // Index metadata for the same catalog/db/table triple that the fields endpoint takes.
        return CommonDTO.buildSuccess(dataService.getIndexs(catalog, db, table));
    }

    @ApiOperation("get table data preview")
    @GetMapping(value = "/table/preview", produces = "application/json")
    public CommonDTO<TablePreviewResponse> dataPreview(String catalog, String db, String table) throws Exception {
        // Sample rows come from dataService.dataPreview, which the materialized-view preview
        // handler also calls.
        return CommonDTO.buildSuccess(dataService.dataPreview(catalog, db, table));
    }

    @ApiOperation("drop a table")
    @PostMapping(value = "/table/drop", produces = "application/json")
    public CommonDTO<Boolean> dropTable(String catalog, String db, String table) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.dropTable(catalog, db, table));
    }


    @ApiOperation("get database view name list")
    @GetMapping(value = "/view/list", produces = "application/json")
    public CommonDTO<List<String>> getViewList(String catalog, String db) throws Exception {
        return CommonDTO.buildSuccess(dataService.getViewList(catalog, db));
    }

    @ApiOperation("get database view detail list")
    @GetMapping(value = "/view/details", produces = "application/json")
    public CommonDTO<List<TableOverviewResponse>> getViewDetails(String catalog, String db) throws Exception {
        // View overviews use TableOverviewResponse, the same type the table details endpoint
        // returns.
        return CommonDTO.buildSuccess(dataService.getViewDetails(catalog, db));
    }

    @ApiOperation("get database view detail")
    @GetMapping(value = "/view/detail", produces = "application/json")
    public CommonDTO<ViewDetailResponse> getViewDetail(String catalog, String db, String view) throws Exception {
        return CommonDTO.buildSuccess(dataService.getViewDetail(catalog, db, view));
    }

    @ApiOperation("get view data preview")
    @GetMapping(value = "/view/preview", produces = "application/json")
    public CommonDTO<TablePreviewResponse> viewPreview(String catalog, String db, String view) throws Exception {
        // Views have their own preview service call, whereas materialized views go through the
        // table preview.
        return CommonDTO.buildSuccess(dataService.viewPreview(catalog, db, view));
    }

    @ApiOperation("drop a view")
    @PostMapping(value = "/view/drop", produces = "application/json")
    public CommonDTO<Boolean> dropView(String catalog, String db, String view) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), dataService.dropView(catalog, db, view));
    }

    @ApiOperation("get view fields info")
    @GetMapping(value = "/view/fields", produces = "application/json")
    public CommonDTO<List<TableFieldResponse>> viewFields(String catalog, String db, String view) throws Exception {
        return CommonDTO.buildSuccess(dataService.viewFields(catalog, db, view));
    }


    @ApiOperation("get table or view field list")
    @GetMapping(value = "/table-or-view/list", produces = "application/json")
    public CommonDTO<List<TableFieldResponse.FieldInfo>> getTableOrViewList(String catalog, String db, String tableOrView) throws Exception {
        // A single tableOrView name is passed through, so this handler does not tell tables and
        // views apart; the result is a flat list of FieldInfo entries.
        return CommonDTO.buildSuccess(dataService.getTableOrViewList(catalog, db, tableOrView));
    }

    @ApiOperation("list async materialized view names under the database")
    @GetMapping(value = "/materialized-view/list", produces = "application/json")
    public CommonDTO<List<String>> listMaterializedViewNames(String catalog, String db) throws Exception {
        // StringUtils.isEmpty is true for null and "", so catalog=null or catalog="" becomes
        // Constants.INTERNAL_CATALOG, while a blank value such as " " is kept and forwarded
        // unchanged.
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        return CommonDTO.buildSuccess(dataService.listMaterializedViewNames(catalog, db));
    }

    @ApiOperation("list async materialized view overview under the database")
    @GetMapping(value = "/materialized-view/details", produces = "application/json")
    public CommonDTO<List<MaterializedViewOverviewResponse>> listMaterializedViewOverviews(String catalog, String db) throws Exception {
        // Same internal-catalog default as the name list, applied before the overview lookup.
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        return CommonDTO.buildSuccess(dataService.listMaterializedViewOverviews(catalog, db));
    }

    @ApiOperation("get async materialized view detail")
    @GetMapping(value = "/materialized-view/detail", produces = "application/json")
    public CommonDTO<MaterializedViewDetailResponse> getMaterializedDetail(String catalog, String db, String mv) throws Exception {
        // The default is applied before the detail lookup, so a request without a catalog reads
        // from the internal catalog.
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        return CommonDTO.buildSuccess(dataService.getMaterializedDetail(catalog, db, mv));
    }

    @ApiOperation("get async materialized view fields")
    @GetMapping(value = "/materialized-view/fields", produces = "application/json")
    public CommonDTO<List<TableFieldResponse>> getMaterializedViewFields(String catalog, String db, String mv) throws Exception {
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        // After the default is applied, the view name goes through the generic getFields call, so
        // fields come back in the same TableFieldResponse shape as table fields.
        return CommonDTO.buildSuccess(dataService.getFields(catalog, db, mv));
    }


    @ApiOperation("preview async materialized view data")
    @GetMapping(value = "/materialized-view/preview", produces = "application/json")
    public CommonDTO<TablePreviewResponse> previewMaterialized(String catalog, String db, String mv) throws Exception {
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        // The preview reuses dataService.dataPreview with mv passed as the table argument.
        return CommonDTO.buildSuccess(dataService.dataPreview(catalog, db, mv));
    }

    @ApiOperation("drop async materialized view")
    @PostMapping(value = "/materialized-view/drop", produces = "application/json")
    public CommonDTO<Boolean> deleteMaterializedView(String catalog, String db, String mv) throws Exception {
        catalog = StringUtils.isEmpty(catalog) ? Constants.INTERNAL_CATALOG:catalog;
        // The drop result is wrapped with the one-argument buildSuccess, so no message key is
        // looked up, unlike the table and view drops.
        return CommonDTO.buildSuccess(dataService.dropMaterializedView(catalog, db, mv));
    }



    @ApiOperation("get resource name list")
    @GetMapping(value = "/resource/list", produces = "application/json")
    public CommonDTO<Set<String>> getResourceList() throws Exception {
        // Takes no parameters; names come back as a Set of strings, so the response holds no
        // duplicate names.
        return CommonDTO.buildSuccess(dataService.getResourceList());
    }

    @ApiOperation("list function names")
    @GetMapping(value = "/function/list", produces = "application/json")
    public CommonDTO<List<String>> listFunctionNames(String db) throws Exception {
        // Function endpoints are keyed by database alone; no catalog parameter is read or passed.
        return CommonDTO.buildSuccess(dataService.listFunctionNames(db));
    }

    @ApiOperation("list function details")
    @GetMapping(value = "/function/details", produces = "application/json")
    public CommonDTO<List<FunctionDetailResponse>> listFunctionDetails(String db) throws Exception {
        return CommonDTO.buildSuccess(dataService.listFunctionDetails(db));
    }

    @ApiOperation("get create function ddl")
    @GetMapping(value = "/function/ddl", produces = "application/json")
    public CommonDTO<String> getFunctionDDL(String db,String name) throws Exception {
        // Returns the string from getFunctionDDL for the function identified by db and name as the
        // response data.
        return CommonDTO.buildSuccess(dataService.getFunctionDDL(db, name));
    }

    @ApiOperation("drop function")
    @PostMapping(value = "/function/drop", produces = "application/json")
    public CommonDTO<Boolean> deleteFunction(String db,String name) throws Exception {
        // Like the materialized-view drop, this drop passes no message key to buildSuccess.
        return CommonDTO.buildSuccess(dataService.dropFunction(db, name));
    }

}
