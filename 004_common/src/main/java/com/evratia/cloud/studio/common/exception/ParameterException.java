/*
 * Checked exception that puts "The request parameter error: " in front of the caller's text.
 */
package com.evratia.cloud.studio.common.exception;

public class ParameterException extends Exception {

    public ParameterException(String message) {
        super("The request parameter error: " + message);
    }
}
