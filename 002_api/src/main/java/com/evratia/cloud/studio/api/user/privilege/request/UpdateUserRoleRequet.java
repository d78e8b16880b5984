/*
 * Names a user and carries two role sets, old and new. Both sets start as empty HashSets, so a
 * caller that never sets them gets an empty set rather than null.
 */
package com.evratia.cloud.studio.api.user.privilege.request;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class UpdateUserRoleRequet implements Serializable {

    private String  name;

    private Set<String> oldRoles = Sets.newHashSet();

    private Set<String> newRoles = Sets.newHashSet();
}
