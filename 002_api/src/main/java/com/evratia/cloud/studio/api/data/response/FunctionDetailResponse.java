/*
 * Serializable description of a function: name, type, return type and properties, all as strings.
 * Chained setters return this, so values can be set in one expression.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FunctionDetailResponse implements Serializable {

    private String name;
    private String functionType;
    private String returnType;
    private String properties;
}
