/*
 * Pairs a user string with a list of resource group tag strings; Lombok generates the accessors.
 */
package com.evratia.cloud.studio.api.user.privilege.request;

import java.util.List;

import lombok.Data;

@Data
public class UserResourceTagUpdateRequest {
    private String user;
    private List<String> resourceGroupTags;
}
