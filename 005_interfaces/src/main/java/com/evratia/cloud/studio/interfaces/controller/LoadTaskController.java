/*
 * Exposes load-task operations as REST endpoints under the configured root path plus /api/load/.
 * Each handler passes its request parameters straight to LoadTaskService and wraps the return
 * value in a success CommonDTO. Reads use GET, and actions that change a task use POST. The
 * general endpoints take a db, a name and a type, while the routine-specific ones take only db and
 * name, because the path already fixes the task kind. Service exceptions propagate out of the
 * handler unchanged.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.load.LoadTaskDetail;
import com.evratia.cloud.studio.api.load.LoadTaskSummary;
import com.evratia.cloud.studio.api.load.UpdateRoutineLoadRequest;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.server.LoadTaskService;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${studio.root-path}/api/load/")
public class LoadTaskController {
    /**
     * The service does all lookup and state changes; the controller keeps no state of its own.
     */
    @Autowired
    private LoadTaskService loadTaskService;

    @GetMapping("list")
    @ResponseBody
    @ApiOperation("list all load tasks summary")
    public CommonDTO<List<LoadTaskSummary>> listLoadTasks(@RequestParam String db) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.listLoadTasks(db));
    }

    @GetMapping("detail")
    @ResponseBody
    @ApiOperation("get load task detail")
    public CommonDTO<LoadTaskDetail> getLoadTaskDetail(@RequestParam String db,
                                                       @RequestParam String name,
                                                       @RequestParam String type) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.getLoadTaskDetail(db, name, type));
    }

    /**
     * POST is used because cancelling changes the task's state. The Boolean from the service is
     * returned as the payload.
     */
    @PostMapping("cancel")
    @ResponseBody
    @ApiOperation("cancel load task")
    public CommonDTO<Boolean> cancelLoadTask(@RequestParam String db,
                                                 @RequestParam String name,
                                                 @RequestParam String type) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.cancelLoadTask(db, name, type));
    }

    /**
     * Pause and resume are exposed as separate endpoints with the same two parameters, so the
     * client chooses the action by path.
     */
    @PostMapping("routine/pause")
    @ResponseBody
    @ApiOperation("pause routine load task")
    public CommonDTO<Boolean> pauseRoutineLoadTask(@RequestParam String db,
                                                   @RequestParam String name) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.pauseRoutineLoadTask(db, name));
    }

    @PostMapping("routine/resume")
    @ResponseBody
    @ApiOperation("resume routine load task")
    public CommonDTO<Boolean> resumeRoutineLoadTask(@RequestParam String db,
                                                    @RequestParam String name) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.resumeRoutineLoadTask(db, name));
    }

    @PostMapping("routine/update")
    @ResponseBody
    @ApiOperation("update routine load task")
    public CommonDTO<Boolean> updateRoutineLoadTask(@RequestBody UpdateRoutineLoadRequest request) throws Exception {
        return CommonDTO.buildSuccess(loadTaskService.updateRoutineLoadTask(request));
    }
}
