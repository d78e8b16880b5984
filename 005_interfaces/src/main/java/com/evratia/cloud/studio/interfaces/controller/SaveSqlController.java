/*
 * Maps saved-SQL operations (create, update, move, remove, import, download, list and sample-data
 * reload) onto HTTP endpoints, each a thin wrapper over SaveSqlService. Most handlers pass the
 * text messageSourceHandler resolves for the key BPMANAGE04001 as the success message. Batch
 * removal, import and reload use the message-less buildSuccess instead, and download writes its
 * output straight to the servlet response. Service exceptions are not caught here and leave the
 * handler as thrown.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.savesql.request.CreateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.ImportSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.UpdateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.response.AddSaveSqlResponse;
import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlResponse;
import com.evratia.cloud.studio.common.annotation.OnlyAllowMethodOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.SaveSqlService;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${studio.root-path}/api/save-sql")
public class SaveSqlController {

    @Autowired
    private SaveSqlService saveSqlService;

    @Autowired
    private MessageSourceHandler messageSourceHandler;

    @DeleteMapping("{id}/sql")
    @ResponseBody
    public CommonDTO<Boolean> removeSaveSql(@PathVariable("id") Long id) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.removeSaveSql(id));
    }

    /**
     * Limited by OnlyAllowMethodOnEnv to the Cloud, CloudLocal and Desktop space types, the same
     * set that governs SampleDataController.
     */
    @OnlyAllowMethodOnEnv({SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal, SpaceTypeEnum.Desktop})
    @PostMapping("reload/sample-data-sql")
    @ResponseBody
    public CommonDTO<Boolean> reloadSampleData() throws Exception {
        return CommonDTO.buildSuccess(saveSqlService.reloadSampleDataQuerySql());
    }

    @PostMapping("download-sql")
    @ResponseBody
    public void downloadSaveSql(@RequestBody List<Long> idList, HttpServletResponse response) throws Exception {
         saveSqlService.downloadSaveSql(idList,response);
    }

    @PostMapping("import-sql")
    @ResponseBody
    public CommonDTO<Integer> importSaveSql(@RequestBody ImportSaveSqlRequest request) throws Exception {
        return CommonDTO.buildSuccess(saveSqlService.importSaveSql(request));
    }


    @PostMapping("batch-remove-sql")
    @ResponseBody
    public CommonDTO<Boolean> batchRemoveSaveSql(@RequestBody List<Long> idList) throws Exception {
        return CommonDTO.buildSuccess(saveSqlService.batchRemoveSaveSql(idList));
    }

    @PostMapping("create-sql")
    @ResponseBody
    public CommonDTO<AddSaveSqlResponse> createSaveSql(@RequestBody CreateSaveSqlRequest request) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.createSaveSql(request));
    }

    @PostMapping("update-sql")
    @ResponseBody
    public CommonDTO<AddSaveSqlResponse> updateSaveSql(@RequestBody UpdateSaveSqlRequest request) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.updateSaveSql(request));
    }

    @PostMapping("move-sql")
    @ResponseBody
    public CommonDTO<AddSaveSqlResponse> moveSaveSql(@RequestParam("id") Long id,
            @RequestParam("folderName") String folderName) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.moveSaveSql(id, folderName));
    }

    @PostMapping("batch-move-sql")
    @ResponseBody
    public CommonDTO<List<AddSaveSqlResponse>> batchMoveSaveSql(@RequestBody List<Long> idList,
            @RequestParam("folderName") String folderName) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.batchMoveSaveSql(idList, folderName));
    }

    @GetMapping("get-sql")
    @ResponseBody
    public CommonDTO<GetSaveSqlResponse> getSaveSql(@RequestParam(value = "search", required = false) String search) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                saveSqlService.getSaveSql(search));
    }

}
