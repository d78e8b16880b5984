/*
 * Carries login credentials and a target space's address and ports for a connection request, with
 * chained setters; clonePwdMaskObject builds a copy whose password is masked.
 */
package com.evratia.cloud.studio.api.user.space;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@Data
@Accessors(chain = true)
public class ConnectUserSpaceRequest implements Serializable {
    // login info
    private String userName;
    private String password;

    // space info
    private String userSpaceId;
    private String feIp;
    private int jdbcPort;
    private int httpPort;

    /**
     * Returns null for null input; the copy keeps the other fields, and its password becomes a
     * fixed mask only when the original is non-blank, otherwise staying null.
     */
    public static ConnectUserSpaceRequest clonePwdMaskObject(ConnectUserSpaceRequest req) {
        if (req == null) {
            return null;
        }
        ConnectUserSpaceRequest obj = new ConnectUserSpaceRequest()
                .setUserName(req.getUserName())
                .setUserSpaceId(req.getUserSpaceId())
                .setFeIp(req.getFeIp())
                .setJdbcPort(req.getJdbcPort())
                .setHttpPort(req.getHttpPort());
        if (StringUtils.isNoneBlank(req.getPassword())) {
            obj.setPassword("******");
        }
        return obj;
    }
}
