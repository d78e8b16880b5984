/*
 * Carries one keyword search result naming a catalog, database, table and table type. Lombok
 * generates accessors, chained setters, an all-fields constructor, an empty constructor and
 * toString. A hand-written copy constructor, equals and hashCode sit beside them, and all of these
 * use the same four fields.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 关键字搜索返回信息
 */
@NoArgsConstructor
@Data
@Accessors(chain = true)
@ToString
@AllArgsConstructor
public class SearchResponse implements Serializable {

    /**
     * Copies the four values through the source's getters, so a null source throws
     * NullPointerException; the new object then equals the source.
     */
    public SearchResponse(SearchResponse response) {
        this.catalog = response.getCatalog();
        this.db = response.getDb();
        this.table = response.getTable();
        this.tableType = response.getTableType();
    }

    private String catalog;

    private String db;

    private String table;

    private String tableType;

    /**
     * Sums the non-null field hashes, counting null as 0, so the hash agrees with equals, which
     * compares exactly these fields.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        hashcode += catalog != null ? catalog.hashCode() : 0;
        hashcode += db != null ? db.hashCode() : 0;
        hashcode += table != null ? table.hashCode() : 0;
        hashcode += tableType != null ? tableType.hashCode() : 0;
        return hashcode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (null == other) return false;
        // Only a SearchResponse or a subclass can match. Each field must be null on both sides or
        // equal by String.equals.
        if (other instanceof SearchResponse) {
            SearchResponse otherObj = (SearchResponse) other;
            if (catalog != null) {
                if (!catalog.equals(otherObj.getCatalog())) {
                    return false;
                }
            } else {
                if (null != otherObj.getCatalog())
                    return false;
            }
            if (db != null) {
                if (!db.equals(otherObj.getDb())) {
                    return false;
                }
            } else {
                if (null != otherObj.getDb())
                    return false;
            }
            // Tests through the getter but compares the field; with the generated getter, both
            // give the same value.
            if (getTable() != null) {
                if (!table.equals(otherObj.getTable())) {
                    return false;
                }
            } else {
                if (null != otherObj.getTable())
                    return false;
            }
            if (getTableType() != null) {
                if (!tableType.equals(otherObj.getTableType())) {
                    return false;
                }
            } else {
                if (null != otherObj.getTableType())
                    return false;
            }
            return true;
        }
        return false;
    }
}
