package com.evratia.cloud.studio.common.pojo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Login session of a cloud user space user, keyed by UserSpaceUserKey.toString().
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "user_spaces_session")
public class UserSpaceSessionEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not generated: the id must be set before saving, and may be at most 512 characters long.
     */
    @Id
    @Column(length = 512)
    private String id;

    private String userSpaceId;

    private String passwd;

    private Date createTime;

    /**
     * FE address and ports; names and types match ConnectionKey for BeanUtils.copyProperties.
     */
    private String address;

    /**
     * Primitive ints are 0 on a new entity, and a null column cannot be loaded into them.
     */
    private int jdbcPort;

    private int httpPort;

    private String name;

    private String version;

    private String endpoint;

    private String externalEndpoint;

    private String provider;

    private String region;

    /**
     * JSON text of SelectdbCloudAccountInfo.
     */
    @Column(length = 2048)
    private String iamPrimaryAccount;

    /**
     * JSON text of SelectdbWarehosueRamUserInfo.
     */
    @Column(length = 2048)
    private String ramUser;
}
