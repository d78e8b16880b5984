package com.evratia.cloud.studio.common.connect;

import java.util.function.Function;

public class JdbcExecuteSign {
    /**
     * Defaults to true on every thread; a caller that turns it off should restore it, since pooled
     * threads keep the value.
     */
    public static final ThreadLocal<Boolean> ENABLE_FALLBACK_COMPUTE_GROUP = ThreadLocal.withInitial(() -> true);

    // 如果 SQL 执行失败时 Function<Exception, Boolean> return true 时就不会打印错误信息
    public static final ThreadLocal<Function<Exception, Boolean>> SILENT_SQL_EXEC_ERR_LOG_PATTERN = new ThreadLocal<>();
}
