/*
 * Declares user, role and privilege management, and every method declares Exception. Privilege
 * reads, grants and revokes take both a user and a role string, so one call shape serves either
 * target. Users and roles each have create and drop calls, and resource tags are read all at once
 * and changed through a request object.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.user.privilege.request.CreateRoleRequest;
import com.evratia.cloud.studio.api.user.privilege.request.CreateUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.PrivilegeRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UpdataUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UserResourceTagUpdateRequest;
import com.evratia.cloud.studio.api.user.privilege.response.ResourceTagResponse;
import com.evratia.cloud.studio.api.user.privilege.response.RoleInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserPrivilegeResponse;

import java.util.List;

public interface UserPrivilegeService {

    /**
     * Returns a raw List<Object>, so elements need casts, whereas getUsers returns a single
     * UserInfoResponse.
     */
    List<Object> getUsersName() throws Exception;

    UserInfoResponse getUsers() throws Exception;

    Boolean createUser(CreateUserRequest createUserRequest) throws Exception;

    Boolean updateUser(UpdataUserRequest updataUserRequest) throws Exception;

    Boolean dropUser(String user) throws Exception;

    UserPrivilegeResponse getUserOrRolePrivilege(String user, String role) throws Exception;

    Boolean updateResourceTag(UserResourceTagUpdateRequest request) throws Exception;

    ResourceTagResponse getAllResourceTag() throws Exception;

    /**
     * Grant and revoke share the PrivilegeRequest type and the same user and role parameters, so
     * one request can be applied and later withdrawn.
     */
    Boolean addUserOrRolePrivilege(PrivilegeRequest privilegeRequest, String user, String role) throws Exception;

    Boolean revokeUserOrRolePrivilege(PrivilegeRequest privilegeRequest, String user, String role) throws Exception;

    Boolean createRole(CreateRoleRequest createRoleRequest) throws Exception;

    List<RoleInfoResponse> getRoles() throws Exception;

    Boolean dropRole(String role) throws Exception;

    /**
     * 判断是否有 admin 权限
     */
    Boolean isCurrentUserHasAdminPrivilege() throws Exception;
}
