/*
 * Declares workload group management: a support check, reads by list, name and group name, and
 * create, update and delete calls, all declaring Exception. Create and update take the same
 * WorkloadGroupInfo type that reads return.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.workload.WorkloadGroupInfo;

import java.util.List;

public interface WorkloadService {

    boolean isClusterSupportWorkloadManagement() throws Exception;

    List<WorkloadGroupInfo> listWorkloadGroups() throws Exception;

    WorkloadGroupInfo getWorkloadGroup(String groupName) throws Exception;

    List<String> listWorkloadGroupNames() throws Exception;

    Boolean createWorkloadGroup(WorkloadGroupInfo workloadGroupInfo) throws Exception;

    Boolean updateWorkloadGroup(WorkloadGroupInfo workloadGroupInfo) throws Exception;

    Boolean deleteWorkloadGroup(String workloadGroupName) throws Exception;
}
