package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link PathResolver} specific assertions.
 */
@SuppressWarnings("all")
public class PathResolverAssert extends AbstractObjectAssert<PathResolverAssert, PathResolver> {

  /**
   * Creates a new </code>{@link PathResolverAssert}</code> to make assertions on actual PathResolver.
   * @param actual the PathResolver we want to make assertions on.
   */
  public PathResolverAssert(PathResolver actual) {
    // The self type makes inherited AssertJ methods return PathResolverAssert; this class adds no
    // checks of its own.
    super(actual, PathResolverAssert.class);
  }

  /**
   * An entry point for {@link PathResolverAssert} to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myPathResolver)</code> and get specific assertion with code completion.
   * @param actual the PathResolver we want to make assertions on.
   * @return a new </code>{@link PathResolverAssert}</code>
   */
  @CheckReturnValue
  public static PathResolverAssert assertThat(PathResolver actual) {
    // A null PathResolver is accepted here and fails only when an inherited check such as
    // isNotNull is called.
    return new PathResolverAssert(actual);
  }
}
