/*
 * Response payload that groups saved SQL entries by folder. Each FolderSaveSql pairs one folder
 * name with its list of SaveSqlInfoDTO items, and Lombok generates the constructors, accessors,
 * equals and hashCode.
 */
package com.evratia.cloud.studio.api.savesql.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class GetSaveSqlResponse implements Serializable {

    private static final long serialVersionUID = 704231988774672555L;

    private List<FolderSaveSql> folderSaveSqlList;

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class FolderSaveSql {

        private String folderName;
        private List<SaveSqlInfoDTO> saveSqlList;
    }
}
