/*
 * REST endpoints for logging into a Doris-backed user space, logging out, and reading the current
 * space and its clusters. Both login endpoints first check the user name against an optional white
 * list, then delegate to UserSpaceService. They wrap the service result in a CommonDTO with a
 * localized message. A LoginFailException from the service is logged and rethrown as a
 * BusinessException carrying a localized reason. Some endpoints are limited by
 * OnlyAllowMethodOnEnv to one space type.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.user.space.ConnectResponse;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.DisconnectSpecialUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.UserSpaceResponse;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.desktop.DorisConnInfo;
import com.evratia.cloud.studio.common.annotation.OnlyAllowMethodOnEnv;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.LoginFailException;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.UserSpaceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.vavr.control.Option;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "${studio.root-path}/api/user/space/")
@Api(tags = {"user space management"})
public class UserSpaceController {

    private static final Logger log = LoggerFactory.getLogger(UserSpaceController.class);
    @Autowired private UserSpaceService userSpaceService;

    // Resolves message keys into localized text for both success responses and error messages.
    @Autowired private MessageSourceHandler messageSourceHandler;

    /** Login with Doris user and pass info. */
    @OnlyAllowMethodOnEnv(SpaceTypeEnum.EnterpriseClassic)
    @ApiOperation(value = "login user space")
    @PostMapping(value = "/new/connect", produces = "application/json")
    public CommonDTO<ConnectResponse> connectUserSpaceForEnterpriseClassic(
            @RequestBody ConnectUserSpaceRequest spaceRequest) throws Exception {
        // Reuses the general connect path with no user space id, so the white list check and error
        // mapping stay in one place.
        return connectUserSpace(null, spaceRequest);
    }

    /** Login with Doris user and pass info. */
    @ApiOperation(value = "login user space")
    @PostMapping(value = "/connect", produces = "application/json")
    public CommonDTO<ConnectResponse> connectUserSpace(
            @Nullable String userSpaceId, @RequestBody ConnectUserSpaceRequest spaceRequest)
            throws Exception {
        // A null user name becomes an empty string, so the white list check below always receives
        // a non-null name.
        String userName = Option.of(spaceRequest.getUserName()).getOrElse("");
        // The check runs before the service call, so a refused user never reaches the connection
        // logic.
        checkUserInWhiteListWhenNecessary(userName);
        try {
            ConnectResponse response = userSpaceService.connectUserSpace(userSpaceId, spaceRequest);
            return CommonDTO.buildSuccess(
                    messageSourceHandler.getMessage("BPMANAGE01002"), response);
        } catch (LoginFailException e) {
            log.error("login error for {}.", spaceRequest, e);
            // The caller receives a BusinessException whose text is built through the message
            // handler, instead of the raw login exception.
            throw new BusinessException(e.getBusinessMessage(messageSourceHandler));
        }
    }

    // The white list is enforced only when ENABLE_WHITE_USER_LIST is on. For example, with the
    // list enabled and holding only "admin", the name "bob" is refused and "admin" passes. With
    // the list disabled, every name passes.
    public void checkUserInWhiteListWhenNecessary(String userName) throws BusinessException {
        if (ConfOptions.ENABLE_WHITE_USER_LIST.value()
                && !ConfOptions.WHITE_USER_LIST.value().contains(userName)) {
            log.info("login user {} not in white list, refuse to login.", userName);
            throw new BusinessException(
                    messageSourceHandler.getMessage("LoginFail.UserNotInWhiteList"));
        }
    }

    /** Login with Doris user and pass info. */
    @OnlyAllowMethodOnEnv(SpaceTypeEnum.Desktop)
    @ApiOperation(value = "login user space via desktop version")
    @PostMapping(value = "/connect-advance", produces = "application/json")
    public CommonDTO<ConnectResponse> connectUserSpaceViaDesktop(
            @RequestBody AdvancedConnectUserSpaceRequest request) throws Exception {
        // If the request has no general connection section, the name checked is the empty string.
        String userName = Option.of(request.getGeneral()).map(DorisConnInfo::getUser).getOrElse("");
        checkUserInWhiteListWhenNecessary(userName);
        try {
            // The whole advanced request goes to the service, not only the general section used
            // for the name check.
            ConnectResponse response = userSpaceService.connectUserSpaceAdvanced(request);
            return CommonDTO.buildSuccess(
                    messageSourceHandler.getMessage("BPMANAGE01002"), response);
        } catch (LoginFailException e) {
            log.error("login error for {}.", request, e);
            throw new BusinessException(e.getBusinessMessage(messageSourceHandler));
        }
    }

    /** Logout from the Doris. */
    @ApiOperation(value = "logout user space")
    @PostMapping(value = "/disconnet", produces = "application/json")
    public CommonDTO<Boolean> disconnectUserSpace() throws Exception {

        // The payload is whatever boolean the service returns, paired with the logout message key.
        return CommonDTO.buildSuccess(
                messageSourceHandler.getMessage("BPMANAGE01001"), userSpaceService.disConnect());
    }

    /**
     * get user space.
     */
    @ApiOperation(value = "get current space detail")
    @GetMapping(value = "/current", produces = "application/json")
    public CommonDTO<UserSpaceResponse> getCurrentUserSpace() throws Exception {
        // No message key is attached here, so the response carries only the space details.
        return CommonDTO.buildSuccess(userSpaceService.getCurrentUserSpace());
    }

    /**
     * get clusters.
     */
    @GetMapping(value = "/clusters", produces = "application/json")
    @ApiOperation(value = "get warehouse cluster list or enterprise compute group list")
    public CommonDTO<Set<String>> getClusters() throws Exception {
        // The payload is a set, so the client sees each cluster or compute group name once.
        return CommonDTO.buildSuccess(userSpaceService.getClusters());
    }

    // Desktop-only logout variant that passes its request body to the service, unlike the plain
    // logout endpoint, which takes no input.
    @OnlyAllowMethodOnEnv(SpaceTypeEnum.Desktop)
    @ApiOperation(value = "logout special user space")
    @PostMapping(value = "/disconnect-special", produces = "application/json")
    public CommonDTO<Boolean> disconnectSpecialUserSpace(
            @RequestBody DisconnectSpecialUserSpaceRequest request) throws Exception {
        return CommonDTO.buildSuccess(
                messageSourceHandler.getMessage("BPMANAGE01001"),
                userSpaceService.disConnectSpecial(request));
    }
}
