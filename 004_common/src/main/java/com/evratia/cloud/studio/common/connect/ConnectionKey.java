/*
 * Describes one connection target: address, ports, user, identity, warehouse name, version and
 * three account objects. Lombok generates getters, chaining setters that return this, toString,
 * and equals and hashCode over all ten fields. Two keys built from equal values therefore compare
 * equal and hash alike.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.common.porxy.model.SelectdbCloudAccountInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbObjectInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbWarehosueRamUserInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class ConnectionKey {
    private String address;
    private int jdbcPort;
    private int httpPort;
    private String userName;
    private String identify;
    private String warehouseName;
    private String version;

    private SelectdbObjectInfo objectInfo;
    private SelectdbWarehosueRamUserInfo ramUser;
    private SelectdbCloudAccountInfo iamUser;
}
