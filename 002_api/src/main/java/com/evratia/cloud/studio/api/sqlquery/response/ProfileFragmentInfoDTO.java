/*
 * One profile fragment with its time text, ID and instance IDs; the set keeps each ID once.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
public class ProfileFragmentInfoDTO implements Serializable {
    private String time;
    private String fragmentId;
    private Set<String> instanceIds;
}
