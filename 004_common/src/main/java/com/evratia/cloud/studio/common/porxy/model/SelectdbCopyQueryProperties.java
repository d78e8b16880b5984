/*
 * Builds the property list of a copy statement from three optional settings: toString emits each
 * non-empty setting as a quoted key = value pair followed by a comma, then drops the final comma.
 * Lombok supplies accessors and constructors, and this toString replaces the one it would
 * generate.
 */
package com.evratia.cloud.studio.common.porxy.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectdbCopyQueryProperties {

    private String fileType;

    private String columnSeparator;

    private String copyAsync;


    @Override
    public String toString() {
        StringBuffer properties = new StringBuffer();
        // StringUtils.isEmpty treats null and "" alike, so either skips the pair, while a value of
        // " " is still emitted.
        if (!StringUtils.isEmpty(fileType)) {
            properties.append("\"file.type\" = \"").append(fileType).append("\",");
        }
        if (!StringUtils.isEmpty(columnSeparator)) {
            properties.append("\"file.column_separator\" = \"").append(columnSeparator).append("\",");
        }

        if (!StringUtils.isEmpty(copyAsync)) {
            properties.append("\"copy.async\" = \"").append(copyAsync).append("\",");
        }

        // With only fileType "csv", the buffer is "file.type" = "csv", plus a trailing comma, and
        // deleting the last character removes that comma; with nothing set, the empty string is
        // returned.
        if (properties.length() > 1) {
            properties.deleteCharAt(properties.length() - 1);
        }
        return properties.toString();
    }

}
