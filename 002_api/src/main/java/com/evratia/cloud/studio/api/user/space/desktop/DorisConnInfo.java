/*
 * Doris connection details: host, port, user and password, plus a separate HTTP port, with chained
 * setters.
 */
package com.evratia.cloud.studio.api.user.space.desktop;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DorisConnInfo implements Serializable {

    private String host;
    /**
     * Primitive ints default to 0 when not set.
     */
    private int port;
    private String user;
    private String password;
    private int httpPort;
}
