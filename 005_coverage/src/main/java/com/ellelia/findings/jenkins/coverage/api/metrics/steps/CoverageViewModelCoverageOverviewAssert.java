package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import java.util.Collection;
import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.internal.Iterables;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link CoverageViewModel.CoverageOverview} specific assertions.
 */
@SuppressWarnings({"rawtypes"})

public class CoverageViewModelCoverageOverviewAssert extends AbstractObjectAssert<CoverageViewModelCoverageOverviewAssert, CoverageViewModel.CoverageOverview> {

  /**
   * Creates a new <code>{@link CoverageViewModelCoverageOverviewAssert}</code> to make assertions on actual CoverageViewModel.CoverageOverview.
   * @param actual the CoverageViewModel.CoverageOverview we want to make assertions on.
   */
  public CoverageViewModelCoverageOverviewAssert(CoverageViewModel.CoverageOverview actual) {
    // Passing the concrete class lets inherited AbstractAssert methods such as isNotNull() return
    // this type, so the field checks below can be chained after them.
    super(actual, CoverageViewModelCoverageOverviewAssert.class);
  }

  /**
   * An entry point for CoverageViewModelCoverageOverviewAssert to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myCoverageViewModelCoverageOverview)</code> and get specific assertion with code completion.
   * @param actual the CoverageViewModel.CoverageOverview we want to make assertions on.
   * @return a new <code>{@link CoverageViewModelCoverageOverviewAssert}</code>
   */
  @CheckReturnValue
  public static CoverageViewModelCoverageOverviewAssert assertThat(CoverageViewModel.CoverageOverview actual) {
    // Every call builds a fresh assertion, so two chains started on the same overview share no
    // state.
    return new CoverageViewModelCoverageOverviewAssert(actual);
  }

    /**
   * Verifies that the actual CoverageOverview's coverageCoveredText is equal to the given one.
   * @param coverageCoveredText the given coverageCoveredText to compare the actual CoverageOverview's coverageCoveredText to.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coverageCoveredText is not equal to the given one.
   */
  public CoverageViewModelCoverageOverviewAssert hasCoverageCoveredText(String coverageCoveredText) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting coverageCoveredText of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";

