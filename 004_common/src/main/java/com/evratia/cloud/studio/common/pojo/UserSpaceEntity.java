/*
 * JPA entity mapped to the user_spaces table that describes how to reach one user space: its
 * database address and ports, warehouse, cluster and version, plus optional SSH tunnel settings.
 * Besides getters and chainable setters, it builds two connection descriptors from its fields,
 * ConnSSHInfo for the tunnel and DorisConnInfo for the database, creating a new object on each
 * call. equals, hashCode and toString all cover all fifteen fields, so two instances are equal
 * only when every value matches.
 */
package com.evratia.cloud.studio.common.pojo;

import com.evratia.cloud.studio.api.user.space.desktop.ConnSSHInfo;
import com.evratia.cloud.studio.api.user.space.desktop.DorisConnInfo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * No Column annotations are given, so the persistence provider derives the column names from the
 * field names using its naming rules.
 */
@Entity
@Table(name = "user_spaces")
public class UserSpaceEntity {

    /**
     * The string id is the primary key and nothing here generates it, so callers must set it
     * before persisting.
     */
    @Id
    private String id;
    /**
     * address is the database host that getDorisConnInfo hands on.
     */
    private String address;
    /**
     * Primitive ports default to 0 when never set, so 0, not null, marks a missing value; jdbcPort
     * becomes the port in DorisConnInfo.
     */
    private int jdbcPort;
    /**
     * httpPort is carried into DorisConnInfo as its HTTP port.
     */
    private int httpPort;
    /**
     * warehouse, cluster and version are stored, compared and printed, but neither connection
     * builder uses them.
     */
    private String warehouse;
    private String cluster;
    private String version;
    /**
     * useSSH is a boxed Boolean, so it can be null as well as true or false; it goes to
     * ConnSSHInfo as it is.
     */
    private Boolean useSSH;
    private String sshHost;
    /**
     * sshPort is a boxed Integer, so an unset SSH port stays null rather than 0.
     */
    private Integer sshPort;
    private String sshUsername;
    /**
     * sshAuthMethod is a free string with no checks here; it is copied to ConnSSHInfo together
     * with the password, private key and passphrase fields below it.
     */
    private String sshAuthMethod;
    private String sshPassword;
    private String sshPrivateKey;
    private String sshPassphrase;

    /**
     * Builds a new ConnSSHInfo on each call by copying the eight SSH fields through its chained
     * setters; no field is checked or defaulted on the way.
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
     * Builds a new DorisConnInfo on each call from address, jdbcPort and httpPort, taking the user
     * and password from sshUsername and sshPassword. warehouse, cluster, version and the other SSH
     * fields are left out.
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
     * All-fields constructor whose arguments follow the field declaration order; most are Strings,
     * so the compiler will not catch two swapped neighbours.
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
     * No-argument constructor, which JPA requires in order to create instances when loading rows.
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

    /**
     * Can return null because useSSH is boxed; callers that unbox it to boolean must handle that
     * case.
     */
    public Boolean getUseSSH() {
        return useSSH;
    }

    public String getSshHost() {
        return sshHost;
    }

    /**
     * Returns null when no SSH port has been set.
     */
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
     * Setters return this so calls can be chained, for example new
     * UserSpaceEntity().setId(id).setAddress(host); every setter below follows the same pattern.
     */
    public UserSpaceEntity setId(String id) {
        this.id = id;
        return this;
    }

    public UserSpaceEntity setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * No range check is made, so any int, including 0 or a negative value, is stored.
     */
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

    /**
     * Accepts null, which equals and hashCode treat as a value distinct from false.
     */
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

