/*
 * Pairs a database key with a privilege string. checkIllegal rejects a null key or empty privilege
 * first, then calls the key's own check, so that check never sees null.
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
public class DbPrivilege implements Serializable {

    private DbKey key;

    private String privilege;

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(privilege) || Objects.isNull(key)) {
            throw new Exception("the database key or privilege is empty.");
        }
        key.checkIllegal();
    }

}
