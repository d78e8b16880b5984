/*
 * Empty serializable type with no fields; Lombok adds only a constructor, equals, hashCode and
 * toString.
 */
package com.evratia.cloud.studio.api.monitor;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AlertNotifications implements Serializable {
}
