package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.load.LoadTaskDetail;
import com.evratia.cloud.studio.api.load.LoadTaskSummary;
import com.evratia.cloud.studio.api.load.UpdateRoutineLoadRequest;

import java.util.List;

/**
 * Load tasks. customState is passed through to list, detail and cancel.
 */
public interface LoadTaskService {

    List<LoadTaskSummary> listLoadTasks(String customState) throws Exception;

    LoadTaskDetail getLoadTaskDetail(String customState, String loadId, String type) throws Exception;

    /**
     * The job is named by a single string, as the name dbAndjobName suggests; no separate database
     * argument exists.
     */
    boolean cancelLoadTask(String customState, String dbAndjobName, String loadType) throws Exception;

    /**
     * Pause and resume take no customState, unlike cancel.
     */
    boolean pauseRoutineLoadTask(String dbAndjobName, String loadType) throws Exception;

    boolean resumeRoutineLoadTask(String dbAndjobName, String loadType) throws Exception;

    boolean updateRoutineLoadTask(UpdateRoutineLoadRequest request) throws Exception;
}
