/*
 * Identifies one user within one user space; Lombok-generated equals and hashCode over all three
 * fields let it serve as a map key.
 */
package com.evratia.cloud.studio.common.connect;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserSpaceUserKey {
    private String userSpaceId;
    private String userName;
    private String identify;
}
