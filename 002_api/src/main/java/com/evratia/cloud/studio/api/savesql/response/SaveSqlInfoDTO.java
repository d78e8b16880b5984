/*
 * One saved or test SQL entry: AddSaveSqlResponse's fields plus type and order, with order alone
 * deciding sort position.
 */
package com.evratia.cloud.studio.api.savesql.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Filled from SaveSqlEntity or TestQuerySqlEntity by property name; sorts by order. */
@Data
@NoArgsConstructor
public class SaveSqlInfoDTO implements Serializable, Comparable<SaveSqlInfoDTO> {

    private Long id;
    private String userName;
    private String warehouseId;
    private String clusterId;
    private String type;
    private String saveName;
    private String folder;
    private String catalog;
    private String sqlDatabase;
    private String sqlStatement;
    private String description;
    private String execId;
    private String key;
    private Date createTime;
    private Date updateTime;
    /**
     * Primitive int, so an entry never given an order sorts as 0.
     */
    private int order;

    @Override
    public int compareTo(SaveSqlInfoDTO other) {
        // Integer.compare avoids the overflow that subtraction could give; order 3 against 5
        // returns a negative value, so 3 sorts first. Only order is compared while Lombok's equals
        // checks every field, so two entries can compare as 0 without being equal.
        return Integer.compare(this.order, other.order);
    }
}
