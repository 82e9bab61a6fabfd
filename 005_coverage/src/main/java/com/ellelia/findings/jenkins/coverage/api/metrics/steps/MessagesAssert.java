package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link Messages} specific assertions.
 */
@SuppressWarnings("all")
public class MessagesAssert extends AbstractObjectAssert<MessagesAssert, Messages> {

  /**
   * Creates a new </code>{@link MessagesAssert}</code> to make assertions on actual Messages.
   * @param actual the Messages we want to make assertions on.
   */
  public MessagesAssert(Messages actual) {
    // Passing this class as the self type lets inherited AssertJ methods return MessagesAssert, so
    // custom and built-in checks can be chained on one object.
    super(actual, MessagesAssert.class);
  }

  /**
   * An entry point for {@link MessagesAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myMessages)</code> and get specific assertion with code completion.
   * @param actual the Messages we want to make assertions on.
   * @return a new </code>{@link MessagesAssert}</code>
   */
  @CheckReturnValue
  public static MessagesAssert assertThat(Messages actual) {
    // Each call builds a fresh assertion object, and nothing is checked until a verifying method
    // is called on it.
    return new MessagesAssert(actual);
  }
}
