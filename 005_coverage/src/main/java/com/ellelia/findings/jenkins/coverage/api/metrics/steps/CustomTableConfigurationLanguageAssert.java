package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link CustomTableConfiguration.Language} specific assertions.
 */
@SuppressWarnings({"rawtypes"})

public class CustomTableConfigurationLanguageAssert extends AbstractObjectAssert<CustomTableConfigurationLanguageAssert, CustomTableConfiguration.Language> {

  /**
   * Creates a new <code>{@link CustomTableConfigurationLanguageAssert}</code> to make assertions on actual Language.
   * @param actual the Language we want to make assertions on.
   */
  public CustomTableConfigurationLanguageAssert(CustomTableConfiguration.Language actual) {
    // Passing the concrete class lets inherited checks return this type for chaining.
    super(actual, CustomTableConfigurationLanguageAssert.class);
  }

  /**
   * An entry point for CustomTableConfigurationLanguageAssert to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myLanguage)</code> and get specific assertion with code completion.
   * @param actual the Language we want to make assertions on.
   * @return a new <code>{@link CustomTableConfigurationLanguageAssert}</code>
   */
  @CheckReturnValue
  public static CustomTableConfigurationLanguageAssert assertThat(CustomTableConfiguration.Language actual) {
    // Every call builds a fresh, independent assertion.
    return new CustomTableConfigurationLanguageAssert(actual);
  }

  /**
   * Verifies that the actual Language's url is equal to the given one.
   * @param url the given url to compare the actual Language's url to.
   * @return this assertion object.
   * @throws AssertionError if the actual Language's url is not equal to the given one.
   */
  public CustomTableConfigurationLanguageAssert hasUrl(String url) {
    // check that actual Language we want to make assertions on is not null.
    isNotNull();

    // overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting url of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";

    // null safe check
    String actualUrl = actual.getUrl();
    // Objects.deepEquals lets a null expectation match only a null url. A null on one side alone
    // fails. Otherwise it behaves like String.equals.
    if (!Objects.deepEquals(actualUrl, url)) {
      // Arguments follow the template order: the whole Language, the expected url, the actual url.
      failWithMessage(assertjErrorMessage, actual, url, actualUrl);
    }

    // return the current assertion for method chaining
    return this;
  }

}
