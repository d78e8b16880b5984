/*
 * Field-less serializable request; callers send no parameters through it.
 */
package com.evratia.cloud.studio.api.monitor.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class WarehouseMetricRequest implements Serializable {
}
