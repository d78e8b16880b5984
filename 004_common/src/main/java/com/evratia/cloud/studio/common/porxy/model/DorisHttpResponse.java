package com.evratia.cloud.studio.common.porxy.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Envelope of the Doris FE REST API, e.g. {"msg":"success","code":0,"data":{..},"count":0}; a JSON
 * object or array in data is kept as its JSON text.
 */
@Data
@NoArgsConstructor
public class DorisHttpResponse {
    /**
     * Primitive: a reply without code parses as 0, the success code.
     */
    private int code;
    private String msg;
    private String data;
}
