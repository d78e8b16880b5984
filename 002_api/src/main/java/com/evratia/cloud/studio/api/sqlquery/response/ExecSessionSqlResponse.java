/*
 * Holds the outcome of running one SQL statement in fourteen fields: a success flag and error
 * message, column metadata, rows as lists of values, counters and timing, two optional flags, the
 * SQL actually run, and several identifiers. Every setter returns this, so a response can be
 * filled in one chained expression and then read through plain getters. equals, hashCode and
 * toString all cover every field in the same order, and compare the two lists element by element
 * through List.equals.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import java.io.Serializable;
import java.util.List;

public class ExecSessionSqlResponse implements Serializable {
    /**
     * Primitive, so a response reads as failed (false) until setSuccess(true) is called. Every
     * other field is an object that stays null until it is set.
     */
    private boolean success;
    private String errMsg;
    /**
     * Equality and hashing of the columns go through List.equals and List.hashCode, which in turn
     * rely on each SqlColumnInfoDTO's own methods.
     */
    private List<SqlColumnInfoDTO> columns;
    /**
     * Both the outer and inner lists are compared in order, so the same rows in a different order
     * make two responses unequal.
     */
    private List<List<Object>> datas;
    /**
     * Boxed like the other counters, so null (not set) differs from 0 in equals and hashCode.
     * Nothing in this class ties it to the size of datas.
     */
    private Integer rowCount;
    private Long execCostMs;
    private Boolean isSelectSql;
    private Boolean hasExecResult;
    private Integer affectedRows;
    private String actualSql;
    private String execId;
    private String traceId;
    private String queryId;
    private String submitId;

    public boolean isSuccess() {
        return this.success;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public List<SqlColumnInfoDTO> getColumns() {
        return this.columns;
    }

    public List<List<Object>> getDatas() {
        return this.datas;
    }

    public Integer getRowCount() {
        return this.rowCount;
    }

    public Long getExecCostMs() {
        return this.execCostMs;
    }

    public Boolean getIsSelectSql() {
        return this.isSelectSql;
    }

    public Boolean getHasExecResult() {
        return this.hasExecResult;
    }

    public Integer getAffectedRows() {
        return this.affectedRows;
    }

    public String getActualSql() {
        return this.actualSql;
    }

    public String getExecId() {
        return this.execId;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public String getQueryId() {
        return this.queryId;
    }

    public String getSubmitId() {
        return this.submitId;
    }

    /**
     * Each setter stores the value as given and returns this, so a chain such as new
     * ExecSessionSqlResponse().setSuccess(true).setRowCount(2) builds a response in one
     * expression.
     */
    public ExecSessionSqlResponse setSuccess(final boolean success) {
        this.success = success;
        return this;
    }

    public ExecSessionSqlResponse setErrMsg(final String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    /**
     * The list reference is kept, not copied. Later changes to the caller's list therefore show up
     * in this response, and in its equals and hashCode.
     */
    public ExecSessionSqlResponse setColumns(final List<SqlColumnInfoDTO> columns) {
        this.columns = columns;
        return this;
    }

    public ExecSessionSqlResponse setDatas(final List<List<Object>> datas) {
        this.datas = datas;
        return this;
    }

    public ExecSessionSqlResponse setRowCount(final Integer rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public ExecSessionSqlResponse setExecCostMs(final Long execCostMs) {
        this.execCostMs = execCostMs;
        return this;
    }

    public ExecSessionSqlResponse setIsSelectSql(final Boolean isSelectSql) {
        this.isSelectSql = isSelectSql;
        return this;
    }

    public ExecSessionSqlResponse setHasExecResult(final Boolean hasExecResult) {
        this.hasExecResult = hasExecResult;
        return this;
    }

    public ExecSessionSqlResponse setAffectedRows(final Integer affectedRows) {
        this.affectedRows = affectedRows;
        return this;
    }

    public ExecSessionSqlResponse setActualSql(final String actualSql) {
        this.actualSql = actualSql;
        return this;
    }

    public ExecSessionSqlResponse setExecId(final String execId) {
        this.execId = execId;
        return this;
    }

    public ExecSessionSqlResponse setTraceId(final String traceId) {
        this.traceId = traceId;
        return this;
    }

    public ExecSessionSqlResponse setQueryId(final String queryId) {
        this.queryId = queryId;
        return this;
    }

    public ExecSessionSqlResponse setSubmitId(final String submitId) {
        this.submitId = submitId;
        return this;
    }

    /**
     * Checks the primitive success first, then the boxed counters and flags, then errMsg, the two
     * lists, actualSql and the identifiers. It returns false at the first mismatch, and a null
     * field equals only a null field.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExecSessionSqlResponse)) {
            return false;
        }
        final ExecSessionSqlResponse other = (ExecSessionSqlResponse) o;
        // Running canEqual on the other object keeps equals symmetric when a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.isSuccess() != other.isSuccess()) {
            return false;
        }
        final Object thisRowCount = this.getRowCount();
        final Object otherRowCount = other.getRowCount();
        rowCountEqual:
        {
            if (thisRowCount == null) {
                if (otherRowCount == null) {
                    break rowCountEqual;
                }
            } else if (thisRowCount.equals(otherRowCount)) {
                break rowCountEqual;
            }
            return false;
        }
        final Object thisExecCostMs = this.getExecCostMs();
        final Object otherExecCostMs = other.getExecCostMs();
        execCostMsEqual:
        {
            if (thisExecCostMs == null) {
                if (otherExecCostMs == null) {
                    break execCostMsEqual;
                }
            } else if (thisExecCostMs.equals(otherExecCostMs)) {
                break execCostMsEqual;
            }
            return false;
        }
        final Object thisIsSelectSql = this.getIsSelectSql();
        final Object otherIsSelectSql = other.getIsSelectSql();
        isSelectSqlEqual:
        {
            if (thisIsSelectSql == null) {
                if (otherIsSelectSql == null) {
                    break isSelectSqlEqual;
                }
            } else if (thisIsSelectSql.equals(otherIsSelectSql)) {
                break isSelectSqlEqual;
            }
            return false;
        }
        final Object thisHasExecResult = this.getHasExecResult();
        final Object otherHasExecResult = other.getHasExecResult();
        hasExecResultEqual:
        {
            if (thisHasExecResult == null) {
                if (otherHasExecResult == null) {
                    break hasExecResultEqual;
                }
            } else if (thisHasExecResult.equals(otherHasExecResult)) {
                break hasExecResultEqual;
            }
            return false;
        }
        final Object thisAffectedRows = this.getAffectedRows();
        final Object otherAffectedRows = other.getAffectedRows();
        affectedRowsEqual:
        {
            if (thisAffectedRows == null) {
                if (otherAffectedRows == null) {
                    break affectedRowsEqual;
                }
            } else if (thisAffectedRows.equals(otherAffectedRows)) {
                break affectedRowsEqual;
            }
            return false;
        }
        final Object thisErrMsg = this.getErrMsg();
        final Object otherErrMsg = other.getErrMsg();
        errMsgEqual:
        {
            if (thisErrMsg == null) {
                if (otherErrMsg == null) {
                    break errMsgEqual;
                }
            } else if (thisErrMsg.equals(otherErrMsg)) {
                break errMsgEqual;
            }
            return false;
        }
        final Object thisColumns = this.getColumns();
        final Object otherColumns = other.getColumns();
        columnsEqual:
        {
            if (thisColumns == null) {
                if (otherColumns == null) {
                    break columnsEqual;
                }
            } else if (thisColumns.equals(otherColumns)) {
                break columnsEqual;
            }
            return false;
        }
        // Comparing datas walks every row and every value in it, so the cost of this step grows
        // with the size of the result.
        final Object thisDatas = this.getDatas();
        final Object otherDatas = other.getDatas();
        datasEqual:
        {
            if (thisDatas == null) {
                if (otherDatas == null) {
                    break datasEqual;
                }
            } else if (thisDatas.equals(otherDatas)) {
                break datasEqual;
            }
            return false;
        }
        final Object thisActualSql = this.getActualSql();
        final Object otherActualSql = other.getActualSql();
        actualSqlEqual:
        {
            if (thisActualSql == null) {
                if (otherActualSql == null) {
                    break actualSqlEqual;
                }
            } else if (thisActualSql.equals(otherActualSql)) {
                break actualSqlEqual;
            }
            return false;
        }
        final Object thisExecId = this.getExecId();
        final Object otherExecId = other.getExecId();
        execIdEqual:
        {
            if (thisExecId == null) {
                if (otherExecId == null) {
                    break execIdEqual;
                }
            } else if (thisExecId.equals(otherExecId)) {
                break execIdEqual;
            }
            return false;
        }
        final Object thisTraceId = this.getTraceId();
        final Object otherTraceId = other.getTraceId();
        traceIdEqual:
        {
            if (thisTraceId == null) {
                if (otherTraceId == null) {
                    break traceIdEqual;
                }
            } else if (thisTraceId.equals(otherTraceId)) {
                break traceIdEqual;
            }
            return false;
        }
        final Object thisQueryId = this.getQueryId();
        final Object otherQueryId = other.getQueryId();
        queryIdEqual:
        {
            if (thisQueryId == null) {
                if (otherQueryId == null) {
                    break queryIdEqual;
                }
            } else if (thisQueryId.equals(otherQueryId)) {
                break queryIdEqual;
            }
            return false;
        }
        final Object thisSubmitId = this.getSubmitId();
        final Object otherSubmitId = other.getSubmitId();
        // submitId is the last field checked; a match here, or null on both sides, means all
        // fourteen fields are equal.
        if (thisSubmitId == null) {
            if (otherSubmitId == null) {
                return true;
            }
        } else if (thisSubmitId.equals(otherSubmitId)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ExecSessionSqlResponse;
    }

    /**
     * Uses the same fourteen fields as equals, so equal responses hash alike. The hash is
     * recomputed from the lists on each call, so a response whose lists change while it is a
     * HashMap key or HashSet member will no longer be found there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // success adds 79 when true and 97 when false, while the boxed flags below add
        // Boolean.hashCode (1231 or 1237), or 43 when null. With success true, the first step
        // gives 1*59+79=138.
        result = result * PRIME + (this.isSuccess() ? 79 : 97);
        final Object rowCount = this.getRowCount();
        result = result * PRIME + (rowCount == null ? 43 : rowCount.hashCode());
        final Object execCostMs = this.getExecCostMs();
        result = result * PRIME + (execCostMs == null ? 43 : execCostMs.hashCode());
        final Object isSelectSql = this.getIsSelectSql();
        result = result * PRIME + (isSelectSql == null ? 43 : isSelectSql.hashCode());
        final Object hasExecResult = this.getHasExecResult();
        result = result * PRIME + (hasExecResult == null ? 43 : hasExecResult.hashCode());
        final Object affectedRows = this.getAffectedRows();
        result = result * PRIME + (affectedRows == null ? 43 : affectedRows.hashCode());
        final Object errMsg = this.getErrMsg();
        result = result * PRIME + (errMsg == null ? 43 : errMsg.hashCode());
        final Object columns = this.getColumns();
        result = result * PRIME + (columns == null ? 43 : columns.hashCode());
        final Object datas = this.getDatas();
        result = result * PRIME + (datas == null ? 43 : datas.hashCode());
        final Object actualSql = this.getActualSql();
        result = result * PRIME + (actualSql == null ? 43 : actualSql.hashCode());
        final Object execId = this.getExecId();
        result = result * PRIME + (execId == null ? 43 : execId.hashCode());
        final Object traceId = this.getTraceId();
        result = result * PRIME + (traceId == null ? 43 : traceId.hashCode());
        final Object queryId = this.getQueryId();
        result = result * PRIME + (queryId == null ? 43 : queryId.hashCode());
        final Object submitId = this.getSubmitId();
        result = result * PRIME + (submitId == null ? 43 : submitId.hashCode());
        return result;
    }

    /**
     * Prints every field, including all rows of datas and the full actualSql, so the string grows
     * with the size of the result.
     */
    @Override
    public String toString() {
        return "ExecSessionSqlResponse(success=" + this.isSuccess() + ", errMsg=" + this.getErrMsg() + ", columns="
                + this.getColumns() + ", datas=" + this.getDatas() + ", rowCount=" + this.getRowCount()
                + ", execCostMs=" + this.getExecCostMs() + ", isSelectSql=" + this.getIsSelectSql()
                + ", hasExecResult=" + this.getHasExecResult() + ", affectedRows=" + this.getAffectedRows()
                + ", actualSql=" + this.getActualSql() + ", execId=" + this.getExecId() + ", traceId="
                + this.getTraceId() + ", queryId=" + this.getQueryId() + ", submitId=" + this.getSubmitId() + ")";
    }
}
