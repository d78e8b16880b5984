/*
 * Declares operations on saved SQL entries keyed by Long ids, with single and batch forms for
 * removal and moving into a target folder name. The two sample data query calls declare no checked
 * exception, while the rest declare Exception.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.savesql.request.CreateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.ImportSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.UpdateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.response.AddSaveSqlResponse;
import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlResponse;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface SaveSqlService {

    boolean removeSaveSql(Long saveSqlId) throws Exception;

    boolean initSampleDataQuerySql();

    boolean reloadSampleDataQuerySql();

    /**
     * Returns void and takes the servlet response, so the content for the listed ids has to go
     * through that response.
     */
    void downloadSaveSql(List<Long> saveSqlIdList, HttpServletResponse response) throws Exception;

    /**
     * Returns a boxed Integer rather than a Boolean, so callers should allow for null before
     * unboxing.
     */
    Integer importSaveSql(ImportSaveSqlRequest importSaveSqlRequest) throws Exception;

    boolean batchRemoveSaveSql(List<Long> saveSqlIdList) throws Exception;

    AddSaveSqlResponse createSaveSql(CreateSaveSqlRequest createSaveSqlRequest) throws Exception;

    AddSaveSqlResponse updateSaveSql(UpdateSaveSqlRequest updateSaveSqlRequest) throws Exception;

    AddSaveSqlResponse moveSaveSql(Long saveSqlId, String targetFolder) throws Exception;

    List<AddSaveSqlResponse> batchMoveSaveSql(List<Long> saveSqlIds, String targetFolder) throws Exception;

    GetSaveSqlResponse getSaveSql(String search) throws Exception;
}
