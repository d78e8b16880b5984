/*
 * Checked exception that simply stores the message passed in by its caller.
 */
package com.evratia.cloud.studio.common.exception;

public class PrometheusQueryException extends Exception {

    public PrometheusQueryException(String message) {
        super(message);
    }

}
