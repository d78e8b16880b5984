package com.evratia.cloud.studio.api.integration.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The IAM account of the warehouse; both fields are null when the space has none.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IamAccountResponse implements Serializable {
    /**
     * The field order fixes the all-args constructor as (userId, externalId).
     */
    private String userId;
    private String externalId;
}
