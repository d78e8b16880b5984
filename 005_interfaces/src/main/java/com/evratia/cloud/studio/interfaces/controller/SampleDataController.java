/*
 * Serves the saved query SQL for sample data through one GET endpoint, delegating to
 * SampleDataService and wrapping the result in a success CommonDTO. Whether the controller is
 * registered is governed by OnlyEnableBeanOnEnv for the Cloud, CloudLocal and Desktop space types.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlsResponse;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.server.SampleDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@OnlyEnableBeanOnEnv(value = {SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal, SpaceTypeEnum.Desktop},
        isController = true)
@RestController
@RequestMapping("${studio.root-path}/api/sampledata/")
public class SampleDataController {
    @Autowired
    private SampleDataService sampleDataService;

    @GetMapping("get-query-sqls")
    @ResponseBody
    public CommonDTO<GetSaveSqlsResponse> getSampleDataQuerySqls(@RequestParam(value = "search", required = false) String search) {
        return CommonDTO.buildSuccess(sampleDataService.getSampleDataQuerySqls(search));
    }

}
