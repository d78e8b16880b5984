/*
 * A daily scheduled job removes stored data older than thirty days. It deletes session and query
 * history rows by create time against one cutoff, then drops tracked warehouse FE lists whose
 * warehouse no longer has a session. The steps run in that order so warehouses whose last sessions
 * just expired lose their FE list in the same run. An exception at any step skips the remaining
 * steps until the next run and is only logged.
 */
package com.evratia.cloud.studio.server.component;

import com.evratia.cloud.studio.common.connect.CloudFeConnectManager;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.DataSourceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.dao.QueryHistoryRepository;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 处理缓存数据清理的相关工作
 */
@Component
public class DataCleanComponent
{
    private static final Logger log = LoggerFactory.getLogger(DataCleanComponent.class);
    @Autowired
    private UserSpaceSessionRepository sessionRepository;
    @Autowired
    private QueryHistoryRepository historyRepository;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;

    // 每天凌晨0点执行一次
    @Scheduled(cron = "0 0 0 * * ?")
    public void cleanCacheData()
    {
        try {
            // clean data older than thirty days
            long thirtyDayMillis = 30 * 24 * 60 * 60 * 1000L;
            long current = System.currentTimeMillis();
            // The same cutoff feeds the read and both deletes, so they cover the same rows.
            Timestamp limitTime = new Timestamp(current - thirtyDayMillis);

            List<UserSpaceSessionEntity> expireSessions = sessionRepository.getByCreateTime(limitTime);
            // Each ID is the UserSpaceUserKey's toString() form, read back field by field. The key
            // built here is not used after the loop.
            for (UserSpaceSessionEntity sessionEntity : expireSessions) {
                ConnectionKey connectionKey = new ConnectionKey();
                BeanUtils.copyProperties(sessionEntity, connectionKey);
                String id = sessionEntity.getId();
                // For example, an id "…(userSpaceId=ws1, userName=u1, identify=k1)" yields ws1, u1
                // and k1. A delimiter missing from the id makes StringUtils.substringBetween
                // return null for that field.
                UserSpaceUserKey userKey = new UserSpaceUserKey(StringUtils.substringBetween(id, "userSpaceId=", ", userName="),
                        StringUtils.substringBetween(id, ", userName=", ", identify="), StringUtils.substringBetween(id, ", identify=", ")"));
                connectionKey.setUserName(userKey.getUserName());
                connectionKey.setIdentify(userKey.getIdentify());
            }
            log.info("clean session data");
            // The sessions are deleted only after the loop above has read them.
            sessionRepository.deleteByCreateTime(limitTime);
            log.info("clean query history data");
            historyRepository.deleteByCreateTime(limitTime);

            log.info("clean tracked cloud fe list");
            Set<String> trackedWarehouseIds = cloudFeConnectManager.getTrackedWarehouseIds();
            for (String warehouseId : trackedWarehouseIds) {
                // This runs after the session delete, so only surviving sessions keep a
                // warehouse's FE list. A warehouse with no session rows left has its list removed.
                boolean shouldRm = sessionRepository.getByUserSpaceId(warehouseId).isEmpty();
                if (shouldRm) {
                    log.info("Remove warehouse FE list, warehouseId={}", warehouseId);
                    cloudFeConnectManager.removeWarehouseFeList(warehouseId);
                }
            }
            log.info("clean data end");
        } catch (Exception e) {
            log.error("Clean cache data error", e);
        }
    }
}
