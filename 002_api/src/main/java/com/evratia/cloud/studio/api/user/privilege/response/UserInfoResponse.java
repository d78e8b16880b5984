/*
 * List of users for privilege management; each UserInfo gives the user, host, granted roles, a
 * comment and global privilege names.
 */
package com.evratia.cloud.studio.api.user.privilege.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserInfoResponse implements Serializable {

    /**
     * Null until set, since the no-args constructor creates no list.
     */
    private List<UserInfo> users;

    @Data
    @NoArgsConstructor
    public static class UserInfo implements Serializable {

        private String user;

        private String host;

        private List<String> roles;

        private String comment;

        /**
         * Global privilege names, upper-cased, e.g. "SELECT_PRIV".
         */
        private List<String> globals;
    }
}
