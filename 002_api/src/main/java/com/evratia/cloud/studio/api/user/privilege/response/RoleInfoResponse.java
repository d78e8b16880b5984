package com.evratia.cloud.studio.api.user.privilege.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RoleInfoResponse implements Serializable {

    private String role;

    /**
     * Read from the studio's store, as CreateRoleRequest keeps it, not from the cluster.
     */
    private String comment;

    /**
     * The users holding the role, as the cluster lists them (e.g. 'bob'@'%').
     */
    private List<String> users;

    /**
     * Global privilege names, upper-cased, e.g. "SELECT_PRIV".
     */
    private List<String> globals;
}
