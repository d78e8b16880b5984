/*
 * Wraps a list of profile fragment entries, each naming the instance IDs it covers.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class GetProfileFragmentsResponse implements Serializable {
    private List<ProfileFragmentInfoDTO> fragmentInfos;
}
