/*
 * Manages a user's SQL folders (create, rename, delete) and keeps the saved SQL entries inside
 * them in step with each change. Each public method reads the current user key from TokenUtil and
 * asks ClusterVersionComponent whether the connection uses the CSD architecture. That flag picks
 * warehouse-scoped or cluster-scoped repository queries, with the user space id acting as
 * warehouse id in CSD mode and as cluster id otherwise. Create and rename first call
 * checkFolderName to reject a name the user already has in that scope. Rename and delete are
 * transactional and roll back on any exception, so folder and saved-SQL updates commit together.
 */
package com.evratia.cloud.studio.server.impl;

import com.alibaba.excel.util.StringUtils;
import com.evratia.cloud.studio.api.sqlfolder.request.CreateSqlFolderRequest;
import com.evratia.cloud.studio.api.sqlfolder.response.CreateSqlFolderResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.dao.SaveSqlRepository;
import com.evratia.cloud.studio.common.dao.SqlFolderRepository;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.exception.SqlFolderNameDuplicateException;
import com.evratia.cloud.studio.common.pojo.SqlFolderEntity;
import com.evratia.cloud.studio.server.SaveSqlService;
import com.evratia.cloud.studio.server.SqlFolderService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SqlFolderServiceImpl implements SqlFolderService {

    private static final Logger log = LoggerFactory.getLogger(SqlFolderServiceImpl.class);
    @Resource
    private SqlFolderRepository sqlFolderRepository;
    @Resource
    private SaveSqlRepository saveSqlRepository;
    @Resource
    private SaveSqlService saveSqlService;

    @Autowired
    private ClusterVersionComponent versionComponent;

    @Override
    public CreateSqlFolderResponse createFolder(CreateSqlFolderRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Only the folder name is validated; a blank name fails here before any repository lookup,
        // and the request's cluster id is passed through unchecked.
        if (StringUtils.isBlank(request.getFolderName())) {
            throw new ParameterException("The sql folder name is blank.");
        }

        // 检查这个文件夹名字是否已经存在了。
        boolean useCSDArch = versionComponent.isConnectionCSDArch(userKey);
        // The duplicate check runs before the entity is built, so a clash throws
        // SqlFolderNameDuplicateException and nothing is saved.
        checkFolderName(request.getFolderName(), userKey.getUserSpaceId(),
                userKey.getUserName(), useCSDArch);

        SqlFolderEntity sqlFolderEntity = new SqlFolderEntity();
        sqlFolderEntity.setFolderName(request.getFolderName());
        // The columns set here must match the ones later lookups filter on. CSD mode stores the
        // user space id as warehouseId, alongside the request's cluster id. The other mode stores
        // the user space id as clusterId and leaves warehouseId unset.
        if (useCSDArch) {
            sqlFolderEntity.setClusterId(request.getClusterId());
            sqlFolderEntity.setWarehouseId(userKey.getUserSpaceId());
        } else {
            sqlFolderEntity.setClusterId(userKey.getUserSpaceId());
        }
        sqlFolderEntity.setUserName(userKey.getUserName());
        sqlFolderEntity.setCreateTime(new Date());
        sqlFolderEntity.setUpdateTime(new Date());
        // The response is filled from the entity returned by save, not the local one, so generated
        // values such as the id reach the caller through the same-named properties copied by
        // BeanUtils.
        SqlFolderEntity sqlFolder = sqlFolderRepository.save(sqlFolderEntity);
        CreateSqlFolderResponse response = new CreateSqlFolderResponse();
        BeanUtils.copyProperties(sqlFolder, response);
        return response;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CreateSqlFolderResponse renameFolder(String oldFolderName, String newFolderName)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        if (StringUtils.isBlank(newFolderName)) {
            log.error("The sql folder's new name is invalid.");
            throw new ParameterException("The sql folder's new name is invalid.");
        }

        boolean useCSDArch = versionComponent.isConnectionCSDArch(userKey);
        // 判断是否该用户的这个文件夹
        Optional<SqlFolderEntity> op;
        // Looking up the old name within the user's scope and user name both confirms the folder
        // exists and confirms it is this user's. A miss throws ParameterException before any
        // write.
        if (useCSDArch) {
            op = sqlFolderRepository.findByFolderNameAndWarehouseIdAndUserName(oldFolderName,
                    userKey.getUserSpaceId(), userKey.getUserName());
        } else {
            op = sqlFolderRepository.findByFolderNameAndClusterIdAndUserName(oldFolderName,
                    userKey.getUserSpaceId(), userKey.getUserName());
        }
        CreateSqlFolderResponse response = new CreateSqlFolderResponse();
        if (!op.isPresent()) {
            log.error("The sql folder {} not exists.", oldFolderName);
            throw new ParameterException("The sql folder not exists.");
        }

        // The new name is checked against all of the user's folder names in scope, including the
        // folder being renamed. Renaming "daily" to "daily" therefore throws the duplicate
        // exception.
        checkFolderName(newFolderName, userKey.getUserSpaceId(),
                userKey.getUserName(), useCSDArch);

        // 查询文件夹里的文件列表。
        SqlFolderEntity sqlFolderEntity = op.get();
        List<Long> saveSqlList;
        if (useCSDArch) {
            saveSqlList = saveSqlRepository.findIdByWarehouseIdAndUserNameAndFolder(
                    userKey.getUserSpaceId(), userKey.getUserName(), sqlFolderEntity.getFolderName());
        } else {
            saveSqlList = saveSqlRepository.findIdByClusterIdAndUserNameAndFolder(
                    userKey.getUserSpaceId(), userKey.getUserName(), sqlFolderEntity.getFolderName());
        }

        sqlFolderEntity.setFolderName(newFolderName);
        sqlFolderEntity.setUpdateTime(new Date());
        // Saving the loaded entity updates the existing folder row rather than inserting a new
        // one.
        SqlFolderEntity sqlFolder = sqlFolderRepository.save(sqlFolderEntity);

        // 更新 folder 文件夹里面的文件：将文件夹修改为新文件夹。
        if (CollectionUtils.isNotEmpty(saveSqlList)) {
            // Each saved SQL is moved one call at a time. An exception from any move rolls back
            // the rename and the earlier moves under the method's transaction.
            for (Long saveSqlId : saveSqlList) {
                saveSqlService.moveSaveSql(saveSqlId, newFolderName);
            }
        }
        BeanUtils.copyProperties(sqlFolder, response);
        return response;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteFolder(String folderName) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        boolean useCSDArch = versionComponent.isConnectionCSDArch(userKey);
        Optional<SqlFolderEntity> op;
        if (useCSDArch) {
            op = sqlFolderRepository.findByFolderNameAndWarehouseIdAndUserName(folderName,
                    userKey.getUserSpaceId(), userKey.getUserName());
        } else {
            op = sqlFolderRepository.findByFolderNameAndClusterIdAndUserName(folderName,
                    userKey.getUserSpaceId(), userKey.getUserName());
        }
        // A missing folder and a folder under another user name both fall to the else branch and
        // its ParameterException.
        if (op.isPresent() && userKey.getUserName().equals(op.get().getUserName())) {
            if (useCSDArch) {
                sqlFolderRepository.deleteByFolderNameAndWarehouseIdAndUserName(folderName,
                        userKey.getUserSpaceId(), userKey.getUserName());
            } else {
                sqlFolderRepository.deleteByFolderNameAndClusterIdAndUserName(folderName,
                        userKey.getUserSpaceId(), userKey.getUserName());
            }

            // 删除文件夹里面所有文件
            List<Long> saveSqlList;
            // The folder row is already deleted at this point. Its name is still read from the
            // entity held in the Optional, which is used to find the saved SQL that lived in it.
            if (useCSDArch) {
                saveSqlList = saveSqlRepository.findIdByWarehouseIdAndUserNameAndFolder(
                        userKey.getUserSpaceId(), userKey.getUserName(),
                        op.get().getFolderName());
            } else {
                saveSqlList = saveSqlRepository.findIdByClusterIdAndUserNameAndFolder(
                        userKey.getUserSpaceId(), userKey.getUserName(),
                        op.get().getFolderName());
            }
            // Batch removal is skipped when the folder held no saved SQL, so an empty folder
            // deletes with a single repository call.
            if (CollectionUtils.isNotEmpty(saveSqlList)) {
                saveSqlService.batchRemoveSaveSql(saveSqlList);
            }
            return true;
        } else {
            log.error("The sql folder {} not belong to user {}.", folderName, userKey.getUserName());
            throw new ParameterException("The sql folder not belong to user.");
        }
    }

    /**
     * Loads every folder name the user owns in the chosen scope and rejects folderName if it is
     * among them. For example, with existing names {"reports", "daily"}, "reports" throws and
     * "weekly" passes.
     */
    private void checkFolderName(
            String folderName, String userSpaceId, String userName,
            boolean useCSDArch)
            throws Exception {
        // 判断改用户的文件名是否已经在该用户的某个 cluster 下创建了。
        Set<String> userAllFolderNames;
        if (useCSDArch) {
            userAllFolderNames = sqlFolderRepository.findNameByWarehouseIdAndUserName(
                    userSpaceId, userName);
        } else {
            userAllFolderNames = sqlFolderRepository.findNameByClusterIdAndUserName(
                    userSpaceId, userName);
        }

        // The emptiness check covers a user with no folders yet, whether the repository returns an
        // empty or a null set, so a first folder always passes.
        if (CollectionUtils.isNotEmpty(userAllFolderNames)
                && userAllFolderNames.contains(folderName)) {
            log.error("The sql folder name {} already exists.", folderName);
            throw new SqlFolderNameDuplicateException();
        }
    }
}
