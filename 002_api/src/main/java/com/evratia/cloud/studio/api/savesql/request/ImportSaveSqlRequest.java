/*
 * Wraps a list of AddSaveSqlRequest entries for a bulk import, and checkParam is the validation
 * step for that list.
 */
package com.evratia.cloud.studio.api.savesql.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImportSaveSqlRequest implements Serializable {

    List<AddSaveSqlRequest> importSaveSqls;

    /**
     * Throws a plain Exception when the list is null or has no elements, since
     * CollectionUtils.isEmpty treats both alike; the entries themselves are not checked.
     */
    public void checkParam() throws Exception {
        if (CollectionUtils.isEmpty(importSaveSqls)) {
            throw new Exception("import save sql parameter is empty");
        }
    }
}
