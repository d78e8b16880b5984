/*
 * Holds a user's privileges by kind: global names, nested data privileges, resources, clusters,
 * stages, resource group tags and workload groups. DataPrivilege keeps catalog, database, table
 * and view privilege lists. Its fillIn method adds parent entries with an empty privilege string,
 * so each table's database is listed, and so is each table's or database's catalog when that
 * catalog is non-null. Call fillIn after the lists are populated, since it reads and changes them
 * in place.
 */
package com.evratia.cloud.studio.api.user.privilege.response;

import com.google.common.collect.Lists;
import com.evratia.cloud.studio.api.user.privilege.CatalogKey;
import com.evratia.cloud.studio.api.user.privilege.CatalogPrivilege;
import com.evratia.cloud.studio.api.user.privilege.ClusterPrivilege;
import com.evratia.cloud.studio.api.user.privilege.DbKey;
import com.evratia.cloud.studio.api.user.privilege.DbPrivilege;
import com.evratia.cloud.studio.api.user.privilege.ResourcePrivilege;
import com.evratia.cloud.studio.api.user.privilege.StagePrivilege;
import com.evratia.cloud.studio.api.user.privilege.TablePrivilege;
import com.evratia.cloud.studio.api.user.privilege.WorkloadGroupPrivilege;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Data
public class UserPrivilegeResponse implements Serializable {
    private List<String> globals;

    private DataPrivilege datas;

    private List<ResourcePrivilege> resources;

    private List<ClusterPrivilege> clusters;

    private List<StagePrivilege> stages;

    private List<String> resourceGroupTags;

    private List<WorkloadGroupPrivilege> workloadGroups;

    @Data
    public static class DataPrivilege implements Serializable {
        /**
         * Tables are handled first so that databases added for them are checked for their catalogs
         * in the second loop; views are not inspected.
         */
        public void fillIn() {
            // Key sets mirror the lists for fast membership checks; each add to a list is paired
            // with an add to its set, which keeps duplicates out even when several tables share a
            // database.
            Set<CatalogKey> catalogKeys = catalogs.stream().map(k -> k.getKey()).collect(Collectors.toSet());
            Set<DbKey> existDbKeys = databases.stream().map(k -> k.getKey()).collect(Collectors.toSet());
            for (TablePrivilege privilege : tables) {
                // check db key is in database?
                DbKey dbKey = privilege.getKey().dbKeyGet();
                if (!existDbKeys.contains(dbKey)) {
                    DbPrivilege dbPrivilege = new DbPrivilege(dbKey, "");
                    databases.add(dbPrivilege);
                    existDbKeys.add(dbKey);
                }
                // check catalog is in catalogs?
                CatalogKey catalogKey = privilege.getKey().catalogKeyGet();
                // A table whose catalog key has a null catalog gets only its database filled in,
                // with no catalog entry.
                if (Objects.isNull(catalogKey.getCatalog())) {
                    continue;
                }
                if (!catalogKeys.contains(catalogKey)) {
                    CatalogPrivilege catalogPrivilege = new CatalogPrivilege(catalogKey, "");
                    catalogs.add(catalogPrivilege);
                    catalogKeys.add(catalogKey);
                }
            }

            // This loop also sees databases just added by the table loop; for example, a database
            // privilege whose catalog has no entry yet gets a catalog entry with an empty
            // privilege here.
            for (DbPrivilege db : databases) {
                // check catalog is in catalogs?
                CatalogKey catalogKey = db.getKey().catalogKeyGet();
                if (Objects.isNull(catalogKey.getCatalog())) {
                    continue;
                }
                if (!catalogKeys.contains(catalogKey)) {
                    CatalogPrivilege catalogPrivilege = new CatalogPrivilege(catalogKey, "");
                    catalogs.add(catalogPrivilege);
                    catalogKeys.add(catalogKey);
                }
            }
        }

        /**
         * These start as mutable lists because fillIn appends to catalogs and databases.
         */
        private List<CatalogPrivilege> catalogs = Lists.newArrayList();
        private List<DbPrivilege> databases = Lists.newArrayList();
        private List<TablePrivilege> tables = Lists.newArrayList();
        private List<TablePrivilege> views = Lists.newArrayList();
    }
}
