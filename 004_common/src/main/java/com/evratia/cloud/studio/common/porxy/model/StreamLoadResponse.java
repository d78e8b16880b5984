package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a Doris stream load, e.g. {"Status":"Success","Message":"OK",..}.
 */
@Data
@NoArgsConstructor
public class StreamLoadResponse {
    @JSONField(name = "Status")
    private String status;

    @JSONField(name = "Message")
    private String message;
}
