package com.evratia.cloud.studio.common.pojo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Comment on a user or role (told apart by type) of a cluster.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "user_role_comment")
public class UserRoleCommentEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert; it is null until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String clusterId;

    private String name;

    /**
     * 0 for a user, 1 for a role.
     */
    private Integer type;

    private String comment;
}
