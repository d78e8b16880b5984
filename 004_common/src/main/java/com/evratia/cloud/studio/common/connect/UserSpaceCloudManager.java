/*
 * Resolves a user's connection details (frontend address, JDBC and HTTP ports, object-storage
 * info) for the cloud space types, preferring a cached session row keyed by the user key's string
 * form. Without a row, Cloud mode asks a remote proxy using a password from a thread-local or the
 * cache, while CloudLocal mode builds the details from configuration and the machine's network
 * interfaces. putUserCache writes that row and flattens object-storage info into columns, and
 * getConnectionKeyByUserSpaceKey rebuilds the nested object from them; getPasswordCache and
 * removeUserCache read and delete the same row.
 */
package com.evratia.cloud.studio.common.connect;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;
import com.evratia.cloud.studio.common.porxy.CloudManagerProxy;
import com.evratia.cloud.studio.common.porxy.MetaserviceProxy;
import com.evratia.cloud.studio.common.porxy.model.SelectdbObjectInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@OnlyEnableBeanOnEnv({SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal})
@Component
public class UserSpaceCloudManager implements UserSpaceManager {

    private static final Logger log = LoggerFactory.getLogger(UserSpaceCloudManager.class);

    private static final String ROOT_USER_NAME = "root";

    // thread-local context to store the current jdbc user password.
    public static final ThreadLocal<String> JDBC_PASSWORD_THREAD_LOCAL_CONTEXT = new ThreadLocal<>();

    @Autowired
    private UserSpaceSessionRepository sessionRepository;

    @Autowired
    private MetaserviceProxy metaserviceProxy;

    @Autowired
    private CloudManagerProxy cloudManagerProxy;

