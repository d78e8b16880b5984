/*
 * Exposes user, role, privilege and resource-tag administration as JSON REST endpoints under the
 * path set by the studio.root-path property. Each handler makes exactly one call to
 * UserPrivilegeService and wraps its result with CommonDTO.buildSuccess. The handlers that change
 * users, roles or privileges also pass a localized message looked up by the key BPMANAGE04001,
 * while the read handlers return the bare result. The handlers share no state beyond the two
 * injected beans and need no call order. Any exception from the service propagates out of the
 * handler.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.user.privilege.request.CreateRoleRequest;
import com.evratia.cloud.studio.api.user.privilege.request.CreateUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.PrivilegeRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UpdataUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UserResourceTagUpdateRequest;
import com.evratia.cloud.studio.api.user.privilege.response.ResourceTagResponse;
import com.evratia.cloud.studio.api.user.privilege.response.RoleInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserPrivilegeResponse;
import com.evratia.cloud.studio.common.annotation.OnlyAllowMethodOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.UserPrivilegeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class path ends in a slash, and the method paths appear both with a leading slash and
 * without one, for example "list" and "resource-tag".
 */
@RestController
@RequestMapping("${studio.root-path}/api/privilege/")
@Api(tags = "user privilege management")
public class UserPrivilegeController {
    private static final Logger log = LoggerFactory.getLogger(UserPrivilegeController.class);

    /**
     * Holds all the business logic; every endpoint forwards to exactly one method of this service.
     */
    @Autowired
    private UserPrivilegeService privilegeService;

    /**
     * Resolves the success message text that the mutating endpoints attach to their response.
     */
    @Autowired
    private MessageSourceHandler messageSourceHandler;

    @ApiOperation("get all user name list")
    @GetMapping(value = "/user-name/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<List<Object>> getUserNameList() throws Exception {
        // The service's list is passed through as it is, so an empty list gives a success response
        // with an empty payload.
        return CommonDTO.buildSuccess(privilegeService.getUsersName());
    }

    @ApiOperation("get all user list")
    @GetMapping(value = "/user/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<UserInfoResponse> getUserList() throws Exception {
        return CommonDTO.buildSuccess(privilegeService.getUsers());
    }

    @ApiOperation("create a user")
    @PostMapping(value = "/user/create", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> createUser(@RequestBody CreateUserRequest request)
            throws Exception {
        // The success message is looked up on every call, before the service runs. If the message
        // lookup throws, the user is not created.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.createUser(request));
    }

    @ApiOperation("update user password or role list")
    @PostMapping(value = "/user/update", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> updatePassword(@RequestBody UpdataUserRequest request)
            throws Exception {
        // Despite the handler's name, it delegates to updateUser, which receives the whole request
        // whether it carries a password, a role list or both.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.updateUser(request));
    }

    @ApiOperation("delete a user")
    @DeleteMapping(value = "/user/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> deleteUser(String user)
            throws Exception {
        // The user name is not annotated, so Spring binds it from a request parameter of the same
        // name. It arrives as null when that parameter is absent.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.dropUser(user));
    }

    @ApiOperation("get user or role privilege")
    @GetMapping(value = "list", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<UserPrivilegeResponse> getUserOrRolePrivilege(String user, String role)
        throws Exception {
        // Both user and role are optional request parameters, and either may be null. The service
        // decides which of the two is queried.
        return CommonDTO.buildSuccess(privilegeService.getUserOrRolePrivilege(user, role));
    }

    /**
     * Besides the request mapping, OnlyAllowMethodOnEnv gates this endpoint to the Enterprise,
     * EnterpriseClassic and Desktop space types. It is enforced outside this class.
     */
    @OnlyAllowMethodOnEnv({SpaceTypeEnum.Enterprise, SpaceTypeEnum.EnterpriseClassic, SpaceTypeEnum.Desktop})
    @ApiOperation("update user resource tag")
    @PostMapping(value = "resource-tag", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> updateResourceTag(@RequestBody UserResourceTagUpdateRequest request) throws Exception {
        return CommonDTO.buildSuccess(privilegeService.updateResourceTag(request));
    }

    /**
     * Carries the same space-type restriction as the update endpoint above, so reading and writing
     * resource tags are limited to the same environments.
     */
    @OnlyAllowMethodOnEnv({SpaceTypeEnum.Enterprise, SpaceTypeEnum.EnterpriseClassic, SpaceTypeEnum.Desktop})
    @ApiOperation("get cluster all resource tag")
    @GetMapping(value = "resource-tag", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<ResourceTagResponse> getAllResourceTag() throws Exception {
        return CommonDTO.buildSuccess(privilegeService.getAllResourceTag());
    }

    @ApiOperation("add user or role privilege")
    @PostMapping(value = "/add", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> addUserOrRolePrivilege(@RequestBody PrivilegeRequest request, String user, String role)
            throws Exception {
        // The privileges come from the JSON body, while the target user or role comes from request
        // parameters. The service receives all three and resolves which target applies.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.addUserOrRolePrivilege(request, user, role));
    }

    @ApiOperation("revoke user or role privilege")
    @PostMapping(value = "/revoke", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> revokeUserOrRolePrivilege(@RequestBody PrivilegeRequest request, String user, String role)
            throws Exception {
        // Mirrors the add endpoint with the same body and parameter split, but calls the revoke
        // operation instead.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.revokeUserOrRolePrivilege(request, user, role));
    }

    @ApiOperation("create a role")
    @PostMapping(value = "/role/create", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> createRole(@RequestBody CreateRoleRequest request)
            throws Exception {
        // Uses the same message key as the other mutating endpoints, so every successful create,
        // update, delete, grant or revoke returns the same success text.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
                privilegeService.createRole(request));
    }

    @ApiOperation("get role list")
    @GetMapping(value = "/role/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<List<RoleInfoResponse>> getRoles() throws Exception {
        return CommonDTO.buildSuccess(privilegeService.getRoles());
    }

    @ApiOperation("get role list")
    @DeleteMapping(value = "/role/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> dropRole(String role)
        throws Exception {
        // The role name comes from a request parameter. The boolean returned by dropRole is passed
        // through unchanged as the payload.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),
            privilegeService.dropRole(role));
    }

    @ApiOperation("whether current user has admin role")
    @GetMapping(value = "/has-admin-priv", produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonDTO<Boolean> hasAdminPriv() throws Exception {
        // The service decides which user is current; no user name is taken from the request.
        return CommonDTO.buildSuccess(privilegeService.isCurrentUserHasAdminPrivilege());
    }

}
