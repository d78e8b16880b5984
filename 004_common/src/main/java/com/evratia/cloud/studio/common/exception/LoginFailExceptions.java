/*
 * Groups the concrete login failure types. Each one wraps the underlying exception and, when
 * getBusinessMessage is called, looks up a fixed message key through the MessageSourceHandler it
 * is given. Two of the types choose their key from the configured space type at lookup time.
 * InternalError also passes its own message into the lookup.
 */
package com.evratia.cloud.studio.common.exception;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;

public class LoginFailExceptions {

    /**
     * The message key is fixed, so the wrapped exception never changes the text users see; the
     * cause is kept only for the stack trace.
     */
    public static class UserPasswordIncorrect extends LoginFailException {

        public UserPasswordIncorrect(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            return messageSourceHandler.getMessage("LoginFail.UserPassIncorrect");
        }
    }

    public static class UserConnectLimit extends LoginFailException {

        public UserConnectLimit(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            return messageSourceHandler.getMessage("LoginFail.UserConnectLimit");
        }
    }

    public static class WarehouseIncorrect extends LoginFailException {

        public WarehouseIncorrect(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            return messageSourceHandler.getMessage("LoginFail.WarehouseIncorrect");
        }
    }

    public static class ConnectLinkFail extends LoginFailException {

        public ConnectLinkFail(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            // ConfOptions.SPACE_TYPE is read on each call, not when the exception is built, so the
            // key follows the current configuration. Cloud-family spaces get the Cloud key and
            // every other type gets the Enterprise key.
            String messageKey = ConfOptions.SPACE_TYPE.value().isCloudFamily() ? "LoginFail.Cloud.ConnectLinkFailure" : "LoginFail.Enterprise.ConnectLinkFailure";
            return messageSourceHandler.getMessage(messageKey);
        }
    }

    public static class InternalConnectFail extends LoginFailException {

        public InternalConnectFail(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            // In cloud-family spaces this resolves to the same key as ConnectLinkFail, so both
            // failures show the same text there; only other space types get a separate
            // internal-failure message.
            String messageKey = ConfOptions.SPACE_TYPE.value().isCloudFamily() ? "LoginFail.Cloud.ConnectLinkFailure" : "LoginFail.Enterprise.InternalConnectFailure";
            return messageSourceHandler.getMessage(messageKey);
        }
    }

    public static class SSHTunnelError extends LoginFailException {

        public SSHTunnelError(Exception exception) {
            super(exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            return messageSourceHandler.getMessage("LoginFail.SSHTunnelError");
        }
    }

    public static class InternalError extends LoginFailException {

        /**
         * This is the only subtype that takes a message. The message becomes getMessage() and
         * feeds the localized text below.
         */
        public InternalError(String message, Exception exception) {
            super(message, exception);
        }

        @Override
        public String getBusinessMessage(MessageSourceHandler messageSourceHandler) {
            // getMessage() is passed to the lookup as an extra argument, for the message source to
            // use when it formats the text for this key.
            return messageSourceHandler.getMessage("LoginFail.InternalError", getMessage());
        }

    }

}
