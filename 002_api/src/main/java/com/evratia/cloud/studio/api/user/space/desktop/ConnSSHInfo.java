/*
 * SSH tunnel settings for a connection, with chained setters; getAuthMethodEnum turns the stored
 * authMethod text into an SSHAuthMethod.
 */
package com.evratia.cloud.studio.api.user.space.desktop;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** authMethod holds the raw value of SSHAuthMethod. */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ConnSSHInfo implements Serializable {

    private Boolean useSSH;
    private String host;
    private Integer port;
    private String username;
    private String authMethod;
    private String password;
    private String privateKey;
    private String passphrase;

    /** A null flag reads as false. */
    public boolean isUseSSH() {
        return Boolean.TRUE.equals(useSSH);
    }

    /**
     * Converts again on every call; what a null or unknown authMethod yields depends on
     * SSHAuthMethod.fromRawValue.
     */
    public SSHAuthMethod getAuthMethodEnum() {
        return SSHAuthMethod.fromRawValue(authMethod);
    }
}
