package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import org.assertj.core.api.AbstractComparableAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link ReferenceResult.ReferenceStatus} specific assertions.
 */
@SuppressWarnings("all")
public class ReferenceResultReferenceStatusAssert extends AbstractComparableAssert<ReferenceResultReferenceStatusAssert, ReferenceResult.ReferenceStatus> {

  /**
   * Creates a new </code>{@link ReferenceResultReferenceStatusAssert}</code> to make assertions on actual ReferenceStatus.
   * @param actual the ReferenceStatus we want to make assertions on.
   */
  public ReferenceResultReferenceStatusAssert(ReferenceResult.ReferenceStatus actual) {
    // This extends AbstractComparableAssert, so ordering checks such as isLessThan use the enum's
    // declaration order.
    super(actual, ReferenceResultReferenceStatusAssert.class);
  }

  /**
   * An entry point for {@link ReferenceResultReferenceStatusAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myReferenceStatus)</code> and get specific assertion with code completion.
   * @param actual the ReferenceStatus we want to make assertions on.
   * @return a new </code>{@link ReferenceResultReferenceStatusAssert}</code>
   */
  @CheckReturnValue
  public static ReferenceResultReferenceStatusAssert assertThat(ReferenceResult.ReferenceStatus actual) {
    // Like the other entry points, this accepts null and leaves rejecting it to the checks that
    // are chained afterwards.
    return new ReferenceResultReferenceStatusAssert(actual);
  }
}
