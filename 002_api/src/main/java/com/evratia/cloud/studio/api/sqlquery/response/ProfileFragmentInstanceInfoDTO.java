/*
 * One fragment instance from a query profile: its id, host and time, all as strings.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProfileFragmentInstanceInfoDTO implements Serializable {

    private String instanceId;
    private String host;
    private String time;
}
