/*
 * Builds fixed SQL text for cluster and compute-group administration: listing frontends, clusters
 * and compute groups, reading and setting the default, and switching the session's compute group.
 * Each method returns one statement string. Values placed inside quoted property literals pass
 * through escapeLiteral first.
 */
package com.evratia.cloud.studio.common.sqls;

public class ClusterSql {

    public static String showFrontends() {
        return "show frontends;";
    }

    public static String showClusters() {
        return "show clusters;";
    }

    public static String getDefaultCluster() {
        return "show property like 'default_cloud_cluster';";
    }

    public static String setDefaultCluster(String cluster) {
        return String.format("set property 'default_cloud_cluster' = '%s';", escapeLiteral(cluster));
    }

    /**
     * Backslashes are doubled before the quotes are escaped, so the backslashes added for quotes
     * are not doubled again; a'b becomes a\'b. Null returns null, which String.format writes as
     * the text null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }


    

    //  compute group admin

    public static String showComputeGroups() {
        return "show compute groups;";
    }

    public static String useComputeGroup(String computeGroup) {
        // The group name goes inside backticks unchanged, unlike the two property setters, which
        // run it through escapeLiteral.
        return String.format("use @`%s`;"   , computeGroup);
    }

    public static String setDefaultComputeGroup(String computeGroup) {
        return String.format("set property 'default_compute_group' = '%s';", escapeLiteral(computeGroup));
    }
}
