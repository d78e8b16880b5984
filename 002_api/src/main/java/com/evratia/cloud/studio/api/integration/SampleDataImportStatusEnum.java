/*
 * Four import states: Pending, Success, Fail and Expire.
 */
package com.evratia.cloud.studio.api.integration;

public enum SampleDataImportStatusEnum {
    Pending, Success, Fail, Expire
}
