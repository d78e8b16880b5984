/*
 * Keeps one JSch SSH session per user key that forwards two local ports to a Doris frontend's JDBC
 * and HTTP ports, so callers can reach a frontend behind an SSH host through 127.0.0.1.
 * activateSSHTunnel creates, rebuilds or keeps a user's tunnel inside ConcurrentHashMap.compute,
 * and the two port getters only read the map, so they throw until a tunnel for that key has been
 * stored. A scheduled job sends ignore messages over connected sessions, closeSSHTunnel drops a
 * user's entry, and the shutdown hook disconnects every stored session. tryConnectSSHTunnel only
 * checks that a login succeeds and stores nothing.
 */
package com.evratia.cloud.studio.common.connect;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.evratia.cloud.studio.api.user.space.desktop.ConnSSHInfo;
import com.evratia.cloud.studio.api.user.space.desktop.DorisConnInfo;
import com.evratia.cloud.studio.api.user.space.desktop.SSHAuthMethod;
import com.evratia.cloud.studio.common.utils.PortGenerator;

import io.vavr.control.Option;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Primary
@Component
@Slf4j
public class DorisConnSSHTunnelManager {

    /**
     * One user's live tunnel: the settings it was built from, the open session and the two local
     * ports handed out to callers; the chained setters let createSSHTunnel build it in one
     * expression.
     */
    @Data
    @Accessors(chain = true)
    private static class SSHTunnelInstance {
        private ConnSSHInfo sshInfo;
        private DorisConnInfo dorisInfo;
        private Session session;
        private int localFeJdbcPort;
        private int localFeHttpPort;
    }

    /**
     * Keyed by user; every write goes through compute, so creating, replacing and removing one
     * user's tunnel happen atomically per key. A failed creation stores no entry, because compute
     * leaves a key unmapped when its function returns null.
     */
    private final ConcurrentHashMap<UserSpaceUserKey, SSHTunnelInstance> sshTunnelInstances = new ConcurrentHashMap<>();

    @PreDestroy
    public void destroy() {
        log.info("Destroy Doris connection SSH tunnel instances...");
        // Runs at bean shutdown; each stored session is disconnected, but the map itself is not
        // cleared.
        sshTunnelInstances.forEach((k, v) -> v.getSession().disconnect());
    }

    /**
     * Returns the local port that forwards to the frontend's JDBC port; throws a RuntimeException
     * when no tunnel is stored for the key, either because activateSSHTunnel was never called or
     * because its creation failed.
     */
    public int getForwardedJdbcPort(UserSpaceUserKey userKey) {
        return Option.of(sshTunnelInstances.get(userKey))
                .map(SSHTunnelInstance::getLocalFeJdbcPort)
                .getOrElseThrow(() -> new RuntimeException("The ssh tunnel not created for user: " + userKey));
    }

    /**
     * Same lookup as the JDBC getter, but returns the local port that forwards to the frontend's
     * HTTP port.
     */
    public int getForwardedHttpPort(UserSpaceUserKey userKey) {
        return Option.of(sshTunnelInstances.get(userKey))
                .map(SSHTunnelInstance::getLocalFeHttpPort)
                .getOrElseThrow(() -> new RuntimeException("The ssh tunnel not created for user: " + userKey));
    }

    /**
     * Decides per key: no entry gets a new tunnel on random ports; a disconnected session or
     * changed SSH settings gets a rebuild that asks for the old local ports back, so ports already
     * handed to callers stay valid; anything else keeps the existing tunnel. Only sshInfo is
     * compared, so a changed dorisInfo on its own keeps the old forwards.
     */
    public void activateSSHTunnel(UserSpaceUserKey userKey, ConnSSHInfo sshInfo, DorisConnInfo dorisInfo) {
        sshTunnelInstances.compute(userKey, (k, v) -> {
            if (v == null) {
                return createSSHTunnelSilently(sshInfo, dorisInfo);
            }
            Optional<Integer> localJdbcPort = Optional.of(v.getLocalFeJdbcPort());
            Optional<Integer> localHttpPort = Optional.of(v.getLocalFeHttpPort());
            // A session that is no longer connected is rebuilt straight away, without calling
            // disconnect on it first.
            if (!v.getSession().isConnected()) {
                log.info("reconnect ssh tunnel for {}, due session is not connected", userKey);
                return createSSHTunnelSilently(sshInfo, dorisInfo, localJdbcPort, localHttpPort);
            }
            if (!v.getSshInfo().equals(sshInfo)) {
                log.info("reconnect ssh tunnel for {}, due ssh info was changed", userKey);
                // The old session is disconnected before the rebuild, so the same local port
                // numbers can be bound again by the new session.
                v.getSession().disconnect();
                return createSSHTunnelSilently(sshInfo, dorisInfo, localJdbcPort, localHttpPort);
            }
            return v;
        });
    }
    
