/*
 * Holds the host, user and database names seen in query history; chained setters return the object
 * so empty() builds it in one expression.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@Accessors(chain = true)
@Data
public class HistoryQueryStatResponse {
    private List<String> hosts;
    private List<String> users;
    private List<String> dbs;

    public static HistoryQueryStatResponse empty() {
        // All three lists start empty rather than null, so callers can iterate or add without
        // checks.
        return new HistoryQueryStatResponse().setDbs(new ArrayList<>())
                .setHosts(new ArrayList<>())
                .setUsers(new ArrayList<>());

    }
}
