/*
 * Serializable holder for one cluster node's name, host and port, with accessors and constructors
 * generated by Lombok.
 */
package com.evratia.cloud.studio.api.monitor.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterTargetItem implements Serializable {

    private String nodeName;

    private String instanceHost;

    private String instancePort;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(instanceHost).append(":").append(instancePort);
        return sb.toString();
    }
}
