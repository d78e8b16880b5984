/*
 * Supplies connection details and an in-memory password cache for user spaces, enabled only for
 * the Enterprise and EnterpriseClassic space types. getConnectionKeyByUserSpaceKey loads the
 * stored space record by id and combines its ports and address with the caller's user name and
 * identify. Passwords live in a concurrent map keyed by UserSpaceUserKey, so a password must be
 * put before getPasswordCache can return it, and removeUserCache drops it again.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Primary makes Spring prefer this bean when more than one UserSpaceManager candidate could be
 * injected.
 */
@OnlyEnableBeanOnEnv({SpaceTypeEnum.Enterprise, SpaceTypeEnum.EnterpriseClassic})
@Primary
@Component
public class UserSpaceEnterpriseManager implements UserSpaceManager {
    private static final Logger log = LoggerFactory.getLogger(UserSpaceEnterpriseManager.class);
    @Autowired
    private UserSpaceRepository userSpaceRepository;

    // cached passwords, keyed by user space, user name and identify
    private final ConcurrentHashMap<UserSpaceUserKey, String> userMap = new ConcurrentHashMap<>();
    @Override
    public ConnectionKey getConnectionKeyByUserSpaceKey(UserSpaceUserKey userSpaceUserKey) throws Exception {
        ConnectionKey connectionKey = new ConnectionKey();
        // An unknown space id is logged and turned into a checked Exception, so no partial key is
        // ever returned.
        UserSpaceEntity userSpaceEntity = userSpaceRepository.findById(userSpaceUserKey.getUserSpaceId()).orElseThrow(() -> {
            log.error("the userspace {} not exist.", userSpaceUserKey.getUserSpaceId());
            return new Exception("The userspace not exist.");
        });
        // Ports and trimmed address come from the stored space, while user name and identify are
        // copied from the lookup key.
        connectionKey.setJdbcPort(userSpaceEntity.getJdbcPort())
                .setHttpPort(userSpaceEntity.getHttpPort())
                .setAddress(userSpaceEntity.getAddress().trim())
                .setUserName(userSpaceUserKey.getUserName())
                .setIdentify(userSpaceUserKey.getIdentify());

        return connectionKey;
    }

    @Override
    public void putUserCache(UserSpaceUserKey user, String password) {
        userMap.put(user, password);
    }

    // The connection key is ignored here; only the user key and password reach the map.
    @Override
    public void putUserCache(UserSpaceUserKey user, ConnectionKey connectionKey, String password) throws Exception {
        putUserCache(user, password);
    }

    @Override
    public String getPasswordCache(UserSpaceUserKey key) throws Exception {
        // Lookup depends on the key's generated equals and hashCode, so userSpaceId, userName and
        // identify must all match the key used when the password was put.
        String password = userMap.get(key);
        // A missing entry raises an exception instead of returning null.
        if (password == null) {
            log.error("The userspace {} user {} not cache user and password.", key.getUserSpaceId(), key.getUserName());
            throw new Exception("The user not cache user and password.");
        }
        return password;
    }

    @Override
    public void removeUserCache(UserSpaceUserKey key) {
        userMap.remove(key);
    }
}
