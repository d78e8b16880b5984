/*
 * An enum with no constants, so it has no values at all.
 */
package com.evratia.cloud.studio.api.integration;

public enum ColumnSeparatorEnum {
    ;
}
