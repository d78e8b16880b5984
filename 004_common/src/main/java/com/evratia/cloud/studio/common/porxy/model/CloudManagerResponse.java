package com.evratia.cloud.studio.common.porxy.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cloud manager reply; code 1 is success and data is kept as JSON text.
 */
@Data
@NoArgsConstructor
public class CloudManagerResponse {
    /**
     * An Integer: a missing code stays null and is not the success code 1.
     */
    private Integer code;
    private String data;
}
