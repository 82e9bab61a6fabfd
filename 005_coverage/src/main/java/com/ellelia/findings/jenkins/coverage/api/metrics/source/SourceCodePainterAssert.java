/*
 * Wraps a SourceCodePainter in an AssertJ assertion with no checks of its own; assertThat returns
 * it so the inherited generic object assertions can be used.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.source;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

public class SourceCodePainterAssert extends AbstractObjectAssert<SourceCodePainterAssert, SourceCodePainter> {

  public SourceCodePainterAssert(SourceCodePainter actual) {
    super(actual, SourceCodePainterAssert.class);
  }

  @CheckReturnValue
  public static SourceCodePainterAssert assertThat(SourceCodePainter actual) {
    return new SourceCodePainterAssert(actual);
  }

}
