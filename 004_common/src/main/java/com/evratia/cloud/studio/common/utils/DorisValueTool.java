/*
 * Splits and searches privilege lists from grant-related results, where several privileges are
 * joined by commas or by spaces.
 */
package com.evratia.cloud.studio.common.utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DorisValueTool {

    /**
     * 处理Grants的包含值情况，Grant相关接口的返回值，对于多权限的情况，使用,或空格分隔，需要进行不同的分割处理
     * @param grantValueStr
     * @return
     */
    public static String[] splitGrantsValue(String grantValueStr) {
        // 对于多权限的情况，使用,或空格分隔，需要进行不同的分割处理
        if (grantValueStr.contains(",")) {
            // Any comma means comma-separated, so "Select_priv, Load_priv" splits at commas and
            // the caller trims the leftover spaces.
            return grantValueStr.split(",");
        } else {
            return grantValueStr.split(" ");
        }
    }

    /**
     * 检查Grants权限是否包含
     * @param targetPriv
     * @return
     */
    public static boolean isGrantsValueContains(String grantValueStr, String targetPriv) {
        if (StringUtils.isEmpty(grantValueStr) || StringUtils.isEmpty(targetPriv)) {
            return false;
        }

        String[] privs = splitGrantsValue(grantValueStr);
        // Only the list entries are trimmed and upper-cased; targetPriv is compared as given, so
        // it must already be upper case to match.
        return Arrays.stream(privs).map(priv -> priv.trim().toUpperCase())
            .anyMatch(targetPriv::equals);
    }

}
