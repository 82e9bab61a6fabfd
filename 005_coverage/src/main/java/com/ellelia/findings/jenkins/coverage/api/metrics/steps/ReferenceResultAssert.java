package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link ReferenceResult} specific assertions.
 */
@SuppressWarnings("all")
public class ReferenceResultAssert extends AbstractObjectAssert<ReferenceResultAssert, ReferenceResult> {

  /**
   * Creates a new </code>{@link ReferenceResultAssert}</code> to make assertions on actual ReferenceResult.
   * @param actual the ReferenceResult we want to make assertions on.
   */
  public ReferenceResultAssert(ReferenceResult actual) {
    // Passing the self type here keeps hasReferenceBuild, hasReferenceJob and hasStatus chainable.
    super(actual, ReferenceResultAssert.class);
  }

  /**
   * An entry point for {@link ReferenceResultAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myReferenceResult)</code> and get specific assertion with code completion.
   * @param actual the ReferenceResult we want to make assertions on.
   * @return a new </code>{@link ReferenceResultAssert}</code>
   */
  @CheckReturnValue
  public static ReferenceResultAssert assertThat(ReferenceResult actual) {
    // A null result passes construction and fails at the first verifying call, through isNotNull.
    return new ReferenceResultAssert(actual);
  }

  /**
   * Verifies that the actual ReferenceResult's referenceBuild is equal to the given one.
   * @param referenceBuild the given referenceBuild to compare the actual ReferenceResult's referenceBuild to.
   * @return this assertion object.
   * @throws AssertionError - if the actual ReferenceResult's referenceBuild is not equal to the given one. 
   */
  public ReferenceResultAssert hasReferenceBuild(String referenceBuild) {
    // check that actual ReferenceResult we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting referenceBuild of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualReferenceBuild = actual.getReferenceBuild();
    // Strings are compared exactly, with case and whitespace kept; for example "#5" does not match
    // "#5 ".
    if (!Objects.deepEquals(actualReferenceBuild, referenceBuild)) {
      failWithMessage(assertjErrorMessage, actual, referenceBuild, actualReferenceBuild);
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual ReferenceResult's referenceJob is equal to the given one.
   * @param referenceJob the given referenceJob to compare the actual ReferenceResult's referenceJob to.
   * @return this assertion object.
   * @throws AssertionError - if the actual ReferenceResult's referenceJob is not equal to the given one. 
   */
  public ReferenceResultAssert hasReferenceJob(String referenceJob) {
    // check that actual ReferenceResult we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting referenceJob of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualReferenceJob = actual.getReferenceJob();
    // Null on both sides counts as a match; an empty string does not match null.
    if (!Objects.deepEquals(actualReferenceJob, referenceJob)) {
      failWithMessage(assertjErrorMessage, actual, referenceJob, actualReferenceJob);
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual ReferenceResult's status is equal to the given one.
   * @param status the given status to compare the actual ReferenceResult's status to.
   * @return this assertion object.
   * @throws AssertionError - if the actual ReferenceResult's status is not equal to the given one. 
   */
  public ReferenceResultAssert hasStatus(ReferenceResult.ReferenceStatus status) {
    // check that actual ReferenceResult we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting status of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    ReferenceResult.ReferenceStatus actualStatus = actual.getStatus();
    // Enum constants are compared by identity through equals, and a null status matches only a
    // null expected status.
    if (!Objects.deepEquals(actualStatus, status)) {
      failWithMessage(assertjErrorMessage, actual, status, actualStatus);
    }

    // return the current assertion for method chaining
    return this;
  }
}
