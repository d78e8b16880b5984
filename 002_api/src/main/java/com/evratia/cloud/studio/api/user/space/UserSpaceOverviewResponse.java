/*
 * Response wrapping a list of user space responses for an overview.
 */
package com.evratia.cloud.studio.api.user.space;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class UserSpaceOverviewResponse implements Serializable {
    List<UserSpaceResponse> userSpaces;

}
