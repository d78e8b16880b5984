/*
 * Holds a workload group name and a privilege string. checkIllegal throws a plain checked
 * Exception when either is null or empty, so callers must handle it.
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
public class WorkloadGroupPrivilege implements Serializable {

    private String workloadGroup;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || StringUtils.isEmpty(workloadGroup)) {
            throw new Exception("the resource or privilege is empty.");
        }
    }

}
