/*
 * Response carrying a set of resource tag strings, with Lombok accessors and constructors.
 */
package com.evratia.cloud.studio.api.user.privilege.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResourceTagResponse {
    private Set<String> resourceTags;

}
