package com.ellelia.xtest.results.xapi.xml;

/**
 * This interface can be used to inject location values which should be
 * used instead of the original values. For instance, it can be used to do static analysis
 * of the later instrumented and then modified classes so that the static analysis violations
 * will refer to the modified classes but the violation trace data will still be available.
 *
 */
public interface IViolationModificationInfoProvider {
  /**
   * Maps a location string to info about its modified source range.
   */
  public IViolationModificationInfo getViolationModificationInfo(String loc);
}
