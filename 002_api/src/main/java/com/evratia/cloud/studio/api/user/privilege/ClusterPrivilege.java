/*
 * Holds a cluster name and a privilege string. checkIllegal throws a plain checked Exception when
 * either is null or empty, so callers must catch or declare it.
 */
package com.evratia.cloud.studio.api.user.privilege;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ClusterPrivilege implements Serializable {

    private String cluster;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || StringUtils.isEmpty(cluster)) {
            throw new Exception("the cluster or privilege is empty.");
        }
    }

}
