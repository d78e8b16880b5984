/*
 * Static guard that turns a false condition into an IllegalArgumentException carrying the caller's
 * message.
 */
package com.aliyun.rapt.commons.utils;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Assert {
  private Assert() {
  }

  public static void isTrue(boolean expression, String message) {
    if (!expression) {
      throw new IllegalArgumentException(message);
    }
  }
}
