package com.evratia.cloud.studio.api.user.privilege.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateRoleRequest implements Serializable {

    /**
     * Nothing here is validated, so role may arrive null or blank.
     */
    private String role;

    /**
     * Kept in the studio's own store, not in the cluster.
     */
    private String comment;
}
