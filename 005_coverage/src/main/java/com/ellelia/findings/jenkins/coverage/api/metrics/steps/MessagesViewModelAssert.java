package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import hudson.model.Run;

import java.util.Collection;
import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.internal.Iterables;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link MessagesViewModel} specific assertions.
 */
@SuppressWarnings("all")
public class MessagesViewModelAssert extends AbstractObjectAssert<MessagesViewModelAssert, MessagesViewModel> {

  /**
   * Creates a new </code>{@link MessagesViewModelAssert}</code> to make assertions on actual MessagesViewModel.
   * @param actual the MessagesViewModel we want to make assertions on.
   */
  public MessagesViewModelAssert(MessagesViewModel actual) {
    // The self type passed here is what lets every has... method below return this for chaining.
    super(actual, MessagesViewModelAssert.class);
  }

  /**
   * An entry point for {@link MessagesViewModelAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myMessagesViewModel)</code> and get specific assertion with code completion.
   * @param actual the MessagesViewModel we want to make assertions on.
   * @return a new </code>{@link MessagesViewModelAssert}</code>
   */
  @CheckReturnValue
  public static MessagesViewModelAssert assertThat(MessagesViewModel actual) {
    // A null argument is accepted here; every verifying method below starts with isNotNull, so it
    // fails there instead.
    return new MessagesViewModelAssert(actual);
  }