    private SSHTunnelInstance createSSHTunnelSilently(ConnSSHInfo sshInfo, DorisConnInfo dorisInfo) {
        return createSSHTunnelSilently(sshInfo, dorisInfo, Optional.empty(), Optional.empty());
    }

    /**
     * Turns a JSchException into a logged null; inside compute that null leaves the key unmapped,
     * so a later port lookup throws instead.
     */
    private SSHTunnelInstance createSSHTunnelSilently(ConnSSHInfo sshInfo, DorisConnInfo dorisInfo, Optional<Integer> localJdbcPort, Optional<Integer> localHttpPort) {
        try {
            return createSSHTunnel(sshInfo, dorisInfo, localJdbcPort, localHttpPort);
        } catch (JSchException e) {
            log.error("Create SSH tunnel error: {}, {}", sshInfo, dorisInfo, e);
            return null;
        }
    }

    private SSHTunnelInstance createSSHTunnel(ConnSSHInfo sshInfo, DorisConnInfo dorisInfo, Optional<Integer> localJdbcPort, Optional<Integer> localHttpPort) throws JSchException {
        JSch jsch = new JSch();
        // For public-key auth the private key is added to the JSch identities, with the passphrase
        // only when a non-empty one is given.
        if (SSHAuthMethod.PUBLIC_KEY == sshInfo.getAuthMethodEnum()) {
            if (StringUtils.isEmpty(sshInfo.getPassphrase())) {
                jsch.addIdentity(sshInfo.getPrivateKey());
            } else {
                jsch.addIdentity(sshInfo.getPrivateKey(), sshInfo.getPassphrase());
            }
        }

        Session session = jsch.getSession(sshInfo.getUsername(), sshInfo.getHost(), sshInfo.getPort());
        // disable host key checking
        session.setConfig("StrictHostKeyChecking", "no");
        // Socket timeout in milliseconds, 20 s here.
        session.setTimeout(20_000);
        // Auth methods are tried in this order; a password is set only for PASSWORD auth below.
        session.setConfig("PreferredAuthentications","publickey,keyboard-interactive,password");
        session.setConfig("TCPKeepAlive", "yes");
        // enable compression
        session.setConfig("compression.s2c","zlib,none");
        session.setConfig("compression.c2s","zlib,none");
        // key exchange, cipher and mac algorithms
        session.setConfig("kex", "ecdh-sha2-nistp256,curve25519-sha256,diffie-hellman-group14-sha256,diffie-hellman-group14-sha1");
        session.setConfig("cipher.s2c", "chacha20-poly1305@openssh.com,aes128-ctr,aes192-ctr,aes256-ctr");
        session.setConfig("cipher.c2s", "chacha20-poly1305@openssh.com,aes128-ctr,aes192-ctr,aes256-ctr");
        session.setConfig("mac.s2c", "hmac-sha2-256,hmac-sha1,hmac-md5");
        session.setConfig("mac.c2s", "hmac-sha2-256,hmac-sha1,hmac-md5");
        // Ping connection to keep alive every 5s
        session.setServerAliveInterval(5_000);
        // Auto test for 2 times
        session.setServerAliveCountMax(2);
        if (SSHAuthMethod.PASSWORD == sshInfo.getAuthMethodEnum()) {
            session.setPassword(sshInfo.getPassword());
        }

        // Authenticates and opens the session; if this throws, no port is chosen and no forward is
        // created.
        session.connect();
        log.info("SSH tunnel session connected: {}@{}:{}", sshInfo.getUsername(), sshInfo.getHost(), sshInfo.getPort());

        // A rebuild reuses the ports passed in and a new tunnel gets random ones; orElse evaluates
        // its argument first, so generateRandomPort runs either way.
        int localFeJdbcPort = localJdbcPort.orElse(PortGenerator.generateRandomPort());
        int localFeHttpPort = localHttpPort.orElse(PortGenerator.generateRandomPort());
        // Each forward listens on a local port and carries traffic through the SSH host: JDBC goes
        // to dorisInfo's port, HTTP to its httpPort.
        session.setPortForwardingL(localFeJdbcPort, dorisInfo.getHost(), dorisInfo.getPort());
        log.info("SSH tunnel forwarding: 127.0.0.1:{} -> {}:{}", localFeJdbcPort, dorisInfo.getHost(), dorisInfo.getPort());
        session.setPortForwardingL(localFeHttpPort, dorisInfo.getHost(), dorisInfo.getHttpPort());
        log.info("SSH tunnel forwarding: 127.0.0.1:{} -> {}:{}", localFeHttpPort, dorisInfo.getHost(), dorisInfo.getHttpPort());

        return new SSHTunnelInstance()
                .setSshInfo(sshInfo)
                .setDorisInfo(dorisInfo)
                .setSession(session)
                .setLocalFeJdbcPort(localFeJdbcPort)
                .setLocalFeHttpPort(localFeHttpPort);
    }

