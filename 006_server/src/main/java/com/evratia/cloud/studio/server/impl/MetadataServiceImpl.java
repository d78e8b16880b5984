/*
 * Adds, deletes and lists the current user's saved collection metadata records through
 * CollectMetaRepository, scoping each record to the user key returned by
 * TokenUtil.getCurrentUserKey(). The configured SPACE_TYPE decides which entity column holds the
 * user's space id: warehouseId when isCloudFamily() is true, clusterId otherwise. All three
 * methods make that same choice, so a record is only found and owned by calls made under the same
 * setting it was saved with.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.metadata.request.CollectMetaRequest;
import com.evratia.cloud.studio.api.metadata.response.CollectMetasResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.dao.CollectMetaRepository;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.pojo.CollectMetaEntity;
import com.evratia.cloud.studio.server.MetadataService;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetadataServiceImpl implements MetadataService {
    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);

    @Autowired
    private CollectMetaRepository metaRepository;

    /**
     * Builds a new entity from the request and stores it, always returning true when save does not
     * throw.
     */
    @Override
    public Boolean addCollectMeta(CollectMetaRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        CollectMetaEntity metaEntity = new CollectMetaEntity();
        // Request properties are copied first so the space id, user name and create time set below
        // overwrite any values of the same name from the request.
        BeanUtils.copyProperties(request, metaEntity);
        if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            metaEntity.setWarehouseId(userKey.getUserSpaceId());
        } else {
            metaEntity.setClusterId(userKey.getUserSpaceId());
        }
        metaEntity.setUserName(userKey.getUserName());
        metaEntity.setCreateTime(new Date());
        metaRepository.save(metaEntity);
        return true;
    }

    /**
     * Removes a record only when it exists and belongs to the caller; otherwise a
     * ParameterException is thrown and nothing is deleted.
     */
    @Override
    public Boolean deleteCollectMeta(long metaId) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Optional<CollectMetaEntity> metaEntityOp = metaRepository.findById(metaId);
        if (!metaEntityOp.isPresent()) {
            log.error("The collect meta {} not exist.", metaId);
            throw new ParameterException("The collect meta not exist.");
        }
        CollectMetaEntity metaEntity = metaEntityOp.get();
        // Reads the owner space from the same column addCollectMeta wrote to under the current
        // SPACE_TYPE.
        String userSpaceId = ConfOptions.SPACE_TYPE.value().isCloudFamily()
                ? metaEntity.getWarehouseId() : metaEntity.getClusterId();
        // Both the space id and the user name must match, so another user in the same space cannot
        // delete the record.
        if (!userKey.getUserSpaceId().equals(userSpaceId) || !userKey.getUserName().equals(metaEntity.getUserName())) {
            log.error("The collect meta {} not belong to user.", metaId);
            throw new ParameterException("The collect meta not belong to user.");
        }

        metaRepository.deleteById(metaId);
        return true;
    }

    /**
     * Returns the caller's records matched on space id and user name, each copied into a
     * CollectMetaInfo by matching property names; no records gives an empty list.
     */
    @Override
    public CollectMetasResponse getUserCollectMetas() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        List<CollectMetaEntity> metaEntityList;
        if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            metaEntityList = metaRepository.findByWarehouseIdAndUserName(userKey.getUserSpaceId(),
                    userKey.getUserName());
        } else {
            metaEntityList = metaRepository.findByClusterIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
        }
        List<CollectMetasResponse.CollectMetaInfo> metaInfos = Lists.newArrayList();
        metaEntityList.forEach(collectMetaEntity -> {
            CollectMetasResponse.CollectMetaInfo metaInfo = new CollectMetasResponse.CollectMetaInfo();
            BeanUtils.copyProperties(collectMetaEntity, metaInfo);
            metaInfos.add(metaInfo);
        });
        return new CollectMetasResponse(metaInfos);
    }
}
