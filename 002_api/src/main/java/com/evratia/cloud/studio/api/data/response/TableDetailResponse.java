/*
 * Pairs a table's overview with its SQL, held as an untyped value.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class TableDetailResponse implements Serializable {

    private TableOverviewResponse baseInfo;
    private Object sql;
}
