/*
 * Pairs a table key with a privilege string. checkIllegal rejects a null key or empty privilege
 * first, then requires the key to name a database and a table or view.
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
public class TablePrivilege implements Serializable {

    private TableKey key;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || Objects.isNull(key)) {
            throw new Exception("the table key or privilege is empty.");
        }
        key.checkIllegal();
    }

}
