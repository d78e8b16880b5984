package com.evratia.cloud.studio.common.exception;

/**
 * Unchecked error whose message is shown to the user as is.
 */
public class BusinessException extends RuntimeException {

    /**
     * Used as is, so a literal % such as "done 100%" is fine here but would make String.format
     * throw in the other constructor. A call with only a message binds here, not to the varargs
     * constructor.
     */
    public BusinessException(String message) {
        super(message);
    }

    /**
     * The message is built with String.format, so placeholders are "%s", not "{}".
     */
    public BusinessException(String format, Object... args) {
        super(String.format(format, args));
    }
}
