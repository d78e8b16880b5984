/*
 * Pairs a catalog key with a privilege string for a grant. checkIllegal rejects a null key or
 * empty privilege before calling the key's own check, so that check never sees null.
 */
package com.evratia.cloud.studio.api.user.privilege;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CatalogPrivilege implements Serializable {

    private CatalogKey key;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || Objects.isNull(key)) {
            throw new Exception("the catalog key or privilege is empty.");
        }
        key.checkIllegal();
    }

}
