package com.evratia.cloud.studio.common.pojo;

import com.evratia.cloud.studio.api.user.space.desktop.ConnSSHInfo;
import com.evratia.cloud.studio.api.user.space.desktop.DorisConnInfo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JPA entity stored in table user_spaces. It holds the connection settings of a user space,
 * including SSH tunnel credentials.
 */
@Entity
@Table(name = "user_spaces")
public class UserSpaceEntity {

    /**
     * Primary key. Persistence needs the no-argument constructor below.
     */
    @Id
    private String id;
    private String address;
    private int jdbcPort;
    private int httpPort;
    private String warehouse;
    private String cluster;
    private String version;
    private Boolean useSSH;
    private String sshHost;
    private Integer sshPort;
    private String sshUsername;
    private String sshAuthMethod;
    private String sshPassword;
    private String sshPrivateKey;
    private String sshPassphrase;

    /**
     * Builds a new SSH settings object on each call. Changes to it do not write back to this
     * entity.
     */
    public ConnSSHInfo getConnSSHInfo() {
        return new ConnSSHInfo()
                .setUseSSH(this.useSSH)
                .setHost(this.sshHost)
                .setPort(this.sshPort)
                .setUsername(this.sshUsername)
                .setAuthMethod(this.sshAuthMethod)
                .setPassword(this.sshPassword)
                .setPrivateKey(this.sshPrivateKey)
                .setPassphrase(this.sshPassphrase);
    }

    /**
     * Host and ports come from address, jdbcPort and httpPort. User and password come from the
     * sshUsername and sshPassword fields.
     */
    public DorisConnInfo getDorisConnInfo() {
        return new DorisConnInfo()
                .setHost(this.address)
                .setPort(this.jdbcPort)
                .setUser(this.sshUsername)
                .setPassword(this.sshPassword)
                .setHttpPort(this.httpPort);
    }

    /**
     * The argument order must match the field order exactly. Many adjacent String parameters make
     * a swap compile silently.
     */
    public UserSpaceEntity(String id, String address, int jdbcPort, int httpPort, String warehouse,
            String cluster, String version, Boolean useSSH, String sshHost, Integer sshPort,
            String sshUsername, String sshAuthMethod, String sshPassword,
            String sshPrivateKey, String sshPassphrase) {
        this.id = id;
        this.address = address;
        this.jdbcPort = jdbcPort;
        this.httpPort = httpPort;
        this.warehouse = warehouse;
        this.cluster = cluster;
        this.version = version;
        this.useSSH = useSSH;
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.sshUsername = sshUsername;
        this.sshAuthMethod = sshAuthMethod;
        this.sshPassword = sshPassword;
        this.sshPrivateKey = sshPrivateKey;
        this.sshPassphrase = sshPassphrase;
    }

