/*
 * Holds only the replacement name and does no validation, so a null or blank name reaches the
 * caller as sent.
 */
package com.evratia.cloud.studio.api.data.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/** New name for a catalog. */
@Data
@NoArgsConstructor
public class UpdateCatalogRequest implements Serializable {

    private String name;
}
