/*
 * Wraps a SourceCodeFacade in an AssertJ assertion with no checks of its own; assertThat returns
 * it so the inherited object assertions can be used.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.source;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

public class SourceCodeFacadeAssert extends AbstractObjectAssert<SourceCodeFacadeAssert, SourceCodeFacade> {

  public SourceCodeFacadeAssert(SourceCodeFacade actual) {
    super(actual, SourceCodeFacadeAssert.class);
  }

  @CheckReturnValue
  public static SourceCodeFacadeAssert assertThat(SourceCodeFacade actual) {
    return new SourceCodeFacadeAssert(actual);
  }

}
