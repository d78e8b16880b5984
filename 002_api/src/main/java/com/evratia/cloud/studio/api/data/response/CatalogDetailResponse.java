/*
 * Serializable catalog description with Lombok accessors; id is untyped, so it keeps whatever
 * value the source supplies.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CatalogDetailResponse implements Serializable {

    private Object id;
    private String name;
    private String type;
}
