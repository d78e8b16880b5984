/*
 * Serves one fixed endpoint that answers with an empty user-space overview without calling any
 * service.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.user.space.UserSpaceOverviewResponse;
import com.evratia.cloud.studio.common.rest.CommonDTO;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LegacyController {

    @GetMapping(value = "/api/user/space/list", produces = "application/json")
    public CommonDTO<UserSpaceOverviewResponse> getAllUserSpace() throws Exception {
        // No class-level prefix applies, so the route stays at /api/user/space/list, outside
        // studio.root-path; each call returns a newly constructed default object.
        return CommonDTO.buildSuccess(new UserSpaceOverviewResponse());
    }
}
