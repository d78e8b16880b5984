/*
 * Holds a privilege payload: one global privilege string plus lists of catalog, database, table,
 * view, cluster, stage, resource and workload group privilege objects. Lombok's @Data generates
 * the getters, setters, equals, hashCode and toString. checkIllegal does no checks of its own: it
 * calls each list element's own checkIllegal, so the rules for each scope live in that privilege
 * class.
 */
package com.evratia.cloud.studio.api.user.privilege.request;

import com.evratia.cloud.studio.api.user.privilege.CatalogPrivilege;
import com.evratia.cloud.studio.api.user.privilege.ClusterPrivilege;
import com.evratia.cloud.studio.api.user.privilege.DbPrivilege;
import com.evratia.cloud.studio.api.user.privilege.ResourcePrivilege;
import com.evratia.cloud.studio.api.user.privilege.StagePrivilege;
import com.evratia.cloud.studio.api.user.privilege.TablePrivilege;
import com.evratia.cloud.studio.api.user.privilege.WorkloadGroupPrivilege;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.springframework.util.CollectionUtils;

@Data
public class PrivilegeRequest implements Serializable {

    /**
     * Kept as a single string rather than a list, and checkIllegal does not inspect it.
     */
    private String globals;

    private List<CatalogPrivilege> catalogs;

    private List<DbPrivilege> databases;

    private List<TablePrivilege> tables;

    /**
     * Views use TablePrivilege, the same element type as tables.
     */
    private List<TablePrivilege> views;

    private List<ClusterPrivilege> clusters;

    private List<StagePrivilege> stages;

    private List<ResourcePrivilege> resources;

    private List<WorkloadGroupPrivilege> workloadGroups;

    /**
     * CollectionUtils.isEmpty skips null and empty lists, so scopes that are left out pass. Lists
     * are visited in the order catalogs, databases, tables, resources, clusters, stages, workload
     * groups. The first element that throws ends the walk, and its exception reaches the caller
     * unchanged.
     */
    public void checkIllegal() throws Exception {
        if(!CollectionUtils.isEmpty(catalogs)){
            for(CatalogPrivilege catalogPrivilege: catalogs){
                catalogPrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(databases)){
            for(DbPrivilege dbPrivilege: databases){
                dbPrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(tables)){
            for(TablePrivilege tablePrivilege: tables){
                tablePrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(resources)){
            for(ResourcePrivilege resourcePrivilege: resources){
                resourcePrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(clusters)){
            for(ClusterPrivilege clusterPrivilege: clusters){
                clusterPrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(stages)){
            for(StagePrivilege stagePrivilege: stages){
                stagePrivilege.checkIllegal();
            }
        }
        if(!CollectionUtils.isEmpty(workloadGroups)){
            for(WorkloadGroupPrivilege workloadGroupPrivilege: workloadGroups){
                workloadGroupPrivilege.checkIllegal();
            }
        }
    }
}
