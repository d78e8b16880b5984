/*
 * Declares operations on load tasks inside a database, each declaring Exception. The detail and
 * cancel calls take a type string besides db and name, while pause and resume take no type.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.load.LoadTaskDetail;
import com.evratia.cloud.studio.api.load.LoadTaskSummary;
import com.evratia.cloud.studio.api.load.UpdateRoutineLoadRequest;

import java.util.List;

/**
 * Load tasks.
 */
public interface LoadTaskService {

    List<LoadTaskSummary> listLoadTasks(String db) throws Exception;

    LoadTaskDetail getLoadTaskDetail(String db, String name, String type) throws Exception;

    boolean cancelLoadTask(String db, String name, String type) throws Exception;

    boolean pauseRoutineLoadTask(String db, String name) throws Exception;

    boolean resumeRoutineLoadTask(String db, String name) throws Exception;

    boolean updateRoutineLoadTask(UpdateRoutineLoadRequest request) throws Exception;
}
