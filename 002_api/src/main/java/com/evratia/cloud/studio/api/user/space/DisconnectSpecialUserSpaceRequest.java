/*
 * Request naming a user and an address with JDBC and HTTP ports to disconnect.
 */
package com.evratia.cloud.studio.api.user.space;

import lombok.Data;

import java.io.Serializable;

@Data
public class DisconnectSpecialUserSpaceRequest implements Serializable {
    private String feIp;
    private int jdbcPort;
    private int httpPort;
    private String userName;
}
