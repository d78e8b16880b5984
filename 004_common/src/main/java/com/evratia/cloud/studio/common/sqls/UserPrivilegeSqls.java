/*
 * Fixed SQL text for SHOW GRANTS and SHOW BACKENDS; the private constructor throws, so no instance
 * can be made.
 */
package com.evratia.cloud.studio.common.sqls;

public final class UserPrivilegeSqls {

    private UserPrivilegeSqls() {
        throw new UnsupportedOperationException();
    }

    public static String grants() {
        return "show grants";
    }

    public static String showBackends() {
        return "show backends";
    }
}
