/*
 * Identifies a table or view by catalog, database and name for privilege grants. checkIllegal
 * validates the key, toPrivilegeString renders it as a backquoted dotted path, and dbKeyGet and
 * catalogKeyGet derive the enclosing keys. equals and hashCode are written by hand over all four
 * fields, so Lombok's @Data does not generate them. Because of this, keys with equal fields act as
 * the same entry in hash sets and maps.
 */
package com.evratia.cloud.studio.api.user.privilege;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TableKey implements Serializable {

    private String catalog;

    private String db;

    private String table;

    private String view;

    /**
     * Leaves view null. With chained setters, a view key can be built as new TableKey(c, d,
     * null).setView(v).
     */
    public TableKey(String catalog, String db, String table) {
        this.catalog = catalog;
        this.db = db;
        this.table = table;
    }

    public void checkIllegal() throws Exception {
        // The catalog may be empty. The key needs a database plus either a table or a view name.
        if (StringUtils.isEmpty(db) || (StringUtils.isEmpty(table) && StringUtils.isEmpty(view))) {
            throw new Exception("the database or table name is empty.");
        }
    }

    /**
     * Builds a new key from this key's catalog and db on each call.
     */
    public DbKey dbKeyGet() {
        return new DbKey(catalog, db);
    }

    public CatalogKey catalogKeyGet() {
        return new CatalogKey(catalog);
    }

    /**
     * With catalog c, db d and table t, the result is `c`.`d`.`t`. Only a null catalog drops the
     * first segment, giving `d`.`t`. A non-empty table is used in preference to view.
     */
    public String toPrivilegeString() {
        StringBuffer buffer = new StringBuffer();
        if (null != catalog) {
            buffer.append("`");
            buffer.append(catalog);
            buffer.append("`");
            buffer.append(".");
        }
        buffer.append("`");
        buffer.append(this.db);
        buffer.append("`");
        buffer.append(".");
        buffer.append("`");
        if (StringUtils.isNotEmpty(this.table)) {
            buffer.append(this.table);
        } else {
            buffer.append(this.view);
        }
        buffer.append("`");
        return buffer.toString();
    }

    /**
     * Sums the catalog, db, table and view hashes, skipping nulls, matching equals so equal keys
     * hash alike.
     */
    public int hashCode() {
        // Addition ignores field order, so catalog a with db b hashes the same as catalog b with
        // db a. equals still tells the two keys apart.
        int hashCode = 0;
        if (null != catalog) {
            hashCode += catalog.hashCode();
        }
        if (null != db) {
            hashCode += db.hashCode();
        }
        if (null != table) {
            hashCode += table.hashCode();
        }
        if (null != view) {
            hashCode += view.hashCode();
        }
        return hashCode;
    }

    /**
     * Compares catalog, db, table and view with null-safe equality.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (null == other) {
            return false;
        }
        if (other instanceof TableKey) {
            TableKey otherKey = (TableKey) other;
            if (null != catalog) {
                if (!catalog.equals(otherKey.getCatalog())) {
                    return false;
                }
            } else if (null != otherKey.getCatalog()) {
                return false;
            }
            if (null != db) {
                if (!db.equals(otherKey.getDb())) {
                    return false;
                }
            } else if (null != otherKey.getDb()) {
                return false;
            }
            if (null != table) {
                if (!table.equals(otherKey.getTable())) {
                    return false;
                }
            } else if (null != otherKey.getTable()) {
                return false;
            }
            if (null != view) {
                if (!view.equals(otherKey.getView())) {
                    return false;
                }
            } else if (null != otherKey.getView()) {
                return false;
            }
            return true;
        }
        return false;
    }
}
