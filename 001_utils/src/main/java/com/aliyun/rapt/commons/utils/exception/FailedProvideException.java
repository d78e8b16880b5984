package com.aliyun.rapt.commons.utils.exception;

/**
 * Thrown by a Provider that could not build an instance.
 */
public class FailedProvideException extends Exception {
  /**
   * Checked, so callers must handle it. Pass the cause so its stack is kept.
   */
  public FailedProvideException(String message, Throwable cause) {
    super(message, cause);
  }
}