    @Override
    public boolean equals(Object o) {
        // The same reference skips all field checks.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(o instanceof UserSpaceEntity)) {
            return false;
        }
        UserSpaceEntity other = (UserSpaceEntity) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality with a plain UserSpaceEntity and keep equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // The two primitive ports are compared with != before any object field.
        if (getJdbcPort() != other.getJdbcPort()) {
            return false;
        }
        if (getHttpPort() != other.getHttpPort()) {
            return false;
        }
        Object thisUseSSH = getUseSSH();
        Object otherUseSSH = other.getUseSSH();
        // Null-safe check used for every object field: two nulls are equal, null and non-null are
        // not, and otherwise the field's equals decides.
        if (thisUseSSH == null ? otherUseSSH != null : !thisUseSSH.equals(otherUseSSH)) {
            return false;
        }
        Object thisSshPort = getSshPort();
        Object otherSshPort = other.getSshPort();
        if (thisSshPort == null ? otherSshPort != null : !thisSshPort.equals(otherSshPort)) {
            return false;
        }
        Object thisId = getId();
        Object otherId = other.getId();
        // id is just one of the compared fields, so two instances with the same id but, for
        // example, different addresses are not equal.
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        Object thisAddress = getAddress();
        Object otherAddress = other.getAddress();
        if (thisAddress == null ? otherAddress != null : !thisAddress.equals(otherAddress)) {
            return false;
        }
        Object thisWarehouse = getWarehouse();
        Object otherWarehouse = other.getWarehouse();
        if (thisWarehouse == null ? otherWarehouse != null : !thisWarehouse.equals(otherWarehouse)) {
            return false;
        }
        Object thisCluster = getCluster();
        Object otherCluster = other.getCluster();
        if (thisCluster == null ? otherCluster != null : !thisCluster.equals(otherCluster)) {
            return false;
        }
        Object thisVersion = getVersion();
        Object otherVersion = other.getVersion();
        if (thisVersion == null ? otherVersion != null : !thisVersion.equals(otherVersion)) {
            return false;
        }
        Object thisSshHost = getSshHost();
        Object otherSshHost = other.getSshHost();
        if (thisSshHost == null ? otherSshHost != null : !thisSshHost.equals(otherSshHost)) {
            return false;
        }
        Object thisSshUsername = getSshUsername();
        Object otherSshUsername = other.getSshUsername();
        if (thisSshUsername == null ? otherSshUsername != null : !thisSshUsername.equals(otherSshUsername)) {
            return false;
        }
        Object thisSshAuthMethod = getSshAuthMethod();
        Object otherSshAuthMethod = other.getSshAuthMethod();
        if (thisSshAuthMethod == null ? otherSshAuthMethod != null : !thisSshAuthMethod.equals(otherSshAuthMethod)) {
            return false;
        }
        // Credentials are part of equality too, so changing a stored password makes the entity
        // unequal to its former copy.
        Object thisSshPassword = getSshPassword();
        Object otherSshPassword = other.getSshPassword();
        if (thisSshPassword == null ? otherSshPassword != null : !thisSshPassword.equals(otherSshPassword)) {
            return false;
        }
        Object thisSshPrivateKey = getSshPrivateKey();
        Object otherSshPrivateKey = other.getSshPrivateKey();
        if (thisSshPrivateKey == null ? otherSshPrivateKey != null : !thisSshPrivateKey.equals(otherSshPrivateKey)) {
            return false;
        }
        Object thisSshPassphrase = getSshPassphrase();
        Object otherSshPassphrase = other.getSshPassphrase();
        if (thisSshPassphrase == null ? otherSshPassphrase != null : !thisSshPassphrase.equals(otherSshPassphrase)) {
            return false;
        }
        // Reached only when all fifteen fields match.
        return true;
    }

    /**
     * Returns true for any UserSpaceEntity, including subclasses that do not override it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof UserSpaceEntity;
    }

    /**
     * Uses the same fifteen fields as equals, so equal instances always produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the next field's hash; for
        // example, jdbcPort 1 and httpPort 2 give 1*59+1 = 60, then 60*59+2 = 3542.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + getJdbcPort();
        result = result * PRIME + getHttpPort();
        Object useSSH = getUseSSH();
        // A null field adds the fixed value 43 instead of a hash.
        result = result * PRIME + (useSSH == null ? 43 : useSSH.hashCode());
        Object sshPort = getSshPort();
        result = result * PRIME + (sshPort == null ? 43 : sshPort.hashCode());
        Object id = getId();
        result = result * PRIME + (id == null ? 43 : id.hashCode());
        Object address = getAddress();
        result = result * PRIME + (address == null ? 43 : address.hashCode());
        Object warehouse = getWarehouse();
        result = result * PRIME + (warehouse == null ? 43 : warehouse.hashCode());
        Object cluster = getCluster();
        result = result * PRIME + (cluster == null ? 43 : cluster.hashCode());
        Object version = getVersion();
        result = result * PRIME + (version == null ? 43 : version.hashCode());
        Object sshHost = getSshHost();
        result = result * PRIME + (sshHost == null ? 43 : sshHost.hashCode());
        Object sshUsername = getSshUsername();
        result = result * PRIME + (sshUsername == null ? 43 : sshUsername.hashCode());
        Object sshAuthMethod = getSshAuthMethod();
        result = result * PRIME + (sshAuthMethod == null ? 43 : sshAuthMethod.hashCode());
        Object sshPassword = getSshPassword();
        result = result * PRIME + (sshPassword == null ? 43 : sshPassword.hashCode());
        Object sshPrivateKey = getSshPrivateKey();
        result = result * PRIME + (sshPrivateKey == null ? 43 : sshPrivateKey.hashCode());
        Object sshPassphrase = getSshPassphrase();
        result = result * PRIME + (sshPassphrase == null ? 43 : sshPassphrase.hashCode());
        // int arithmetic wraps on overflow. The hash depends on every mutable field, so an entity
        // changed while it sits in a hash-based set or map key can no longer be found there.
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; string concatenation prints null fields as the
        // word null.
        return "UserSpaceEntity(id=" + getId() + ", address=" + getAddress() + ", jdbcPort=" + getJdbcPort() + ", httpPort=" + getHttpPort() + ", warehouse=" + getWarehouse() + ", cluster=" + getCluster() + ", version=" + getVersion() + ", useSSH=" + getUseSSH() + ", sshHost=" + getSshHost() + ", sshPort=" + getSshPort() + ", sshUsername=" + getSshUsername() + ", sshAuthMethod=" + getSshAuthMethod() + ", sshPassword=" + getSshPassword() + ", sshPrivateKey=" + getSshPrivateKey() + ", sshPassphrase=" + getSshPassphrase() + ")";
    }
}
