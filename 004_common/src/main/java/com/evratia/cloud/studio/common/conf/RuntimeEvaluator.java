/*
 * True only for cloud-family space types that either have the YAOCHI flag set or name aliyun as
 * provider, ignoring case.
 */
package com.evratia.cloud.studio.common.conf;

public class RuntimeEvaluator {

    public static boolean isInAliCloudEnv() {
        if (!ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            return false;
        }


        if (ConfOptions.IS_YAOCHI_ENV.value()) {
            return true;
        } else {
            return "aliyun".equalsIgnoreCase(ConfOptions.CLOUD_PROVIDER_NAME.value());
        }
    }
}
