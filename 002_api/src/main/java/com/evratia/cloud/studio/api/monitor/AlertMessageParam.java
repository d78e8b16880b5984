/*
 * Holds one alert's cluster, rule name, details and time, and renders them as multi-line
 * notification text.
 */
package com.evratia.cloud.studio.api.monitor;

import lombok.Data;

@Data
public class AlertMessageParam {
    private String cluster;
    private String alertName;
    private String alertInfo;
    private String time;
    /**
     * Builds "[cluster]name", then time, cluster, rule name and content lines with Chinese labels,
     * each ending in a newline; null fields print as "null".
     */
    public String getAlertContent(){
       StringBuilder stringBuilder = new StringBuilder();
       stringBuilder.append("[");
       stringBuilder.append(getCluster());
       stringBuilder.append("]");
       stringBuilder.append(getAlertName()+"\n");
       stringBuilder.append("时间："+getTime()+"\n");
       stringBuilder.append("集群："+getCluster()+"\n");
       stringBuilder.append("规则名称："+getAlertName()+"\n");
       stringBuilder.append("报警内容："+getAlertInfo()+"\n");
       return stringBuilder.toString();
    }
}
