/*
 * Wraps a CoverageStatistics in an AssertJ assertion that adds no checks of its own, so only the
 * inherited generic object checks are available after assertThat.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.model;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

public class CoverageStatisticsAssert extends AbstractObjectAssert<CoverageStatisticsAssert, CoverageStatistics> {

  public CoverageStatisticsAssert(CoverageStatistics actual) {
    super(actual, CoverageStatisticsAssert.class);
  }

  @CheckReturnValue
  public static CoverageStatisticsAssert assertThat(CoverageStatistics actual) {
    return new CoverageStatisticsAssert(actual);
  }

}
