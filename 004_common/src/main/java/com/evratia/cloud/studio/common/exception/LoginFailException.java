/*
 * Abstract base for login failures that carries a cause and an optional message; each subtype
 * implements getBusinessMessage to turn the failure into user-facing text through a
 * MessageSourceHandler.
 */
package com.evratia.cloud.studio.common.exception;

import com.evratia.cloud.studio.common.rest.MessageSourceHandler;

public abstract class LoginFailException extends Exception {

    public LoginFailException(String message, Exception exception) {
        super(message, exception);
    }

    public LoginFailException(Exception exception) {
        super(exception);
    }

    public abstract String getBusinessMessage(MessageSourceHandler messageSourceHandler);

}
