/*
 * Holds the string codes used as message return keys. Each value is a shared prefix followed by a
 * five-digit number whose last four digits match the number in its comment, and the leading digit
 * groups related outcomes.
 */
package com.evratia.cloud.studio.common.rest;

/**
 * The class has only static constants and no state. All eleven values differ, so callers can
 * compare codes by string equality.
 */
public class MessageReturnKey {

    /** 1001 退出成功 */
    public static final String LOGOUT_SUCCESS = "BPMANAGE01001";

    /** 1002 登陆成功 */
    public static final String LOGIN_SUCCESS = "BPMANAGE01002";

    /** 2001 数据库名重复 */
    public static final String DATABASE_DUPLICATE = "BPMANAGE02001";

    /** 2004 Stage 名称已存在 */
    public static final String STAGE_ALREADY_EXIST = "BPMANAGE02004";

    /** 2002 Hive 元数据连接失败 */
    public static final String HIVE_METASTORE_CONNECTION_ERROR = "BPMANAGE02002";

    /** 2003 获取 Hive 对象失败 */
    public static final String HIVE_OBJECT_CONNECTION_ERROR = "BPMANAGE02003";

    /** 3001 数据导入异常 */
    public static final String DATA_IMPORT_ERROR = "BPMANAGE03001";

    /** 4001 成功 */
    public static final String SUCCESS = "BPMANAGE04001";

    /** 5001 元数据集合不存在 */
    public static final String METADATA_NOT_EXIST = "BPMANAGE05001";

    /** 6001 没有找到 Audit 库 */
    public static final String NO_AUDIT_DB_ERROR = "BPMANAGE06001";

    /** 6002 当前账号没有 Audit Log 表权限 */
    public static final String NO_AUDIT_PRIV_ERROR = "BPMANAGE06002";

}
