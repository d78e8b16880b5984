/*
 * Checked exception that carries a caller-supplied message and nothing else.
 */
package com.evratia.cloud.studio.common.exception;

public class AduitLogDbNotExistException extends Exception {

    public AduitLogDbNotExistException(String message) {
        super(message);
    }

}
