package com.aliyun.rapt.commons.utils.provider;

import com.aliyun.rapt.commons.utils.exception.FailedProvideException;

/**
 * An interface to provide the instance of specified type.
 */
public interface Provider<T> {
  /**
   * Implementations signal that they could not build an instance by throwing
   * FailedProvideException.
   */
  T provide() throws FailedProvideException;
}
