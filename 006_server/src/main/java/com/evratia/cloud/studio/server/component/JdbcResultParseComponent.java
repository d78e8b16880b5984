/*
 * Collects the distinct values of the column named "cluster" from a JDBC query result into a set.
 * It scans every row and finds the column by its name, so the column's position in the result does
 * not matter.
 */
package com.evratia.cloud.studio.server.component;

import com.google.common.collect.Sets;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.porxy.DorisJdbcProxy;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JDBC查询结果的解析的Component
 */
@Component
public class JdbcResultParseComponent {
    private static final Logger log = LoggerFactory.getLogger(JdbcResultParseComponent.class);

    /**
     * 解析 WAREHOUSE_CLOUSTER SQL 获取结果
     */
    public Set<String> parseWarehouseClusters(JdbcResultSet clustersResult) throws Exception {
        Set<String> clusters = Sets.newHashSet();
        for (List<Object> clusterData : clustersResult.getDatas()) {
            for (int i = 0; i < clustersResult.getColumns().size(); i++) {
                SqlColumnInfoDTO column = clustersResult.getColumns().get(i);
                // The name match is exact and case-sensitive. If no column is called cluster, the
                // returned set is empty. A row value that is not a String makes the cast throw
                // ClassCastException.
                if ("cluster".equals(column.getColumnName())) {
                    clusters.add((String) clusterData.get(i));
                }
            }
        }

        return clusters;
    }

    @Autowired
    private DorisJdbcProxy jdbcProxy;
}
