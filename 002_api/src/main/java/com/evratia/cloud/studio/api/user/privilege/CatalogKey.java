/*
 * Identifies a catalog by name for privilege handling; checkIllegal rejects a null, empty or
 * whitespace-only name with a checked Exception.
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
public class CatalogKey implements Serializable {

    private String catalog;

    public void checkIllegal() throws Exception {
        if (StringUtils.isBlank(catalog)) {
            throw new Exception("the catalog name is empty.");
        }
    }
}
