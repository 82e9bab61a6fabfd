/*
 * Entry point for AssertJ checks on this package's Messages type; it adds no checks of its own, so
 * only the inherited object assertions apply.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.source;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

public class MessagesAssert extends AbstractObjectAssert<MessagesAssert, Messages> {

  public MessagesAssert(Messages actual) {
    super(actual, MessagesAssert.class);
  }

  @CheckReturnValue
  public static MessagesAssert assertThat(Messages actual) {
    return new MessagesAssert(actual);
  }

}
