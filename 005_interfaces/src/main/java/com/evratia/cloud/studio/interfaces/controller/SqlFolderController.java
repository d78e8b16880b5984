/*
 * Manages SQL folders by name over HTTP: creating one from a JSON request, renaming from an old
 * and a new name, and deleting by name. Each handler delegates to SqlFolderService and reports
 * success with the text messageSourceHandler resolves for BPMANAGE04001, the same key
 * SaveSqlController uses. Both dependencies are injected through @Resource.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.sqlfolder.request.CreateSqlFolderRequest;
import com.evratia.cloud.studio.api.sqlfolder.response.CreateSqlFolderResponse;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.SqlFolderService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${studio.root-path}/api/sql-folder")
public class SqlFolderController {
    @Resource
    private SqlFolderService sqlFolderService;

    @Resource
    private MessageSourceHandler messageSourceHandler;

    @PostMapping("create-folder")
    @ResponseBody
    public CommonDTO<CreateSqlFolderResponse>  createFolder(@RequestBody CreateSqlFolderRequest request) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                sqlFolderService.createFolder(request));
    }

    @PostMapping("rename-folder")
    @ResponseBody
    public CommonDTO<CreateSqlFolderResponse>  renameFolder(@RequestParam("oldFolderName") String oldFolderName
            , @RequestParam("newFolderName") String newFolderName) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                sqlFolderService.renameFolder(oldFolderName,newFolderName));
    }

    @DeleteMapping("delete-folder")
    @ResponseBody
    public CommonDTO<Boolean>  deleteFolder(@RequestParam("folderName") String folderName) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                sqlFolderService.deleteFolder(folderName));
    }
}
