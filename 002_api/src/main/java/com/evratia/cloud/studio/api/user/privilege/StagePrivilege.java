/*
 * Holds a stage name and a privilege string. checkIllegal throws a plain checked Exception when
 * either is null or empty, so callers must handle it.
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
public class StagePrivilege implements Serializable {

    private String stage;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || StringUtils.isEmpty(stage)) {
            throw new Exception("the stage or privilege is empty.");
        }
    }

}
