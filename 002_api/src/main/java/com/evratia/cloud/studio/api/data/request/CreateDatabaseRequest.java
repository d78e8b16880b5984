/*
 * Request body that names a database to create, with a check that rejects a missing name.
 */
package com.evratia.cloud.studio.api.data.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class CreateDatabaseRequest implements Serializable {

    private String name;

    public void checkIllegal() throws Exception {
        // isBlank treats null, empty and whitespace-only names alike, and the failure is a checked
        // Exception, not an IllegalArgumentException.
        if (StringUtils.isBlank(name)) {
            throw new Exception("the database name is empty.");
        }
    }
}
