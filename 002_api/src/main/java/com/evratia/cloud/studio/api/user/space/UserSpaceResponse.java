/*
 * Serializable Lombok data holder describing a user's space: connection endpoints and ports,
 * monitoring and alert locations, cloud placement and per-user flags.
 */
package com.evratia.cloud.studio.api.user.space;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserSpaceResponse implements Serializable {

    private String userSpaceId;
    private String warehouse;
    private String cluster;
    private String address;
    private int jdbcPort;
    private int httpPort;
    private String version;
    private String monitorUrl;
    private String alertRulePath;
    private String provider;
    private String region;
    /**
     * Lombok strips the "is" prefix from boolean fields, so these accessors are isAdminUser() and
     * setAdminUser(); the next two flags follow the same pattern.
     */
    private boolean isAdminUser;
    private boolean isTrialWarehouse;
    private boolean isGrantUser;
    private boolean supportComputeGroup;
    
}
