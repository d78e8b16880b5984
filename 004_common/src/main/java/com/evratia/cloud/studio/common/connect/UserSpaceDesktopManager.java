/*
 * Resolves the host and ports to connect to for a user space and keeps user passwords in process
 * memory. getConnectionKeyByUserSpaceKey loads the stored user space; when SSH is switched on, it
 * opens a tunnel first and points the key at the loopback address with the forwarded ports.
 * Passwords are held in a ConcurrentHashMap only, so they are lost on restart, and putUserCache
 * must run before getPasswordCache for the same key. @Primary makes Spring prefer this bean when
 * several UserSpaceManager beans exist.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;

import io.vavr.control.Option;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * description: 本地模式用户连接管理器
 */
@Primary
@Component
@OnlyEnableBeanOnEnv(SpaceTypeEnum.Desktop)
public class UserSpaceDesktopManager implements UserSpaceManager{

    private static final Logger log = LoggerFactory.getLogger(UserSpaceDesktopManager.class);

    @Autowired
    private UserSpaceRepository userSpaceRepo;

    @Autowired
    private DorisConnSSHTunnelManager sshTunnelManager;

    /**
     * Keyed by user space and user; a second put for the same key replaces the earlier password.
     */
    private final ConcurrentHashMap<UserSpaceUserKey, String> userPasswordCache = new ConcurrentHashMap<>();


    /**
     * Throws when the user space id has no stored entity.
     */
    @Override
    public ConnectionKey getConnectionKeyByUserSpaceKey(final UserSpaceUserKey userSpaceUserKey) throws Exception {
        UserSpaceEntity userSpaceEntity = userSpaceRepo.findById(userSpaceUserKey.getUserSpaceId())
                .orElseThrow(() -> {
                    log.error("the userspace {} not exist.", userSpaceUserKey.getUserSpaceId());
                    return new Exception("The userspace not exist.");
                });
        //特殊处理 ssh mode:
        if(Option.of(userSpaceEntity.getUseSSH()).getOrElse(false)) {
            // A null useSSH counts as false. The tunnel must be active before the forwarded ports
            // are read, because they are looked up by the same user key.
            sshTunnelManager.activateSSHTunnel(userSpaceUserKey, userSpaceEntity.getConnSSHInfo(), userSpaceEntity.getDorisConnInfo());
            int actualJdbcPort = sshTunnelManager.getForwardedJdbcPort(userSpaceUserKey);
            int actualHttpPort = sshTunnelManager.getForwardedHttpPort(userSpaceUserKey);
            return new ConnectionKey().setJdbcPort(actualJdbcPort).setHttpPort(actualHttpPort)
                    .setAddress("127.0.0.1").setUserName(userSpaceUserKey.getUserName()).setIdentify(userSpaceUserKey.getIdentify());
        }
        // The stored address is trimmed, so surrounding whitespace in the saved value does not
        // reach the connection.
        return new ConnectionKey().setJdbcPort(userSpaceEntity.getJdbcPort()).setHttpPort(userSpaceEntity.getHttpPort())
                .setAddress(userSpaceEntity.getAddress().trim()).setUserName(userSpaceUserKey.getUserName()).setIdentify(userSpaceUserKey.getIdentify());
    }

    @Override
    public void putUserCache(UserSpaceUserKey user, String password) throws Exception {
        userPasswordCache.put(user, password);
    }

    @Override
    public void putUserCache(UserSpaceUserKey user, ConnectionKey connectionKey, String password) throws Exception {
        userPasswordCache.put(user, password);
    }

    @Override
    public String getPasswordCache(UserSpaceUserKey key) throws Exception {
        // A missing password becomes a logged exception rather than a null return.
        return Option.of(userPasswordCache.get(key)).getOrElseThrow(() -> {
            log.error("The userspace {} user {} not cache user and password.", key.getUserSpaceId(), key.getUserName());
            return new Exception("The user not cache user and password.");
        });
    }

    @Override
    public void removeUserCache(UserSpaceUserKey key) throws Exception {
        userPasswordCache.remove(key);
    }
}
