package com.ellelia.xtest.common.api.dtp;

import java.util.List;
import java.util.Set;

/**
 * Contains information about publishing results.
 */
public interface IPublishResult
{
  /**
   * The other getters describe the attempt whether or not it succeeded.
   */
  boolean publishSucceeded();

  int getCount();

  int getBytes();

  long getTime();

  /**
   * @return exceptions thrown during publishing results.
   */
  List<Throwable> getExceptions();

  /**
   * @return messages after publishing results.
   */
  Set<String> getMessages();
}