  /**
   * Verifies that the actual MessagesViewModel's displayName is equal to the given one.
   * @param displayName the given displayName to compare the actual MessagesViewModel's displayName to.
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel's displayName is not equal to the given one. 
   */
  public MessagesViewModelAssert hasDisplayName(String displayName) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting displayName of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    // The getter is called only after isNotNull has passed, so a null actual gives an assertion
    // failure rather than a NullPointerException.
    String actualDisplayName = actual.getDisplayName();
    // Objects.deepEquals treats two nulls as equal, so hasDisplayName(null) passes when the
    // display name is null, and fails when exactly one side is null.
    if (!Objects.deepEquals(actualDisplayName, displayName)) {
      // The message argument order is actual, expected, found, matching the three placeholders of
      // the template above.
      failWithMessage(assertjErrorMessage, actual, displayName, actualDisplayName);
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages contains the given values.
   * @param errorMessages the given elements that should be contained in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages does not contain all given values.
   */
  public MessagesViewModelAssert hasErrorMessages(String... errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) failWithMessage("Expecting errorMessages parameter not to be null.");

    // check that actual MessagesViewModel contains given values, fails if actual does not contain the given values
    Iterables.instance().assertContains(info, actual.getErrorMessages(), errorMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages contains the given values.
   * @param errorMessages the given elements that should be contained in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages does not contain all given values.
   */
  public MessagesViewModelAssert hasErrorMessages(Collection<? extends String> errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) {
      // failWithMessage throws an AssertionError, so the return only keeps the compiler content
      // and never normally runs; it also keeps toArray from being called on null.
      failWithMessage("Expecting errorMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel contains given values, fails if actual does not contain the given values
    Iterables.instance().assertContains(info, actual.getErrorMessages(), errorMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages contains <b>only</b> the given values and nothing else.
   * @param errorMessages the given elements that should be contained in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages does not contain only the given values.
   */
  public MessagesViewModelAssert hasOnlyErrorMessages(String... errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) failWithMessage("Expecting errorMessages parameter not to be null.");

    // check that actual MessagesViewModel contains only the given values, fails otherwise
    Iterables.instance().assertContainsOnly(info, actual.getErrorMessages(), errorMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages contains <b>only</b> the given values and nothing else.
   * @param errorMessages the given elements that should be contained in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages does not contain only the given values.
   */
  public MessagesViewModelAssert hasOnlyErrorMessages(Collection<? extends String> errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) {
      // Execution stops at failWithMessage, which throws, so the containsOnly check is never
      // reached with a null argument.
      failWithMessage("Expecting errorMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel contains only the given values, fails otherwise
    Iterables.instance().assertContainsOnly(info, actual.getErrorMessages(), errorMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages does not contain the given values.
   * @param errorMessages the given elements that should not be in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages contains any given values.
   */
  public MessagesViewModelAssert doesNotHaveErrorMessages(String... errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) failWithMessage("Expecting errorMessages parameter not to be null.");

    // check that actual MessagesViewModel does not contain any of the given values, fails if actual contains any the given values
    Iterables.instance().assertDoesNotContain(info, actual.getErrorMessages(), errorMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's errorMessages does not contain the given values.
   * @param errorMessages the given elements that should not be in actual MessagesViewModel's errorMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given errorMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's errorMessages contains any given values.
   */
  public MessagesViewModelAssert doesNotHaveErrorMessages(Collection<? extends String> errorMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (errorMessages == null) {
      // The return only guards the toArray call below, since failWithMessage has already thrown.
      failWithMessage("Expecting errorMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel does not contain any of the given values, fails if actual contains any the given values
    Iterables.instance().assertDoesNotContain(info, actual.getErrorMessages(), errorMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel does not have any errorMessages.  
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel has errorMessages.   
   */
  public MessagesViewModelAssert hasNoErrorMessages() {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that actual MessagesViewModel errorMessages is empty.
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have errorMessages but had :\n  <%s>";
    // Only the first element is examined through the iterator, so emptiness is checked without
    // counting the messages; if getErrorMessages returns null, a NullPointerException is raised
    // here instead of an assertion failure.
    if (actual.getErrorMessages().iterator().hasNext()) { failWithMessage(assertjErrorMessage, actual, actual.getErrorMessages()); }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel has errors.
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel has not any error.
   */
  public MessagesViewModelAssert hasErrors() {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check condition
    if (!actual.hasErrors()) {
      // This relies only on the model's own hasErrors and does not look at getErrorMessages, so
      // the two checks can disagree if the model's flag and list differ.
      failWithMessage("\nExpecting that actual MessagesViewModel has errors but does not have.");
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel does not have any error.
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel has errors.
   */
  public MessagesViewModelAssert doesNotHaveErrors() {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check condition
    if (actual.hasErrors()) {
      // This is the inverse of hasErrors, based on the same flag from the model.
      failWithMessage("\nExpecting that actual MessagesViewModel does not have errors but has.");
    }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages contains the given values.
   * @param infoMessages the given elements that should be contained in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages does not contain all given values.
   */
  public MessagesViewModelAssert hasInfoMessages(String... infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) failWithMessage("Expecting infoMessages parameter not to be null.");

    // check that actual MessagesViewModel contains given values, fails if actual does not contain the given values
    Iterables.instance().assertContains(info, actual.getInfoMessages(), infoMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages contains the given values.
   * @param infoMessages the given elements that should be contained in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages does not contain all given values.
   */
  public MessagesViewModelAssert hasInfoMessages(Collection<? extends String> infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) {
      // failWithMessage throws, so this return is never reached at run time; it keeps the null
      // collection away from toArray below.
      failWithMessage("Expecting infoMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel contains given values, fails if actual does not contain the given values
    Iterables.instance().assertContains(info, actual.getInfoMessages(), infoMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages contains <b>only</b> the given values and nothing else.
   * @param infoMessages the given elements that should be contained in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages does not contain only the given values.
   */
  public MessagesViewModelAssert hasOnlyInfoMessages(String... infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) failWithMessage("Expecting infoMessages parameter not to be null.");

    // check that actual MessagesViewModel contains only the given values, fails otherwise
    Iterables.instance().assertContainsOnly(info, actual.getInfoMessages(), infoMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages contains <b>only</b> the given values and nothing else.
   * @param infoMessages the given elements that should be contained in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages does not contain only the given values.
   */
  public MessagesViewModelAssert hasOnlyInfoMessages(Collection<? extends String> infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) {
      // This works like the error-message null guard: the assertion fails here before toArray is
      // called on null.
      failWithMessage("Expecting infoMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel contains only the given values, fails otherwise
    Iterables.instance().assertContainsOnly(info, actual.getInfoMessages(), infoMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages does not contain the given values.
   * @param infoMessages the given elements that should not be in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages contains any given values.
   */
  public MessagesViewModelAssert doesNotHaveInfoMessages(String... infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) failWithMessage("Expecting infoMessages parameter not to be null.");

    // check that actual MessagesViewModel does not contain any of the given values, fails if actual contains any the given values
    Iterables.instance().assertDoesNotContain(info, actual.getInfoMessages(), infoMessages);

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's infoMessages does not contain the given values.
   * @param infoMessages the given elements that should not be in actual MessagesViewModel's infoMessages.
   * @return this assertion object.
   * @throws AssertionError - if the given infoMessages parameter is {@code null}.
   * @throws AssertionError - if the actual MessagesViewModel's infoMessages contains any given values.
   */
  public MessagesViewModelAssert doesNotHaveInfoMessages(Collection<? extends String> infoMessages) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that given values parameter is not null
    if (infoMessages == null) {
      // The return is there only for the compiler and to protect toArray; failWithMessage has
      // already thrown.
      failWithMessage("Expecting infoMessages parameter not to be null.");
      return this;
    }

    // check that actual MessagesViewModel does not contain any of the given values, fails if actual contains any the given values
    Iterables.instance().assertDoesNotContain(info, actual.getInfoMessages(), infoMessages.toArray());

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel does not have any infoMessages.  
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel has infoMessages.   
   */
  public MessagesViewModelAssert hasNoInfoMessages() {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // check that actual MessagesViewModel infoMessages is empty.
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have infoMessages but had :\n  <%s>";
    // Only the first element is requested from the iterator, so no full traversal happens; a null
    // list would raise a NullPointerException rather than an assertion failure.
    if (actual.getInfoMessages().iterator().hasNext()) { failWithMessage(assertjErrorMessage, actual, actual.getInfoMessages()); }

    // return the current assertion for method chaining
    return this;
  }

  /**
   * Verifies that the actual MessagesViewModel's owner is equal to the given one.
   * @param owner the given owner to compare the actual MessagesViewModel's owner to.
   * @return this assertion object.
   * @throws AssertionError - if the actual MessagesViewModel's owner is not equal to the given one. 
   */
  public MessagesViewModelAssert hasOwner(Run owner) {
    // check that actual MessagesViewModel we want to make assertions on is not null.
    isNotNull();

    // null safe check
    String assertjErrorMessage = "\nExpecting owner of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    // Run is used as a raw type here, so any build type can be passed as the expected owner.
    Run actualOwner = actual.getOwner();
    // Comparison uses Run.equals through deepEquals; two nulls count as a match.
    if (!Objects.deepEquals(actualOwner, owner)) {
      failWithMessage(assertjErrorMessage, actual, owner, actualOwner);
    }

    // return the current assertion for method chaining
    return this;
  }
}
