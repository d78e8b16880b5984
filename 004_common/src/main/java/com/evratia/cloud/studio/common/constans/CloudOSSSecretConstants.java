/*
 * Holds a single shared string constant for other classes to read.
 */
package com.evratia.cloud.studio.common.constans;

public class CloudOSSSecretConstants {
    public static final String AS_SK_CONTENT = "";
}
