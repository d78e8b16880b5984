/*
 * Carries one SQL execution request in eleven fields: target catalog, cluster and database, the
 * statement, an output type that starts as "csv", a row limit, a key, preview and session-binding
 * flags, a submit id and an optional nested ExecSessionSqlRequest. Apart from getters and setters,
 * it defines only value equality, hashing and a text form, each over all eleven fields. No
 * validation or defaulting happens here beyond the field initializers, so callers decide which
 * fields must be present.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

public class SqlExecuteRequest implements Serializable {
    private String catalog;
    private String cluster;
    private String sqlDatabase;
    private String sqlStatement;
    /**
     * Starts as "csv" rather than null, so a request never given a type still compares and hashes
     * with "csv". Calling setType(null) replaces it with null, and that null takes part in equals
     * as its own value.
     */
    private String type = "csv";
    /**
     * Primitive, so an unset limit reads as 0 and cannot be told apart from an explicit 0.
     */
    private long limit;
    private String key;
    /**
     * Boxed Boolean, like bindSession: null, TRUE and FALSE are three distinct states for equals
     * and hashCode, so an unset flag does not equal false.
     */
    private Boolean preview;
    private String submitId;
    private Boolean bindSession;
    /**
     * This nested request is compared, hashed and printed through its own equals, hashCode and
     * toString; this class only holds the reference.
     */
    private ExecSessionSqlRequest compatReq;

    public String getCatalog() {
        return this.catalog;
    }

    public String getCluster() {
        return this.cluster;
    }

    public String getSqlDatabase() {
        return this.sqlDatabase;
    }

    public String getSqlStatement() {
        return this.sqlStatement;
    }

    public String getType() {
        return this.type;
    }

    public long getLimit() {
        return this.limit;
    }

    public String getKey() {
        return this.key;
    }

    public Boolean getPreview() {
        return this.preview;
    }

    public String getSubmitId() {
        return this.submitId;
    }

    public Boolean getBindSession() {
        return this.bindSession;
    }

    public ExecSessionSqlRequest getCompatReq() {
        return this.compatReq;
    }

    public void setCatalog(final String catalog) {
        this.catalog = catalog;
    }

    public void setCluster(final String cluster) {
        this.cluster = cluster;
    }

    public void setSqlDatabase(final String sqlDatabase) {
        this.sqlDatabase = sqlDatabase;
    }

    public void setSqlStatement(final String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setLimit(final long limit) {
        this.limit = limit;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setPreview(final Boolean preview) {
        this.preview = preview;
    }

    public void setSubmitId(final String submitId) {
        this.submitId = submitId;
    }

    public void setBindSession(final Boolean bindSession) {
        this.bindSession = bindSession;
    }

    public void setCompatReq(final ExecSessionSqlRequest compatReq) {
        this.compatReq = compatReq;
    }

    /**
     * Compares limit first as a primitive, then the two boxed flags, then the strings, then
     * compatReq, in the same order that hashCode folds them. Any mismatch returns false at once,
     * and a null field equals only a null field. Two requests built with no setter called are
     * equal, since both hold type "csv", limit 0 and nulls elsewhere.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SqlExecuteRequest)) {
            return false;
        }
        final SqlExecuteRequest other = (SqlExecuteRequest) o;
        // Letting the other side run canEqual keeps equals symmetric if a subclass narrows which
        // objects it accepts.
        if (!other.canEqual(this)) {
            return false;
        }
        // Compared with != because limit is a primitive long and has no null case.
        if (this.getLimit() != other.getLimit()) {
            return false;
        }
        final Object thisPreview = this.getPreview();
        final Object otherPreview = other.getPreview();
        previewEqual:
        {
            if (thisPreview == null) {
                if (otherPreview == null) {
                    break previewEqual;
                }
            } else if (thisPreview.equals(otherPreview)) {
                break previewEqual;
            }
            return false;
        }
        final Object thisBindSession = this.getBindSession();
        final Object otherBindSession = other.getBindSession();
        bindSessionEqual:
        {
            if (thisBindSession == null) {
                if (otherBindSession == null) {
                    break bindSessionEqual;
                }
            } else if (thisBindSession.equals(otherBindSession)) {
                break bindSessionEqual;
            }
            return false;
        }
        final Object thisCatalog = this.getCatalog();
        final Object otherCatalog = other.getCatalog();
        catalogEqual:
        {
            if (thisCatalog == null) {
                if (otherCatalog == null) {
                    break catalogEqual;
                }
            } else if (thisCatalog.equals(otherCatalog)) {
                break catalogEqual;
            }
            return false;
        }
        final Object thisCluster = this.getCluster();
        final Object otherCluster = other.getCluster();
        clusterEqual:
        {
            if (thisCluster == null) {
                if (otherCluster == null) {
                    break clusterEqual;
                }
            } else if (thisCluster.equals(otherCluster)) {
                break clusterEqual;
            }
            return false;
        }
        final Object thisSqlDatabase = this.getSqlDatabase();
        final Object otherSqlDatabase = other.getSqlDatabase();
        sqlDatabaseEqual:
        {
            if (thisSqlDatabase == null) {
                if (otherSqlDatabase == null) {
                    break sqlDatabaseEqual;
                }
            } else if (thisSqlDatabase.equals(otherSqlDatabase)) {
                break sqlDatabaseEqual;
            }
            return false;
        }
        final Object thisSqlStatement = this.getSqlStatement();
        final Object otherSqlStatement = other.getSqlStatement();
        sqlStatementEqual:
        {
            if (thisSqlStatement == null) {
                if (otherSqlStatement == null) {
                    break sqlStatementEqual;
                }
            } else if (thisSqlStatement.equals(otherSqlStatement)) {
                break sqlStatementEqual;
            }
            return false;
        }
        final Object thisType = this.getType();
        final Object otherType = other.getType();
        typeEqual:
        {
            if (thisType == null) {
                if (otherType == null) {
                    break typeEqual;
                }
            } else if (thisType.equals(otherType)) {
                break typeEqual;
            }
            return false;
        }
        final Object thisKey = this.getKey();
        final Object otherKey = other.getKey();
        keyEqual:
        {
            if (thisKey == null) {
                if (otherKey == null) {
                    break keyEqual;
                }
            } else if (thisKey.equals(otherKey)) {
                break keyEqual;
            }
            return false;
        }
        final Object thisSubmitId = this.getSubmitId();
        final Object otherSubmitId = other.getSubmitId();
        submitIdEqual:
        {
            if (thisSubmitId == null) {
                if (otherSubmitId == null) {
                    break submitIdEqual;
                }
            } else if (thisSubmitId.equals(otherSubmitId)) {
                break submitIdEqual;
            }
            return false;
        }
        final Object thisCompatReq = this.getCompatReq();
        final Object otherCompatReq = other.getCompatReq();
        // compatReq comes last, so its equals runs only after every other field has matched. When
        // it is null on both sides, the method ends in true.
        if (thisCompatReq == null) {
            if (otherCompatReq == null) {
                return true;
            }
        } else if (thisCompatReq.equals(otherCompatReq)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SqlExecuteRequest;
    }

    /**
     * Uses the same eleven fields as equals, so equal requests share a hash. A null object adds
     * 43, and a set flag adds Boolean's own hash, 1231 for true or 1237 for false.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long limit = this.getLimit();
        // Folds the 64-bit limit into 32 bits by XOR of its two halves; the shift binds tighter
        // than ^. A limit of 5 gives 0^5=5. A limit of -1 gives 0xFFFFFFFF ^ -1, whose low 32 bits
        // are 0, so it adds 0 just as a limit of 0 does.
        result = result * PRIME + (int) (limit >>> 32 ^ limit);
        final Object preview = this.getPreview();
        result = result * PRIME + (preview == null ? 43 : preview.hashCode());
        final Object bindSession = this.getBindSession();
        result = result * PRIME + (bindSession == null ? 43 : bindSession.hashCode());
        final Object catalog = this.getCatalog();
        result = result * PRIME + (catalog == null ? 43 : catalog.hashCode());
        final Object cluster = this.getCluster();
        result = result * PRIME + (cluster == null ? 43 : cluster.hashCode());
        final Object sqlDatabase = this.getSqlDatabase();
        result = result * PRIME + (sqlDatabase == null ? 43 : sqlDatabase.hashCode());
        final Object sqlStatement = this.getSqlStatement();
        result = result * PRIME + (sqlStatement == null ? 43 : sqlStatement.hashCode());
        final Object type = this.getType();
        result = result * PRIME + (type == null ? 43 : type.hashCode());
        final Object key = this.getKey();
        result = result * PRIME + (key == null ? 43 : key.hashCode());
        final Object submitId = this.getSubmitId();
        result = result * PRIME + (submitId == null ? 43 : submitId.hashCode());
        final Object compatReq = this.getCompatReq();
        result = result * PRIME + (compatReq == null ? 43 : compatReq.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter, with limit as a decimal number and compatReq through
     * its own toString.
     */
    @Override
    public String toString() {
        return "SqlExecuteRequest(catalog=" + this.getCatalog() + ", cluster=" + this.getCluster() + ", sqlDatabase="
                + this.getSqlDatabase() + ", sqlStatement=" + this.getSqlStatement() + ", type=" + this.getType()
                + ", limit=" + this.getLimit() + ", key=" + this.getKey() + ", preview=" + this.getPreview()
                + ", submitId=" + this.getSubmitId() + ", bindSession=" + this.getBindSession() + ", compatReq="
                + this.getCompatReq() + ")";
    }
}
