/*
 * Spring calls destroy() when the application context closes. It prints a console notice in
 * Desktop space, then stops the Node.js web UI process, destroys the shared HTTP client pool and
 * closes all user SQL execution sessions, in that order.
 */
package com.evratia.cloud.studio.interfaces;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.http.HttpClientPoolManager;
import com.evratia.cloud.studio.server.UserSqlExecSessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExitRunner implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(ExitRunner.class);

    private @Autowired HttpClientPoolManager poolManager;
    private @Autowired NodeProcControl nodeProcControl;
    private @Autowired UserSqlExecSessionService userSqlExecSessionService;

    @Override
    public void destroy() throws Exception {
        if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.Desktop) {
            // Printout message for desktop application;
            System.out.println("studio is shutting down...");
        }

        log.info("Studio exit operate, close jdbc and http connection.");
        // This does nothing when no Node.js process was ever started, for example outside
        // Enterprise space, because it first checks the held process for null.
        nodeProcControl.shutdownNodeProc();
        poolManager.destroy();
        userSqlExecSessionService.closeAllSessions();
    }
}
