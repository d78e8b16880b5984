/*
 * Wraps a list of profile fragment instance entries; Lombok supplies accessors, equality and
 * toString.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class GetProfileFragmentInstancesResponse implements Serializable {
    private List<ProfileFragmentInstanceInfoDTO> instances;
}