    /**
     * Required by JPA to create instances when loading rows.
     */
    public UserSpaceEntity() {
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public int getJdbcPort() {
        return jdbcPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public String getCluster() {
        return cluster;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getUseSSH() {
        return useSSH;
    }

    public String getSshHost() {
        return sshHost;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public String getSshAuthMethod() {
        return sshAuthMethod;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public String getSshPrivateKey() {
        return sshPrivateKey;
    }

    public String getSshPassphrase() {
        return sshPassphrase;
    }


    /**
     * Setters return this so calls can be chained.
     */
    public UserSpaceEntity setId(String id) {
        this.id = id;
        return this;
    }

    public UserSpaceEntity setAddress(String address) {
        this.address = address;
        return this;
    }

    public UserSpaceEntity setJdbcPort(int jdbcPort) {
        this.jdbcPort = jdbcPort;
        return this;
    }

    public UserSpaceEntity setHttpPort(int httpPort) {
        this.httpPort = httpPort;
        return this;
    }

    public UserSpaceEntity setWarehouse(String warehouse) {
        this.warehouse = warehouse;
        return this;
    }

    public UserSpaceEntity setCluster(String cluster) {
        this.cluster = cluster;
        return this;
    }

    public UserSpaceEntity setVersion(String version) {
        this.version = version;
        return this;
    }

    public UserSpaceEntity setUseSSH(Boolean useSSH) {
        this.useSSH = useSSH;
        return this;
    }

    public UserSpaceEntity setSshHost(String sshHost) {
        this.sshHost = sshHost;
        return this;
    }

    public UserSpaceEntity setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public UserSpaceEntity setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
        return this;
    }

    public UserSpaceEntity setSshAuthMethod(String sshAuthMethod) {
        this.sshAuthMethod = sshAuthMethod;
        return this;
    }

    public UserSpaceEntity setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
        return this;
    }

    public UserSpaceEntity setSshPrivateKey(String sshPrivateKey) {
        this.sshPrivateKey = sshPrivateKey;
        return this;
    }

    public UserSpaceEntity setSshPassphrase(String sshPassphrase) {
        this.sshPassphrase = sshPassphrase;
        return this;
    }

    /**
     * Two entities are equal only if every field matches, including secrets and id. Nulls are
     * equal only to nulls.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof UserSpaceEntity)) {
            return false;
        }
        UserSpaceEntity other = (UserSpaceEntity) o;
        // canEqual keeps equals symmetric when a subclass overrides it. A subclass that adds state
        // must override canEqual too.
        if (!other.canEqual(this)) {
            return false;
        }
        // Primitive ports are compared first because that check is cheapest.
        if (getJdbcPort() != other.getJdbcPort()) {
            return false;
        }
        if (getHttpPort() != other.getHttpPort()) {
            return false;
        }
        Object this$useSSH = getUseSSH();
        Object other$useSSH = other.getUseSSH();
        if (this$useSSH == null ? other$useSSH != null : !this$useSSH.equals(other$useSSH)) {
            return false;
        }
        Object this$sshPort = getSshPort();
        Object other$sshPort = other.getSshPort();
        if (this$sshPort == null ? other$sshPort != null : !this$sshPort.equals(other$sshPort)) {
            return false;
        }
        Object this$id = getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        Object this$address = getAddress();
        Object other$address = other.getAddress();
        if (this$address == null ? other$address != null : !this$address.equals(other$address)) {
            return false;
        }
        Object this$warehouse = getWarehouse();
        Object other$warehouse = other.getWarehouse();
        if (this$warehouse == null ? other$warehouse != null : !this$warehouse.equals(other$warehouse)) {
            return false;
        }
        Object this$cluster = getCluster();
        Object other$cluster = other.getCluster();
        if (this$cluster == null ? other$cluster != null : !this$cluster.equals(other$cluster)) {
            return false;
        }
        Object this$version = getVersion();
        Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) {
            return false;
        }
        Object this$sshHost = getSshHost();
        Object other$sshHost = other.getSshHost();
        if (this$sshHost == null ? other$sshHost != null : !this$sshHost.equals(other$sshHost)) {
            return false;
        }
        Object this$sshUsername = getSshUsername();
        Object other$sshUsername = other.getSshUsername();
        if (this$sshUsername == null ? other$sshUsername != null : !this$sshUsername.equals(other$sshUsername)) {
            return false;
        }
        Object this$sshAuthMethod = getSshAuthMethod();
        Object other$sshAuthMethod = other.getSshAuthMethod();
        if (this$sshAuthMethod == null ? other$sshAuthMethod != null : !this$sshAuthMethod.equals(other$sshAuthMethod)) {
            return false;
        }
        Object this$sshPassword = getSshPassword();
        Object other$sshPassword = other.getSshPassword();
        if (this$sshPassword == null ? other$sshPassword != null : !this$sshPassword.equals(other$sshPassword)) {
            return false;
        }
        Object this$sshPrivateKey = getSshPrivateKey();
        Object other$sshPrivateKey = other.getSshPrivateKey();
        if (this$sshPrivateKey == null ? other$sshPrivateKey != null : !this$sshPrivateKey.equals(other$sshPrivateKey)) {
            return false;
        }
        Object this$sshPassphrase = getSshPassphrase();
        Object other$sshPassphrase = other.getSshPassphrase();
        if (this$sshPassphrase == null ? other$sshPassphrase != null : !this$sshPassphrase.equals(other$sshPassphrase)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses override this to refuse equality with plain UserSpaceEntity instances.
     */
    protected boolean canEqual(Object other) {
        return other instanceof UserSpaceEntity;
    }

    /**
     * Uses the same fields as equals, so equal entities hash alike. Any field added to equals must
     * be added here as well.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        // Multiplier 59 per field, with 43 standing in for null. Example: with both ports 0, after
        // two steps the value is 1*59+0=59, then 59*59+0=3481.
        int result = 1;
        result = result * 59 + getJdbcPort();
        result = result * 59 + getHttpPort();
        Object $useSSH = getUseSSH();
        result = result * 59 + ($useSSH == null ? 43 : $useSSH.hashCode());
        Object $sshPort = getSshPort();
        result = result * 59 + ($sshPort == null ? 43 : $sshPort.hashCode());
        Object $id = getId();
        result = result * 59 + ($id == null ? 43 : $id.hashCode());
        Object $address = getAddress();
        result = result * 59 + ($address == null ? 43 : $address.hashCode());
        Object $warehouse = getWarehouse();
        result = result * 59 + ($warehouse == null ? 43 : $warehouse.hashCode());
        Object $cluster = getCluster();
        result = result * 59 + ($cluster == null ? 43 : $cluster.hashCode());
        Object $version = getVersion();
        result = result * 59 + ($version == null ? 43 : $version.hashCode());
        Object $sshHost = getSshHost();
        result = result * 59 + ($sshHost == null ? 43 : $sshHost.hashCode());
        Object $sshUsername = getSshUsername();
        result = result * 59 + ($sshUsername == null ? 43 : $sshUsername.hashCode());
        Object $sshAuthMethod = getSshAuthMethod();
        result = result * 59 + ($sshAuthMethod == null ? 43 : $sshAuthMethod.hashCode());
        Object $sshPassword = getSshPassword();
        result = result * 59 + ($sshPassword == null ? 43 : $sshPassword.hashCode());
        Object $sshPrivateKey = getSshPrivateKey();
        result = result * 59 + ($sshPrivateKey == null ? 43 : $sshPrivateKey.hashCode());
        Object $sshPassphrase = getSshPassphrase();
        result = result * 59 + ($sshPassphrase == null ? 43 : $sshPassphrase.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes every field verbatim, so its output contains the SSH password, private key and
        // passphrase.
        return "UserSpaceEntity(id=" + getId() + ", address=" + getAddress() + ", jdbcPort=" + getJdbcPort() + ", httpPort=" + getHttpPort() + ", warehouse=" + getWarehouse() + ", cluster=" + getCluster() + ", version=" + getVersion() + ", useSSH=" + getUseSSH() + ", sshHost=" + getSshHost() + ", sshPort=" + getSshPort() + ", sshUsername=" + getSshUsername() + ", sshAuthMethod=" + getSshAuthMethod() + ", sshPassword=" + getSshPassword() + ", sshPrivateKey=" + getSshPrivateKey() + ", sshPassphrase=" + getSshPassphrase() + ")";
    }
}
