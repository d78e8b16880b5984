/*
 * A load task's name and type plus a free-form info map, with chained setters.
 */
package com.evratia.cloud.studio.api.load;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoadTaskDetail implements Serializable {

    private String name;
    private String type;
    /**
     * Values are untyped, so each task type can put its own keys; null until set.
     */
    private Map<String, Object> info;
}
