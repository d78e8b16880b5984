/*
 * Request body carrying the list of warehouse metrics to collect.
 */
package com.evratia.cloud.studio.api.monitor.request;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class UpdateCollectMetricsRequest implements Serializable {

    private List<WarehouseMetricRequest> metrics;
}