    // Returns the cached connection when a row exists for this user key; otherwise derives it from
    // the space type, throwing for a type outside the cloud family, for a provider protocol
    // mismatch in Cloud mode, or for a root login in CloudLocal. Nothing here writes to the cache.
    @Override
    public ConnectionKey getConnectionKeyByUserSpaceKey(UserSpaceUserKey userSpaceUserKey) throws Exception {
        ConnectionKey connectionKey = new ConnectionKey();
        Optional<UserSpaceSessionEntity> spaceSessionOp = sessionRepository.findById(userSpaceUserKey.toString());
        if (spaceSessionOp.isPresent()) {
            UserSpaceSessionEntity userSpaceSession = spaceSessionOp.get();
            // BeanUtils copies the properties whose names and types match from the row; objectInfo
            // is then rebuilt from the flat columns, but only when a provider is set.
            BeanUtils.copyProperties(userSpaceSession, connectionKey);
            // putUserCache keeps the object storage info as the session's flat columns.
            if (userSpaceSession.getProvider() != null) {
                SelectdbObjectInfo objectInfo = new SelectdbObjectInfo();
                objectInfo.setProvider(userSpaceSession.getProvider());
                objectInfo.setRegion(userSpaceSession.getRegion());
                objectInfo.setEndpoint(userSpaceSession.getEndpoint());
                objectInfo.setExternalEndpoint(userSpaceSession.getExternalEndpoint());
                connectionKey.setObjectInfo(objectInfo);
            }
            // User name and identify come from the key, overriding anything copied from the row.
            connectionKey.setUserName(userSpaceUserKey.getUserName());
            connectionKey.setIdentify(userSpaceUserKey.getIdentify());
        } else {
            if (!ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
                log.error("Unsupported space type: {}", ConfOptions.SPACE_TYPE.value());
                throw new Exception("Unsupported space type.");
            }
            log.info("get ConnectionKeyByUserSpaceKey in {} mode", ConfOptions.SPACE_TYPE.value());

            if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.Cloud) {
                // A password placed on this thread takes precedence; otherwise getPasswordCache is
                // asked, and it throws when the user has no cached row.
                String jdbcPwd = JDBC_PASSWORD_THREAD_LOCAL_CONTEXT.get();
                if (jdbcPwd == null) {
                    jdbcPwd = getPasswordCache(userSpaceUserKey);
                }
                // DISABLE_MS selects the cloud manager proxy instead of the metaservice proxy;
                // both take the space id, user name and password.
                if (ConfOptions.DISABLE_MS.value()) {
                    connectionKey = cloudManagerProxy.getConnectionKey(userSpaceUserKey.getUserSpaceId(), userSpaceUserKey.getUserName(), jdbcPwd);
                } else {
                    connectionKey = metaserviceProxy.getConnectionKey(userSpaceUserKey.getUserSpaceId(), userSpaceUserKey.getUserName(), jdbcPwd);
                }

                connectionKey.setUserName(userSpaceUserKey.getUserName());
                connectionKey.setIdentify(userSpaceUserKey.getIdentify());
                // The configured protocol defaults to an empty string; the returned provider must
                // match it after trimming both, e.g. configured "s3" against a returned " s3 "
                // passes, while "oss" throws. No check runs when there is no object info.
                String providerOsProtocol = ConfOptions.CLOUD_PROVIDER_OS_PROTOCOL.valueOptional().orElse("");
                String provider = ConfOptions.CLOUD_PROVIDER_NAME.value();
                if (Objects.nonNull(connectionKey.getObjectInfo()) && !providerOsProtocol.trim().equals(connectionKey.getObjectInfo().getProvider().trim())) {
                    String realProviderOsProtocol = connectionKey.getObjectInfo().getProvider();
                    log.error("The provider {} not support os protocol {} not support", provider, realProviderOsProtocol);
                    throw new Exception("The provider" + provider + " not support os protocol " + realProviderOsProtocol);
                }
            } else if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.CloudLocal) {
                // if user name is root, throw Exception
                if (ROOT_USER_NAME.equalsIgnoreCase(userSpaceUserKey.getUserName())) {
                    log.error("Root user are prohibited from logging in YaoChi and BYOC scenarios.");
                    throw new Exception("Root user are prohibited from logging in YaoChi and BYOC scenarios.");
                }
                connectionKey.setUserName(userSpaceUserKey.getUserName());
                connectionKey.setIdentify(userSpaceUserKey.getIdentify());
                String address;
                String feHosts = ConfOptions.BYOC_FE_HOSTS.value();
                // Only the first entry of the comma-separated list is used, trimmed, e.g. " fe1,
                // fe2" gives "fe1".
                if (StringUtils.isNotBlank(feHosts)) {
                    String[] feHostArr = feHosts.split(",");
                    // use first
                    address = feHostArr[0].trim();
                } else {
                    address = getNonLoopLocalHost();
                    if (StringUtils.isBlank(address)) {
                        log.error("FE_HOSTS is not configured and can't get non-loop local host, use 127.0.0.1 as address.");
                        address = "127.0.0.1";
                    }
                }
                connectionKey.setAddress(address);

                // In this mode the ports and object-storage settings come straight from
                // configuration, with no remote call.
                int jdbcPort = ConfOptions.BYOC_FE_JDBC_PORT.value();
                connectionKey.setJdbcPort(jdbcPort);

                int httpPort = ConfOptions.BYOC_FE_HTTP_PORT.value();
                connectionKey.setHttpPort(httpPort);

                log.info("getConnectionKeyByUserSpaceKey in local mode, address={}, jdbcPort={}, httpPort={}", address, jdbcPort, httpPort);

                SelectdbObjectInfo objectInfo = new SelectdbObjectInfo();
                objectInfo.setProvider(ConfOptions.CLOUD_PROVIDER_OS_PROTOCOL.value());
                objectInfo.setRegion(ConfOptions.BYOC_REGION.value());
                objectInfo.setEndpoint(ConfOptions.BYOC_ENDPOINT.value());
                objectInfo.setExternalEndpoint(ConfOptions.BYOC_EXT_ENDPOINT.value());
                connectionKey.setObjectInfo(objectInfo);
            }
        }
        return connectionKey;
    }

    // Caches only the password; the row then has no address or object info, so a later
    // getConnectionKeyByUserSpaceKey for this user returns a key with those fields unset.
    @Override
    public void putUserCache(UserSpaceUserKey user, String password) {
        this.putUserCache(user, null, password);
    }

    // Builds a fresh row and saves it under the user key's string form, replacing any earlier row
    // with that id, so fields missing from connectionKey end up empty rather than keeping older
    // values.
    @Override
    public void putUserCache(UserSpaceUserKey user, ConnectionKey connectionKey, String password) {
        UserSpaceSessionEntity userSpaceSession = new UserSpaceSessionEntity();
        userSpaceSession.setId(user.toString());
        userSpaceSession.setUserSpaceId(user.getUserSpaceId());
        userSpaceSession.setPasswd(password);
        // The create time is reset on every call, including overwrites.
        userSpaceSession.setCreateTime(new Date());
        if (connectionKey != null) {
            userSpaceSession.setAddress(connectionKey.getAddress());
            userSpaceSession.setHttpPort(connectionKey.getHttpPort());
            userSpaceSession.setJdbcPort(connectionKey.getJdbcPort());
            userSpaceSession.setName(connectionKey.getWarehouseName());
            userSpaceSession.setVersion(connectionKey.getVersion());
            if (connectionKey.getObjectInfo() != null) {
                userSpaceSession.setEndpoint(connectionKey.getObjectInfo().getEndpoint());
                userSpaceSession.setExternalEndpoint(connectionKey.getObjectInfo().getExternalEndpoint());
                userSpaceSession.setProvider(connectionKey.getObjectInfo().getProvider());
                userSpaceSession.setRegion(connectionKey.getObjectInfo().getRegion());
            }
            if (connectionKey.getIamUser() != null) {
                // IAM and RAM user objects are stored as JSON strings in single columns.
                userSpaceSession.setIamPrimaryAccount(JSON.toJSONString(connectionKey.getIamUser()));
            }
            if (connectionKey.getRamUser() != null) {
                userSpaceSession.setRamUser(JSON.toJSONString(connectionKey.getRamUser()));
            }
        }
        sessionRepository.save(userSpaceSession);
    }

    // Throws when no row exists for the key; a row exists but returns null when putUserCache was
    // called with a null password.
    @Override
    public String getPasswordCache(UserSpaceUserKey key) throws Exception {
        Optional<UserSpaceSessionEntity> spaceSessionOp = sessionRepository.findById(key.toString());
        if (!spaceSessionOp.isPresent()) {
            log.error("The userspace {} user {} not cache user and password.", key.getUserSpaceId(), key.getUserName());
            throw new Exception("The user not cache user and password.");
        }
        return spaceSessionOp.get().getPasswd();
    }

    @Override
    public void removeUserCache(UserSpaceUserKey key) {
        sessionRepository.deleteById(key.toString());
    }

    // Walks every interface and address in enumeration order and returns the first that is
    // site-local and not loopback (for IPv4, 10.x, 172.16–31.x or 192.168.x); returns null when
    // there is none or when listing the interfaces fails.
    private String getNonLoopLocalHost() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log.error("Get non-loop local host error.", e);
        }
        return null;
    }
}
