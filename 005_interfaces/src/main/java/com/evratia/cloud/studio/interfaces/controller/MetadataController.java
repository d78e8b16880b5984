/*
 * Handles a user's collected metadata over HTTP: adding, deleting and listing entries on one
 * /collect path, told apart only by the HTTP method (POST, DELETE, GET). Each handler passes its
 * input straight to MetadataService and wraps the returned value in a success CommonDTO;
 * exceptions from the service leave the handler unchanged.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.metadata.request.CollectMetaRequest;
import com.evratia.cloud.studio.api.metadata.response.CollectMetasResponse;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.server.MetadataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${studio.root-path}/api/metadata/")
@Api(tags = "metadata management api")
public class MetadataController {
    private static final Logger log = LoggerFactory.getLogger(MetadataController.class);

    @Autowired
    private MetadataService metadataService;

    @ApiOperation("add collect meta")
    @PostMapping(value = "/collect", produces = "application/json")
    public CommonDTO<Boolean> addCollectMeta(CollectMetaRequest request) throws Exception {
        return CommonDTO.buildSuccess(metadataService.addCollectMeta(request));
    }

    @ApiOperation("delete collect meta")
    @DeleteMapping(value = "/collect", produces = "application/json")
    public CommonDTO<Boolean> deleteCollectMeta(long metaId) throws Exception {
        return CommonDTO.buildSuccess(metadataService.deleteCollectMeta(metaId));
    }

    @ApiOperation("get user all collect meta")
    @GetMapping(value = "/collect", produces = "application/json")
    public CommonDTO<CollectMetasResponse> getUserCollectMetas() throws Exception {
        return CommonDTO.buildSuccess(metadataService.getUserCollectMetas());
    }
}
