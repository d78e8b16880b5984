/*
 * Serializable holder for a single ram user id; Lombok generates its accessors, equals, hashCode
 * and both constructors.
 */
package com.evratia.cloud.studio.api.integration.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BucketAclRamUserResponse implements Serializable {
    private String ramUserId;
}
