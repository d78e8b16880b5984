/*
 * Describes one request to download the result of a SQL statement: a catalog, database, cluster,
 * statement text, submit id and output type. validParams checks the required fields and the output
 * format before use. genCreateSqlSessionRequest copies the connection fields into a new
 * CreateSqlSessionRequest under a session id supplied by the caller. The remaining methods give
 * plain bean access and value equality, so two requests holding the same six values compare and
 * hash as equal.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * All six fields are Strings that stay null until a setter runs. validParams requires only catalog
 * and sqlStatement, so sqlDatabase, cluster, submitId and type may stay null on a valid request.
 */
public class SqlExecuteDownloadRequest implements Serializable {
    private String catalog;
    private String sqlDatabase;
    private String cluster;
    private String sqlStatement;
    private String submitId;
    /**
     * A null or empty value means no format was chosen and still passes validation. Otherwise only
     * "csv" is accepted, in any letter case, so "CSV" passes and "xlsx" is rejected.
     */
    private String type;

    /**
     * The checks run in a fixed order and the first failure is thrown. A request missing both
     * catalog and sqlStatement therefore reports "catalog is empty". StringUtils.isEmpty treats
     * only null and "" as empty, so a statement of a single space passes.
     */
    public void validParams() throws Exception {
        if (StringUtils.isEmpty(catalog)) {
            throw new IllegalArgumentException("catalog is empty");
        }
        if (StringUtils.isNotEmpty(type) && !type.equalsIgnoreCase("csv")) {
            throw new IllegalArgumentException("download type is not support, only support csv");
        }

        if (StringUtils.isEmpty(sqlStatement)) {
            throw new IllegalArgumentException("sqlStatement is empty");
        }
    }

    /**
     * Builds a new session request from the caller's sessionId plus this request's catalog,
     * sqlDatabase (set as database), cluster and submitId. The sqlStatement and type fields are
     * not copied. Nothing is validated here, so null fields pass through unchanged.
     */
    public CreateSqlSessionRequest genCreateSqlSessionRequest(String sessionId) {
        CreateSqlSessionRequest req = new CreateSqlSessionRequest();
        req.setSessionId(sessionId);
        req.setCatalog(this.catalog);
        req.setDatabase(this.sqlDatabase);
        req.setCluster(this.cluster);
        req.setSubmitId(this.submitId);
        return req;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSqlDatabase() {
        return this.sqlDatabase;
    }

    public String getCluster() {
        return this.cluster;
    }

    public String getSqlStatement() {
        return this.sqlStatement;
    }

    public String getSubmitId() {
        return this.submitId;
    }

    public String getType() {
        return this.type;
    }

    public void setCatalog(final String catalog) {
        this.catalog = catalog;
    }

    public void setSqlDatabase(final String sqlDatabase) {
        this.sqlDatabase = sqlDatabase;
    }

    public void setCluster(final String cluster) {
        this.cluster = cluster;
    }

    public void setSqlStatement(final String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public void setSubmitId(final String submitId) {
        this.submitId = submitId;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Compares all six fields in declaration order. Each labeled block breaks out when the pair
     * matches, meaning both are null or equals holds, and returns false otherwise. The last field,
     * type, returns the result directly.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SqlExecuteDownloadRequest)) {
            return false;
        }
        final SqlExecuteDownloadRequest other = (SqlExecuteDownloadRequest) o;
        // Asking the other object's canEqual lets a subclass that overrides canEqual refuse to
        // equal a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) {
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
        final Object thisType = this.getType();
        final Object otherType = other.getType();
        if (thisType == null) {
            if (otherType == null) {
                return true;
            }
        } else if (thisType.equals(otherType)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SqlExecuteDownloadRequest;
    }

    /**
     * Folds the same six fields as equals, so equal requests hash alike. A null field adds 43:
     * with catalog and sqlDatabase both null, the first two steps give 1*59+43=102 and then
     * 102*59+43=6061. Later steps may overflow int, which only wraps the value.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object catalog = this.getCatalog();
        result = result * PRIME + (catalog == null ? 43 : catalog.hashCode());
        final Object sqlDatabase = this.getSqlDatabase();
        result = result * PRIME + (sqlDatabase == null ? 43 : sqlDatabase.hashCode());
        final Object cluster = this.getCluster();
        result = result * PRIME + (cluster == null ? 43 : cluster.hashCode());
        final Object sqlStatement = this.getSqlStatement();
        result = result * PRIME + (sqlStatement == null ? 43 : sqlStatement.hashCode());
        final Object submitId = this.getSubmitId();
        result = result * PRIME + (submitId == null ? 43 : submitId.hashCode());
        final Object type = this.getType();
        result = result * PRIME + (type == null ? 43 : type.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter, including the full SQL text.
     */
    @Override
    public String toString() {
        return "SqlExecuteDownloadRequest(catalog=" + this.getCatalog() + ", sqlDatabase=" + this.getSqlDatabase()
                + ", cluster=" + this.getCluster() + ", sqlStatement=" + this.getSqlStatement() + ", submitId="
                + this.getSubmitId() + ", type=" + this.getType() + ")";
    }
}
