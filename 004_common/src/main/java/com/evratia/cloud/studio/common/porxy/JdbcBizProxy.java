/*
 * Declares checks run on an open JdbcOpConnection: whether its current user has admin privilege
 * and whether an internal table exists.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.JdbcOpConnection;

public interface JdbcBizProxy {
    /**
     * 判断当前用户是否有管理员权限
     */
    boolean isCurUserHasAdminPriv(JdbcOpConnection conn) throws Exception;

    /**
     * 判断某张表是否存在
     */
    boolean existsInternalTable(JdbcOpConnection conn, String db, String table) throws Exception;
}
