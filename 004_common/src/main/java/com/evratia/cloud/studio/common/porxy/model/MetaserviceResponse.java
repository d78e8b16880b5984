package com.evratia.cloud.studio.common.porxy.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metaservice reply {"code":"OK","msg":"","result":{..}}; result is kept as JSON text.
 */
@Data
@NoArgsConstructor
public class MetaserviceResponse {
    /**
     * code is text such as "OK", not a number as in the other envelopes.
     */
    private String code;
    private String msg;
    private String result;
}
