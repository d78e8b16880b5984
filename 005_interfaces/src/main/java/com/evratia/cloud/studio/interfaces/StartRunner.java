/*
 * Runs one-time startup work once the Spring context is ready, choosing each step by the
 * configured space type. In Enterprise mode with the bind option on, it launches the NodeJS
 * process and then starts watching it. Cloud-family and Desktop spaces get sample-data query SQL
 * initialized, and an Alibaba Cloud environment gets the Aliyun security tool initialized. Any
 * failure is logged and then rethrown.
 */
package com.evratia.cloud.studio.interfaces;

import com.aliyun.securitysdk.SecurityUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.RuntimeEvaluator;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.server.SaveSqlService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Order value 1 ranks this runner ahead of other ordered CommandLineRunners that have larger
 * values.
 */
@Component
@Order(value = 1)
public class StartRunner implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(StartRunner.class);

    @Autowired
    private SaveSqlService saveSqlService;
    @Autowired
    private NodeProcControl nodeProcControl;
    public void run(String... args) throws Exception {
        try {
            SpaceTypeEnum spaceType = ConfOptions.SPACE_TYPE.value();
            // Launch webui.
            if (spaceType == SpaceTypeEnum.Enterprise && ConfOptions.BIND_NODEJS_PROC.value()) {
                log.info("starting NodeJS process...");
                nodeProcControl.launchNodeProc();
                // Watch for NodeJs status
                nodeProcControl.watchNodeProcAlive();
            }

            if (spaceType.isCloudFamily() || spaceType == SpaceTypeEnum.Desktop) {
                log.info("initialize data integration sample data SQL...");
                saveSqlService.initSampleDataQuerySql();
            }

            if (RuntimeEvaluator.isInAliCloudEnv()) {
                log.info("initialize aliyun http security tool...");
                SecurityUtil.initialize();
            }

            if (spaceType == SpaceTypeEnum.Desktop) {
                // Desktop users also see this message on standard output, not only in the log.
                System.out.println("studio started successfully");
            }

            log.info("studio started successfully");
        } catch (Exception e) {
            log.error("studio start error", e);
            // Rethrowing after logging passes the exception on to Spring Boot, which then fails
            // application startup instead of running half-initialized.
            throw e;
        }
    }
}
