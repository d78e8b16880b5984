/*
 * Exposes workload group management over HTTP under the configured studio root path. Each handler
 * makes a single call to WorkloadService and wraps the result with CommonDTO.buildSuccess. Reads
 * use GET, while every change uses POST, including deletion. No handler catches anything, so an
 * exception from the service leaves the handler rather than being returned inside a success
 * wrapper.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.workload.WorkloadGroupInfo;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.server.WorkloadService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The root segment is resolved from the studio.root-path property, so every mapping below is
 * relative to that value followed by /api/workload/.
 */
@Api(tags = "user space management")
@RequestMapping(value = "${studio.root-path}/api/workload/")
@RestController
public class WorkloadController {

    private static final Logger log = LoggerFactory.getLogger(WorkloadController.class);

    @Autowired
    private WorkloadService workloadService;

    @GetMapping("support")
    @ResponseBody
    @ApiOperation("whether current cluster support workload group")
    public CommonDTO<Boolean> isCurrentClusterSupportWorkload() throws Exception {
        // The service's flag is passed through as is, so a cluster without support still gets a
        // success wrapper holding false.
        return CommonDTO.buildSuccess(workloadService.isClusterSupportWorkloadManagement());
    }

    @GetMapping("list-group")
    @ResponseBody
    @ApiOperation("list all workload group details")
    public CommonDTO<List<WorkloadGroupInfo>> listWorkloadGroup() throws Exception {
        return CommonDTO.buildSuccess(workloadService.listWorkloadGroups());
    }

    /**
     * The name comes from a required query parameter, so Spring rejects a request without it
     * before this method runs.
     */
    @GetMapping("group-detail")
    @ResponseBody
    @ApiOperation("get workload group detail")
    public CommonDTO<WorkloadGroupInfo> getWorkloadGroupDetail(@RequestParam String name) throws Exception {
        return CommonDTO.buildSuccess(workloadService.getWorkloadGroup(name));
    }

    @GetMapping("list-group-name")
    @ResponseBody
    @ApiOperation("list all workload group names")
    public CommonDTO<List<String>> listWorkloadGroupNames() throws Exception {
        return CommonDTO.buildSuccess(workloadService.listWorkloadGroupNames());
    }

    @PostMapping("create-group")
    @ResponseBody
    @ApiOperation("create workload group")
    public CommonDTO<Boolean> createWorkloadGroup(@RequestBody WorkloadGroupInfo workloadGroup) throws Exception {
        // The group is bound from the JSON request body. A false result from the service is still
        // returned inside a success wrapper, so callers must check the boolean as well as the
        // wrapper.
        return CommonDTO.buildSuccess(workloadService.createWorkloadGroup(workloadGroup));
    }

    @PostMapping("update-group")
    @ResponseBody
    @ApiOperation("update workload group")
    public CommonDTO<Boolean> updateWorkloadGroup(@RequestBody WorkloadGroupInfo workloadGroup) throws Exception {
        return CommonDTO.buildSuccess(workloadService.updateWorkloadGroup(workloadGroup));
    }

    /**
     * Deletion is a POST, but the name is taken from a required query parameter rather than from
     * the body.
     */
    @PostMapping("delete-group")
    @ResponseBody
    @ApiOperation("delete workload group")
    public CommonDTO<Boolean> deleteWorkloadGroup(@RequestParam String name) throws Exception {
        return CommonDTO.buildSuccess(workloadService.deleteWorkloadGroup(name));
    }

}
