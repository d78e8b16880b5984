/*
 * Identifies a database within a catalog. Only the database name is validated, and catalogKeyGet
 * turns the catalog part into a CatalogKey.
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
public class DbKey implements Serializable {

    private String catalog;

    private String db;

    /** Catalog may be empty, as in TableKey; db is required. */
    public void checkIllegal() throws Exception {
        if (StringUtils.isBlank(db)) {
            throw new Exception("the database name is empty.");
        }
    }

    /**
     * Builds a new CatalogKey on each call without validating it, so a blank catalog passes here
     * but fails CatalogKey.checkIllegal.
     */
    public CatalogKey catalogKeyGet() {
        return new CatalogKey(catalog);
    }
}
