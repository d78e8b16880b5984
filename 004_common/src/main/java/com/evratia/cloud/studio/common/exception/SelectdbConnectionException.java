/*
 * Checked exception whose only content is the message its caller supplies.
 */
package com.evratia.cloud.studio.common.exception;

public class SelectdbConnectionException extends Exception {

    public SelectdbConnectionException(String message) {
        super(message);
    }

}
