package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link ReferenceBuildActionResult} specific assertions.
 */
@SuppressWarnings("all")
public class ReferenceBuildActionResultAssert extends AbstractObjectAssert<ReferenceBuildActionResultAssert, ReferenceBuildActionResult> {

  /**
   * Creates a new </code>{@link ReferenceBuildActionResultAssert}</code> to make assertions on actual ReferenceBuildActionResult.
   * @param actual the ReferenceBuildActionResult we want to make assertions on.
   */
  public ReferenceBuildActionResultAssert(ReferenceBuildActionResult actual) {
    // The self type lets the has... methods below chain with each other and with inherited AssertJ
    // checks.
    super(actual, ReferenceBuildActionResultAssert.class);
  }

  /**
   * An entry point for {@link ReferenceBuildActionResultAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myReferenceBuildActionResult)</code> and get specific assertion with code completion.
   * @param actual the ReferenceBuildActionResult we want to make assertions on.
   * @return a new </code>{@link ReferenceBuildActionResultAssert}</code>
   */
  @CheckReturnValue
  public static ReferenceBuildActionResultAssert assertThat(ReferenceBuildActionResult actual) {
    // A null argument is accepted here; each verifying method below rejects it through isNotNull.
    return new ReferenceBuildActionResultAssert(actual);
  }

  /**
   * Verifies that the actual ReferenceBuildActionResult's coverageBuildAction is equal to the given one.
   * @param coverageBuildAction the given coverageBuildAction to compare the actual ReferenceBuildActionResult's coverageBuildAction to.
   * @return this assertion object.
   * @throws AssertionError - if the actual ReferenceBuildActionResult's coverageBuildAction is not equal to the given one. 
   */
  public ReferenceBuildActionResultAssert hasCoverageBuildAction(CoverageBuildAction coverageBuildAction) {
    // check that actual ReferenceBuildActionResult we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting coverageBuildAction of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    // isNotNull has already passed when this runs, so the getter is never called on a null result.
    CoverageBuildAction actualCoverageBuildAction = actual.getCoverageBuildAction();
    // Equality relies on CoverageBuildAction.equals; if that class does not override it, only the
    // same instance matches. Two nulls count as equal.
    if (!Objects.deepEquals(actualCoverageBuildAction, coverageBuildAction)) {
      failWithMessage(assertjErrorMessage, actual, coverageBuildAction, actualCoverageBuildAction);
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual ReferenceBuildActionResult's referenceResult is equal to the given one.
   * @param referenceResult the given referenceResult to compare the actual ReferenceBuildActionResult's referenceResult to.
   * @return this assertion object.
   * @throws AssertionError - if the actual ReferenceBuildActionResult's referenceResult is not equal to the given one. 
   */
  public ReferenceBuildActionResultAssert hasReferenceResult(ReferenceResult referenceResult) {
    // check that actual ReferenceBuildActionResult we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting referenceResult of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    ReferenceResult actualReferenceResult = actual.getReferenceResult();
    // deepEquals with non-array values is a null-safe equals, so expecting null passes only when
    // the reference result is also null.
    if (!Objects.deepEquals(actualReferenceResult, referenceResult)) {
      failWithMessage(assertjErrorMessage, actual, referenceResult, actualReferenceResult);
    }

    // return the current assertion for method chaining
    return this;
  }
}
