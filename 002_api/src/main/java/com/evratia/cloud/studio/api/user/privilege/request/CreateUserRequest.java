package com.evratia.cloud.studio.api.user.privilege.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateUserRequest implements Serializable {

    private String user;

    /**
     * Nothing here is validated, so user and password may arrive null or blank.
     */
    private String password;

    /**
     * Roles granted to the new user; null or empty grants none.
     */
    private List<String> roles;

    /**
     * Kept in the studio's own store, not in the cluster.
     */
    private String comment;
}
