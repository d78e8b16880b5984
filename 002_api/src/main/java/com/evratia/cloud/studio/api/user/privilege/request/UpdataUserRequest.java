package com.evratia.cloud.studio.api.user.privilege.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdataUserRequest implements Serializable {

    /**
     * An empty roles list, unlike null, revokes every role the user holds.
     */
    private String user;

    /**
     * Null or empty leaves the password unchanged.
     */
    private String password;

    /**
     * The wanted set of roles: null leaves the roles unchanged, otherwise the missing ones are
     * granted and the others revoked.
     */
    private List<String> roles;

    /**
     * Null leaves the comment unchanged.
     */
    private String comment;
}
