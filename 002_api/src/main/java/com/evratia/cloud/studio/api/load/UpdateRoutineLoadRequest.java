/*
 * Request body for updating a routine load job: target db and job name plus optional job and
 * datasource property maps.
 */
package com.evratia.cloud.studio.api.load;

import io.vavr.control.Option;

import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class UpdateRoutineLoadRequest {

    private String db;

    private String name;

    private Map<String, String> jobProperties;

    private String datasourceType;

    private Map<String, String> datasourceProperties;

    /**
     * Returns the first failed check as a message, or none; only a null request, empty db or empty
     * name fail, so the maps may be null.
     */
    public static Option<String> valid(UpdateRoutineLoadRequest req) {
        if (req == null) {
            return Option.of("request body is null");
        }
        if (StringUtils.isEmpty(req.db)) {
            return Option.of("db is empty");
        }
        if (StringUtils.isEmpty(req.name)) {
            return Option.of("name is empty");
        }
        return Option.none();
    }

}
