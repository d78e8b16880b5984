/*
 * A JPA entity mapped to the query_history table, one row per executed SQL statement, with its
 * session, result status, timing, text, error and download and profile flags. Lombok generates the
 * accessors, chained setters that return this, both constructors, and equals and hashCode. The id
 * has no generation annotation, so callers must set it before saving. compatibleCalHasProfile
 * derives the profile fields for rows whose hasProfile was never stored.
 */
package com.evratia.cloud.studio.common.pojo;

import com.evratia.cloud.studio.common.constans.Constants;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询历史表
 **/
@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
@Entity
@Table(name = "query_history")
public class QueryHistoryEntity implements Serializable {

    /**
     * 主键ID
     */

    @Id
    private Long id;

    /**
     * 用户ID
     */

    private String userId;

    /**
     * session ID
     */

    private String sessionId;

    /**
     * 查询的ID
     */

    private String queryId;

    /**
     * 执行查询的数据库
     */

    private String sqlDatabase;


    /**
     * 查询执行结果
     */
    private Integer status;

    /**
     * An explicit hasProfile, including 0, is never overwritten. Otherwise a row counts as
     * profiled when either sessionId or queryId is non-empty. When both are empty, status must be
     * non-null because comparing it to 1 unboxes it.
     */
    public void compatibleCalHasProfile() {
        if (this.hasProfile != null) {
            return;
        }
        // history sql compatible cal
        if (StringUtils.isNotEmpty(this.sessionId) || StringUtils.isNotEmpty(this.queryId)){
            this.hasProfile = 1;
        } else {
            this.hasProfile = 0;
            // For example, with sessionId "", queryId null and status 1, the row gets hasProfile 0
            // and the reason NoProfile.UnSupportedSql. Any other status gives
            // NoProfile.SqlExecuteFail.
            this.noProfileReason = this.status == 1 ? Constants.NO_PROFILE_BY_UN_SUPPORTED_SQL : Constants.NO_PROFILE_BY_SQL_EXECUTE_FAIL;
        }
    }

    /**
     * 查询返回结果的行数
     */
    private Integer sqlRows;

    /**
     * 查询执行耗时
     */
    private String timeConsuming;

    /**
     * 执行查询的时间
     */
    private Date startTime;

    /**
     * 查询的SQL语句
     */
    @Column(columnDefinition = "TEXT")
    private String  sqlStatement;


    /**
     * SQL 备注
     */
    private String remark;


    /**
     * SQL 错误信息
     */
    @Column(columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * 仓库ID
     */
    private String warehouseId;

    /**
     * 集群ID
     */
    private String clusterId;

    private String type;

    /**
     * sql结果是否被下载过
     */
    private Integer hasDownloaded;

    /**
     * sql提交ID
     */
    private String submitId;

    /**
     * 是否有profile
     */
    private Integer hasProfile;

    /**
     * 没有 profile 的原因
     */
    private String noProfileReason;

    private static final long serialVersionUID = 1L;


}
