/*
 * Names four sample datasets; the constants carry no extra data.
 */
package com.evratia.cloud.studio.api.integration;

public enum SampleDataTypeEnum {
    TpcH,
    SsbFlat,
    ClickBench,
    GithubEvent;
}
