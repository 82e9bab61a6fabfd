/*
 * Fluent AssertJ checks on a Baseline: assertThat wraps the value, and each has-method fails the
 * test when the matching getter differs from the expected value, then returns this so checks can
 * be chained.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.model;

import java.util.Objects;

import org.assertj.core.api.AbstractComparableAssert;
import org.assertj.core.util.CheckReturnValue;

public class BaselineAssert extends AbstractComparableAssert<BaselineAssert, Baseline> {

  public BaselineAssert(Baseline actual) {
    super(actual, BaselineAssert.class);
  }

  @CheckReturnValue
  public static BaselineAssert assertThat(Baseline actual) {
    return new BaselineAssert(actual);
  }

  public BaselineAssert hasTitle(String title) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting title of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualTitle = actual.getTitle();
    // Objects.deepEquals treats two nulls as equal, so hasTitle(null) passes when the title is
    // null; a failure message shows the whole Baseline, the expected title and the actual one.
    if (!Objects.deepEquals(actualTitle, title)) {
      failWithMessage(assertjErrorMessage, actual, title, actualTitle);
    }
    return this;
  }

  public BaselineAssert hasUrl(String url) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting url of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualUrl = actual.getUrl();
    if (!Objects.deepEquals(actualUrl, url)) {
      failWithMessage(assertjErrorMessage, actual, url, actualUrl);
    }
    return this;
  }

}
