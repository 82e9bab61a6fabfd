/*
 * Pairs a measured time value with the provider that produced it.
 */
package com.ellelia.xtest.common;

public interface ITimeStatData {
  public ITimeStatProvider getProvider();

  public long getTime();
}
