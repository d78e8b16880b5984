package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/** Opens a SQL execution session; a null sessionId lets the service generate one. */
@Data
@NoArgsConstructor
public class CreateSqlSessionRequest implements Serializable {

    private String sessionId;
    private String catalog;
    private String database;
    private String cluster;
    private String submitId;

    /**
     * Only database is required, and a whitespace-only name passes because isEmpty does not trim.
     * The exception thrown is unchecked.
     */
    public void validParams() throws Exception {
        if (StringUtils.isEmpty(database)) {
            throw new IllegalArgumentException("database is empty");
        }
    }
}
