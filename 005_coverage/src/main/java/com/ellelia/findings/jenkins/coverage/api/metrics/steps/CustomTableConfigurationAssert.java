package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link CustomTableConfiguration} specific assertions.
 */
@SuppressWarnings({"rawtypes"})

public class CustomTableConfigurationAssert extends AbstractObjectAssert<CustomTableConfigurationAssert, CustomTableConfiguration> {

  /**
   * Creates a new <code>{@link CustomTableConfigurationAssert}</code> to make assertions on actual CustomTableConfiguration.
   * @param actual the CustomTableConfiguration we want to make assertions on.
   */
  public CustomTableConfigurationAssert(CustomTableConfiguration actual) {
    // Passing the concrete class lets inherited methods such as isNotNull() return this type for
    // chaining.
    super(actual, CustomTableConfigurationAssert.class);
  }

  /**
   * An entry point for CustomTableConfigurationAssert to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myCustomTableConfiguration)</code> and get specific assertion with code completion.
   * @param actual the CustomTableConfiguration we want to make assertions on.
   * @return a new <code>{@link CustomTableConfigurationAssert}</code>
   */
  @CheckReturnValue
  public static CustomTableConfigurationAssert assertThat(CustomTableConfiguration actual) {
    // Every call builds a fresh assertion with no state shared between chains.
    return new CustomTableConfigurationAssert(actual);
  }

  /**
   * Verifies that the actual CustomTableConfiguration's configuration is equal to the given one.
   * @param configuration the given configuration to compare the actual CustomTableConfiguration's configuration to.
   * @return this assertion object.
   * @throws AssertionError if the actual CustomTableConfiguration's configuration is not equal to the given one.
   */
  public CustomTableConfigurationAssert hasConfiguration(String configuration) {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // overrides the default error message with a more explicit one
    String assertjErrorMessage = "\nExpecting configuration of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";

    // null safe check
    String actualConfiguration = actual.getConfiguration();
    // Objects.deepEquals makes a null expectation match only a null configuration. A null on one
    // side alone fails instead of throwing. For Strings it behaves like equals, so every character
    // counts.
    if (!Objects.deepEquals(actualConfiguration, configuration)) {
      // Arguments follow the template order: the whole configuration, the expected text, the
      // actual text.
      failWithMessage(assertjErrorMessage, actual, configuration, actualConfiguration);
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useButtons property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useButtons property is false.
   */
  public CustomTableConfigurationAssert isUseButtons() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useButtons property is true.
    if (!actual.isUseButtons()) {
      // isUseButtons and isNotUseButtons test opposite results of the same getter, so exactly one
      // of them passes for any non-null configuration.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use buttons but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useButtons property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useButtons property is true.
   */
  public CustomTableConfigurationAssert isNotUseButtons() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useButtons property is false.
    if (actual.isUseButtons()) {
      // Fails only when the getter reports true, the mirror of isUseButtons.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use buttons but is.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useColReorder property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useColReorder property is false.
   */
  public CustomTableConfigurationAssert isUseColReorder() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useColReorder property is true.
    if (!actual.isUseColReorder()) {
      // Pairs with isNotUseColReorder. Both read the same getter, so they cannot pass together.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use col reorder but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useColReorder property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useColReorder property is true.
   */
  public CustomTableConfigurationAssert isNotUseColReorder() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useColReorder property is false.
    if (actual.isUseColReorder()) {
      // Fails only when the getter reports true.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use col reorder but is.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's usePaging property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's usePaging property is false.
   */
  public CustomTableConfigurationAssert isUsePaging() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's usePaging property is true.
    if (!actual.isUsePaging()) {
      // Pairs with isNotUsePaging on the same getter, so exactly one of the two passes.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use paging but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's usePaging property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's usePaging property is true.
   */
  public CustomTableConfigurationAssert isNotUsePaging() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's usePaging property is false.
    if (actual.isUsePaging()) {
      // Fails only when the getter reports true.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use paging but is.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useResponsive property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useResponsive property is false.
   */
  public CustomTableConfigurationAssert isUseResponsive() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useResponsive property is true.
    if (!actual.isUseResponsive()) {
      // Pairs with isNotUseResponsive on the same getter, so exactly one of the two passes.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use responsive but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useResponsive property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useResponsive property is true.
   */
  public CustomTableConfigurationAssert isNotUseResponsive() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useResponsive property is false.
    if (actual.isUseResponsive()) {
      // Fails only when the getter reports true.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use responsive but is.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useSelect property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useSelect property is false.
   */
  public CustomTableConfigurationAssert isUseSelect() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useSelect property is true.
    if (!actual.isUseSelect()) {
      // Pairs with isNotUseSelect on the same getter, so exactly one of the two passes.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use select but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useSelect property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useSelect property is true.
   */
  public CustomTableConfigurationAssert isNotUseSelect() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useSelect property is false.
    if (actual.isUseSelect()) {
      // Fails only when the getter reports true.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use select but is.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useStateSave property is true.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useStateSave property is false.
   */
  public CustomTableConfigurationAssert isUseStateSave() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useStateSave property is true.
    if (!actual.isUseStateSave()) {
      // Pairs with isNotUseStateSave on the same getter, so exactly one of the two passes.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is use state save but is not.");
    }

    // return the current assertion for method chaining
    return this;
  }
  /**
   * Verifies that the actual CustomTableConfiguration's useStateSave property is false.
   * @return this assertion object.
   * @throws AssertionError if actual CustomTableConfiguration's useStateSave property is true.
   */
  public CustomTableConfigurationAssert isNotUseStateSave() {
    // check that actual CustomTableConfiguration we want to make assertions on is not null.
    isNotNull();

    // check that actual CustomTableConfiguration's useStateSave property is false.
    if (actual.isUseStateSave()) {
      // Fails only when the getter reports true.
      failWithMessage("\nExpecting that actual CustomTableConfiguration is not use state save but is.");
    }

    // return the current assertion for method chaining
    return this;
  }

}