    // null safe check
    String actualCoverageCoveredText = actual.getCoverageCoveredText();
    // Objects.deepEquals treats two nulls as equal and a null on only one side as a mismatch.
    // Passing null therefore asserts that the text is null instead of throwing. For two Strings it
    // behaves like equals, so case and whitespace both count.
    if (!Objects.deepEquals(actualCoverageCoveredText, coverageCoveredText)) {
      // The three placeholders take, in order, the whole overview, the expected text and the
      // actual text. Keep this argument order in step with the template above.
      failWithMessage(assertjErrorMessage, actual, coverageCoveredText, actualCoverageCoveredText);
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's coverageMissedText is equal to the given one.
   * @param coverageMissedText the given coverageMissedText to compare the actual CoverageOverview's coverageMissedText to.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coverageMissedText is not equal to the given one.
   */
  public CoverageViewModelCoverageOverviewAssert hasCoverageMissedText(String coverageMissedText) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting coverageMissedText of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";

    // null safe check
    String actualCoverageMissedText = actual.getCoverageMissedText();
    // Same null rules as the covered text: a null expectation matches only a null actual, and a
    // null on one side alone fails.
    if (!Objects.deepEquals(actualCoverageMissedText, coverageMissedText)) {
      // Arguments follow the template order: overview, expected text, actual text.
      failWithMessage(assertjErrorMessage, actual, coverageMissedText, actualCoverageMissedText);
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's covered list contains all the given Integers objects, in any order.
   *
   * @param covered the given Integers that are expected to be contained in the actual CoverageOverview's covered.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered does not contain all given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasCovered(Integer... covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // failWithMessage throws an AssertionError, so a null array never reaches the containment
    // check below. That check compares with equals and ignores order and extra elements. It fails
    // with an AssertionError if getCovered() returns null. An empty expectation passes only when
    // the list is empty too. Example: a list of 3, 5, 7 passes for (7, 3) but fails for (3, 4).
    if (covered == null) failWithMessage("Expecting covered parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getCovered(), covered);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's covered list contains all the given Integers objects, in any order.
   *
   * @param covered the given Integers that are expected to be contained in the actual CoverageOverview's covered.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered does not contain all given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasCovered(Collection<? extends Integer> covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // A null collection is reported with the same message as a null varargs array.
    if (covered == null) {
      failWithMessage("Expecting covered parameter not to be null.");
      // Returning here keeps covered.toArray() below from being evaluated on a null collection.
      // The array copied after this point fixes the expected values as they are at call time.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getCovered(), covered.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's covered list contains only the given Integers objects and nothing else in whatever order.
   *
   * @param covered the given Integers objects that are expected to be contained in the actual CoverageOverview's covered.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's covered does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's covered contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyCovered(Integer... covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected before comparing. The only-check ignores order and duplicates on both
    // sides. A list of 1, 1, 2 passes for (2, 1), while a list of 1, 2, 3 fails for (1, 2) because
    // 3 is not expected.
    if (covered == null) failWithMessage("Expecting covered parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getCovered(), covered);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's covered list contains only the given Integers objects and nothing else in whatever order.
   *
   * @param covered the given Integers objects that are expected to be contained in the actual CoverageOverview's covered.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's covered does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's covered contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyCovered(Collection<? extends Integer> covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (covered == null) {
      failWithMessage("Expecting covered parameter not to be null.");
      // Keeps toArray() from running on a null collection. The contents are then compared as a set
      // of values, with duplicates ignored.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getCovered(), covered.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's covered list does not contain any of the given Integers objects.
   *
   * @param covered the Integers to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered contains any given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveCovered(Integer... covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected before the check. The check fails if any single given value is present, so
    // (4, 9) fails on a list of 1, 9. An empty array is refused with an IllegalArgumentException
    // instead of passing.
    if (covered == null) failWithMessage("Expecting covered parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getCovered(), covered);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's covered list does not contain any of the given Integers objects.
   *
   * @param covered the Integers objects to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered contains any given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveCovered(Collection<? extends Integer> covered) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (covered == null) {
      failWithMessage("Expecting covered parameter not to be null.");
      // Stops before toArray() on a null collection. An empty collection is refused by the check
      // below, just as an empty array is.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getCovered(), covered.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's covered list is empty.
   *
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's covered is not empty.
   */
  public CoverageViewModelCoverageOverviewAssert hasNoCovered() {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // we overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have covered but had :\n  <%s>";

    // check
    if (actual.getCovered().iterator().hasNext()) {
      // Any element at all makes this fail, a null entry included. The message prints the whole
      // overview first and then the list it found.
      failWithMessage(assertjErrorMessage, actual, actual.getCovered());
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list contains all the given Doubles objects, in any order.
   *
   * @param coveredPercentages the given Doubles that are expected to be contained in the actual CoverageOverview's coveredPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages does not contain all given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasCoveredPercentages(Double... coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected before the check. Values are compared with Double.equals, so they must
    // match exactly: 0.1 + 0.2 evaluates to 0.30000000000000004 and is not found by 0.3. Order and
    // additional percentages in the list do not matter.
    if (coveredPercentages == null) failWithMessage("Expecting coveredPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getCoveredPercentages(), coveredPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list contains all the given Doubles objects, in any order.
   *
   * @param coveredPercentages the given Doubles that are expected to be contained in the actual CoverageOverview's coveredPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages does not contain all given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasCoveredPercentages(Collection<? extends Double> coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (coveredPercentages == null) {
      failWithMessage("Expecting coveredPercentages parameter not to be null.");
      // Avoids calling toArray() on a null collection. Elements are still compared exactly through
      // Double.equals.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getCoveredPercentages(), coveredPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list contains only the given Doubles objects and nothing else in whatever order.
   *
   * @param coveredPercentages the given Doubles objects that are expected to be contained in the actual CoverageOverview's coveredPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyCoveredPercentages(Double... coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Double.equals makes NaN match NaN and tells 0.0 apart from -0.0. So a list holding -0.0
    // fails hasOnlyCoveredPercentages(0.0). Order and duplicates are ignored.
    if (coveredPercentages == null) failWithMessage("Expecting coveredPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getCoveredPercentages(), coveredPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list contains only the given Doubles objects and nothing else in whatever order.
   *
   * @param coveredPercentages the given Doubles objects that are expected to be contained in the actual CoverageOverview's coveredPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyCoveredPercentages(Collection<? extends Double> coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (coveredPercentages == null) {
      failWithMessage("Expecting coveredPercentages parameter not to be null.");
      // Prevents toArray() on a null collection. The same exact comparison applies afterwards.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getCoveredPercentages(), coveredPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list does not contain any of the given Doubles objects.
   *
   * @param coveredPercentages the Doubles to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages contains any given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveCoveredPercentages(Double... coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Any exact match among the given Doubles fails the assertion. A value
    // that differs only in its last digit does not count as present.
    if (coveredPercentages == null) failWithMessage("Expecting coveredPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getCoveredPercentages(), coveredPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list does not contain any of the given Doubles objects.
   *
   * @param coveredPercentages the Doubles objects to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages contains any given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveCoveredPercentages(Collection<? extends Double> coveredPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (coveredPercentages == null) {
      failWithMessage("Expecting coveredPercentages parameter not to be null.");
      // Returning avoids toArray() on null. An empty collection is refused by the check below
      // instead of passing.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getCoveredPercentages(), coveredPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's coveredPercentages list is empty.
   *
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's coveredPercentages is not empty.
   */
  public CoverageViewModelCoverageOverviewAssert hasNoCoveredPercentages() {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // we overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have coveredPercentages but had :\n  <%s>";

    // check
    if (actual.getCoveredPercentages().iterator().hasNext()) {
      // Fails on any element, null included. The message shows the overview and then the
      // percentages it held.
      failWithMessage(assertjErrorMessage, actual, actual.getCoveredPercentages());
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's metrics list contains all the given Strings objects, in any order.
   *
   * @param metrics the given Strings that are expected to be contained in the actual CoverageOverview's metrics.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics does not contain all given Strings objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMetrics(String... metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Metric names are matched with String.equals, so case must match
    // exactly. Order and additional names in the list do not matter.
    if (metrics == null) failWithMessage("Expecting metrics parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMetrics(), metrics);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's metrics list contains all the given Strings objects, in any order.
   *
   * @param metrics the given Strings that are expected to be contained in the actual CoverageOverview's metrics.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics does not contain all given Strings objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMetrics(Collection<? extends String> metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (metrics == null) {
      failWithMessage("Expecting metrics parameter not to be null.");
      // Keeps metrics.toArray() from running on a null collection.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMetrics(), metrics.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's metrics list contains only the given Strings objects and nothing else in whatever order.
   *
   * @param metrics the given Strings objects that are expected to be contained in the actual CoverageOverview's metrics.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's metrics does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's metrics contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMetrics(String... metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // The list must hold no name outside the given ones. Repeating a name in the list or in the
    // arguments has no effect on the result.
    if (metrics == null) failWithMessage("Expecting metrics parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMetrics(), metrics);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's metrics list contains only the given Strings objects and nothing else in whatever order.
   *
   * @param metrics the given Strings objects that are expected to be contained in the actual CoverageOverview's metrics.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's metrics does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's metrics contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMetrics(Collection<? extends String> metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (metrics == null) {
      failWithMessage("Expecting metrics parameter not to be null.");
      // Keeps toArray() off a null collection. Duplicates in the collection are ignored by the
      // only-check.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMetrics(), metrics.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's metrics list does not contain any of the given Strings objects.
   *
   * @param metrics the Strings to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics contains any given Strings objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMetrics(String... metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Any one of the given names being present fails, and an empty array
    // is refused with an IllegalArgumentException.
    if (metrics == null) failWithMessage("Expecting metrics parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMetrics(), metrics);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's metrics list does not contain any of the given Strings objects.
   *
   * @param metrics the Strings objects to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics contains any given Strings objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMetrics(Collection<? extends String> metrics) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (metrics == null) {
      failWithMessage("Expecting metrics parameter not to be null.");
      // Returning avoids toArray() on null. An empty collection is refused just as an empty array
      // is.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMetrics(), metrics.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's metrics list is empty.
   *
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's metrics is not empty.
   */
  public CoverageViewModelCoverageOverviewAssert hasNoMetrics() {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // we overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have metrics but had :\n  <%s>";

    // check
    if (actual.getMetrics().iterator().hasNext()) {
      // Any entry, null included, makes this fail. The message shows the overview and then the
      // names it found.
      failWithMessage(assertjErrorMessage, actual, actual.getMetrics());
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missed list contains all the given Integers objects, in any order.
   *
   * @param missed the given Integers that are expected to be contained in the actual CoverageOverview's missed.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed does not contain all given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMissed(Integer... missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Values are matched with Integer.equals, which compares values, not
    // identity. A stored 1000 therefore matches an argument of 1000, even outside the -128 to 127
    // range where boxed instances are not shared.
    if (missed == null) failWithMessage("Expecting missed parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMissed(), missed);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missed list contains all the given Integers objects, in any order.
   *
   * @param missed the given Integers that are expected to be contained in the actual CoverageOverview's missed.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed does not contain all given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMissed(Collection<? extends Integer> missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missed == null) {
      failWithMessage("Expecting missed parameter not to be null.");
      // Keeps missed.toArray() from running on a null collection.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMissed(), missed.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missed list contains only the given Integers objects and nothing else in whatever order.
   *
   * @param missed the given Integers objects that are expected to be contained in the actual CoverageOverview's missed.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's missed does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's missed contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMissed(Integer... missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Order and duplicates are ignored. A list of 0, 2 fails for (0) because 2 is not expected.
    if (missed == null) failWithMessage("Expecting missed parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMissed(), missed);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missed list contains only the given Integers objects and nothing else in whatever order.
   *
   * @param missed the given Integers objects that are expected to be contained in the actual CoverageOverview's missed.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's missed does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's missed contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMissed(Collection<? extends Integer> missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missed == null) {
      failWithMessage("Expecting missed parameter not to be null.");
      // Stops before toArray() on null. The collection's values are then treated like the varargs
      // form.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMissed(), missed.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missed list does not contain any of the given Integers objects.
   *
   * @param missed the Integers to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed contains any given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMissed(Integer... missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Any given value found in the list fails, and an empty array is
    // refused with an IllegalArgumentException.
    if (missed == null) failWithMessage("Expecting missed parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMissed(), missed);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missed list does not contain any of the given Integers objects.
   *
   * @param missed the Integers objects to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed contains any given Integers objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMissed(Collection<? extends Integer> missed) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missed == null) {
      failWithMessage("Expecting missed parameter not to be null.");
      // Returning avoids toArray() on null. An empty collection is refused as well.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMissed(), missed.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missed list is empty.
   *
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missed is not empty.
   */
  public CoverageViewModelCoverageOverviewAssert hasNoMissed() {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // we overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have missed but had :\n  <%s>";

    // check
    if (actual.getMissed().iterator().hasNext()) {
      // Any element, null included, fails. The message shows the overview and then the missed
      // values.
      failWithMessage(assertjErrorMessage, actual, actual.getMissed());
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missedPercentages list contains all the given Doubles objects, in any order.
   *
   * @param missedPercentages the given Doubles that are expected to be contained in the actual CoverageOverview's missedPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages does not contain all given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMissedPercentages(Double... missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Comparison is exact Double equality, so 33.3 will not find 100.0 /
    // 3, which evaluates to 33.333333333333336. Pass the value exactly as it is computed.
    if (missedPercentages == null) failWithMessage("Expecting missedPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMissedPercentages(), missedPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missedPercentages list contains all the given Doubles objects, in any order.
   *
   * @param missedPercentages the given Doubles that are expected to be contained in the actual CoverageOverview's missedPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages does not contain all given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert hasMissedPercentages(Collection<? extends Double> missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missedPercentages == null) {
      failWithMessage("Expecting missedPercentages parameter not to be null.");
      // Keeps toArray() from running on a null collection.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContains(info, actual.getMissedPercentages(), missedPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missedPercentages list contains only the given Doubles objects and nothing else in whatever order.
   *
   * @param missedPercentages the given Doubles objects that are expected to be contained in the actual CoverageOverview's missedPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMissedPercentages(Double... missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Order and duplicates are ignored. NaN matches NaN, and 0.0 does not match -0.0.
    if (missedPercentages == null) failWithMessage("Expecting missedPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMissedPercentages(), missedPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missedPercentages list contains only the given Doubles objects and nothing else in whatever order.
   *
   * @param missedPercentages the given Doubles objects that are expected to be contained in the actual CoverageOverview's missedPercentages.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages is {@code null}.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages does not contain the given values.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages contains values not in the given array.
   */
  public CoverageViewModelCoverageOverviewAssert hasOnlyMissedPercentages(Collection<? extends Double> missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missedPercentages == null) {
      failWithMessage("Expecting missedPercentages parameter not to be null.");
      // Stops before toArray() on null. Elements are compared exactly afterwards.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertContainsOnly(info, actual.getMissedPercentages(), missedPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missedPercentages list does not contain any of the given Doubles objects.
   *
   * @param missedPercentages the Doubles to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages contains any given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMissedPercentages(Double... missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    // Null is rejected first. Any exact match fails, and an empty array is refused with an
    // IllegalArgumentException.
    if (missedPercentages == null) failWithMessage("Expecting missedPercentages parameter not to be null.");

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMissedPercentages(), missedPercentages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual CoverageOverview's missedPercentages list does not contain any of the given Doubles objects.
   *
   * @param missedPercentages the Doubles objects to look for.
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages contains any given Doubles objects.
   */
  public CoverageViewModelCoverageOverviewAssert doesNotHaveMissedPercentages(Collection<? extends Double> missedPercentages) {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();
    if (missedPercentages == null) {
      failWithMessage("Expecting missedPercentages parameter not to be null.");
      // Returning avoids toArray() on null. An empty collection is refused as well.
      return this;
    }

    // check with standard error message (use overridingErrorMessage before contains to set your own message).
    Iterables.instance().assertDoesNotContain(info, actual.getMissedPercentages(), missedPercentages.toArray());

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CoverageOverview's missedPercentages list is empty.
   *
   * @return this assertion object.
   * @throws AssertionError if the actual CoverageOverview's missedPercentages is not empty.
   */
  public CoverageViewModelCoverageOverviewAssert hasNoMissedPercentages() {
    // check that actual CoverageOverview we want to make assertions on is not null.
    isNotNull();

    // we overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have missedPercentages but had :\n  <%s>";

    // check
    if (actual.getMissedPercentages().iterator().hasNext()) {
      // Any element fails. The message shows the overview and then the missed percentages.
      failWithMessage(assertjErrorMessage, actual, actual.getMissedPercentages());
    }

    // return the current assertion for method chaining
    return this;
  }

}