    /**
     * Every 10 s, sends an SSH ignore message over each connected session to keep idle links busy;
     * disconnected sessions are skipped here and are only rebuilt on the next activateSSHTunnel
     * call.
     */
    @Scheduled(fixedRate = 10000)
    public void keepAliveSessions() {
        sshTunnelInstances.values().stream().filter(Objects::nonNull)
                .map(SSHTunnelInstance::getSession)
                .filter(Objects::nonNull)
                .filter(Session::isConnected)
                .forEach(session -> {
                    try {
                        session.sendIgnore();
                    } catch (Exception e) {
                        // ignore send failures
                    }
                });
    }

    /**
     * Returning null from compute removes the key, so after this call the port getters throw for
     * this user; an absent key is left as is.
     */
    public void closeSSHTunnel(UserSpaceUserKey userKey) {
        sshTunnelInstances.compute(userKey, (k, v) -> {
            if (Objects.nonNull(v)) {
                v.getSession().disconnect();
                log.info("SSH tunnel session disconnected: {}@{}:{}", v.getSshInfo().getUsername(), v.getSshInfo().getHost(), v.getSshInfo().getPort());
            }
            return null;
        });
    }

    /**
     * Checks that the SSH host accepts a login with these settings, without the timeout, algorithm
     * lists or forwards that createSSHTunnel uses; the session is disconnected in finally whether
     * or not connect succeeds, and a JSchException is rethrown with the settings in its message.
     */
    public void tryConnectSSHTunnel(ConnSSHInfo sshInfo) throws Exception {
        Session session = null;
        try {

            JSch jsch = new JSch();
            if (SSHAuthMethod.PUBLIC_KEY == sshInfo.getAuthMethodEnum()) {
                if (StringUtils.isEmpty(sshInfo.getPassphrase())) {
                    jsch.addIdentity(sshInfo.getPrivateKey());
                } else {
                    jsch.addIdentity(sshInfo.getPrivateKey(), sshInfo.getPassphrase());
                }
            }

            session = jsch.getSession(sshInfo.getUsername(), sshInfo.getHost(), sshInfo.getPort());
            session.setConfig("StrictHostKeyChecking", "no");

            if (SSHAuthMethod.PASSWORD == sshInfo.getAuthMethodEnum()) {
                session.setPassword(sshInfo.getPassword());
            }

            session.connect();
        } catch (JSchException e) {
            throw new Exception("Fail to connect SSH tunnel: "+ sshInfo, e);
        } finally {
            if (session != null) {
                session.disconnect();
            }

        }
    }
}
