/*
 * Checked exception that holds only the message its caller passes in.
 */
package com.evratia.cloud.studio.common.exception;

public class AduitLogNoPrivException extends Exception {

    public AduitLogNoPrivException(String message) {
        super(message);
    }

}
